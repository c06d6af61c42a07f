/*
 * Click listener for one row position: it reports the click to VdsAgent, then passes the fixed
 * position and the clicked view to TrainRobSeatAdapter.onSeatClick.
 */
package com.elrevex.enterprisehouse100.train.adapter;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class OrderListErrorListener implements View.OnClickListener {
    private final TrainRobSeatAdapter adapter;
    private final int position;

    OrderListErrorListener(TrainRobSeatAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        adapter.onSeatClick(position, v);
    }
}
