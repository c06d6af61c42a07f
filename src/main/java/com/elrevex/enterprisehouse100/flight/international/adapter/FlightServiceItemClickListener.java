/*
 * Click listener bound to one item position. Each click first goes to VdsAgent.onClick and is then
 * forwarded to FlightServiceAdapter.onServiceClicked with that position and the clicked view.
 */
package com.elrevex.enterprisehouse100.flight.international.adapter;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class FlightServiceItemClickListener implements View.OnClickListener {
    private final FlightServiceAdapter adapter;
    private final int position;

    FlightServiceItemClickListener(FlightServiceAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        adapter.onServiceClicked(position, v);
    }
}
