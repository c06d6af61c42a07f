/*
 * Item-click listener for a menu popup: each click is first reported to the GrowingIO agent, then
 * handed unchanged to the popup's onMenuItemClick, which does the actual menu handling.
 */
package com.elrevex.enterprisehouse100.express.wight;

import android.view.View;
import android.widget.AdapterView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class PayGoListener implements AdapterView.OnItemClickListener {
    private final MenuPopupWindow popupWindow;

    PayGoListener(MenuPopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        popupWindow.onMenuItemClick(parent, view, position, id);
    }
}
