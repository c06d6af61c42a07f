/*
 * Per-row delete listener that reports the click to VdsAgent, then passes the row's ViewHolder,
 * the position captured at creation and the clicked view to HotelOrderListAdapter.onDeleteClick.
 */
package com.elrevex.enterprisehouse100.hotel.adapter;

import android.view.View;

import com.elrevex.enterprisehouse100.adapter.ViewHolder;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class OrderDeleteClickListener implements View.OnClickListener {
    private final HotelOrderListAdapter adapter;
    private final ViewHolder holder;
    private final int position;

    OrderDeleteClickListener(HotelOrderListAdapter adapter, ViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        adapter.onDeleteClick(holder, position, v);
    }
}
