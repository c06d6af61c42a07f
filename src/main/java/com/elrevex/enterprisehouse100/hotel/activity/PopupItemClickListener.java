/*
 * Item click listener for a popup list: each click is reported to VdsAgent, then the popup and all
 * click arguments are forwarded to TuanFangOrderInfoActivity.onPopupItemSelected.
 */
package com.elrevex.enterprisehouse100.hotel.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class PopupItemClickListener implements AdapterView.OnItemClickListener {
    private final TuanFangOrderInfoActivity tuanFangOrderInfoActivity;
    /**
     * Held so the handler receives the same popup window whose list was clicked.
     */
    private final PopupWindow popupWindow;

    PopupItemClickListener(TuanFangOrderInfoActivity tuanFangOrderInfoActivity, PopupWindow popupWindow) {
        this.tuanFangOrderInfoActivity = tuanFangOrderInfoActivity;
        this.popupWindow = popupWindow;
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        tuanFangOrderInfoActivity.onPopupItemSelected(popupWindow, parent, view, position, id);
    }
}
