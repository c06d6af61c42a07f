/*
 * A click listener tied to one row position. Each click is passed to VdsAgent.onClick first. It is
 * then forwarded to the given ReceptionStationListAdapter's onItemClick with the stored position
 * and the clicked view.
 */
package com.elrevex.enterprisehouse100.reception.recption.adapter;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class OrderListJumpListener implements View.OnClickListener {
    private final ReceptionStationListAdapter adapter;
    private final int position;

    OrderListJumpListener(ReceptionStationListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        adapter.onItemClick(position, v);
    }
}
