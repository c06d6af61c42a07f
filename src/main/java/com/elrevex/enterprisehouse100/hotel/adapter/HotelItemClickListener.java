/*
 * Per-row click listener that reports the click to VdsAgent, then calls
 * HotelSearchItemAdapter.onHotelSelected with the position captured when the listener was created
 * and the clicked view.
 */
package com.elrevex.enterprisehouse100.hotel.adapter;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class HotelItemClickListener implements View.OnClickListener {
    private final HotelSearchItemAdapter adapter;
    private final int position;

    HotelItemClickListener(HotelSearchItemAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        adapter.onHotelSelected(position, v);
    }
}
