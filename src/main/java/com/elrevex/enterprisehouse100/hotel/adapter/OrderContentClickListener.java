/*
 * Per-row click listener that reports the click to VdsAgent, then calls
 * HotelOrderListAdapter.onOrderClick with the position captured at creation and the clicked view.
 */
package com.elrevex.enterprisehouse100.hotel.adapter;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class OrderContentClickListener implements View.OnClickListener {
    private final HotelOrderListAdapter adapter;
    private final int position;

    OrderContentClickListener(HotelOrderListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        adapter.onOrderClick(position, v);
    }
}
