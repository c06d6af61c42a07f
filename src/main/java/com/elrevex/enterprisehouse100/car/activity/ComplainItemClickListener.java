/*
 * Per-row click listener for the complaint list. It keeps the adapter and the row position it was
 * built for, and on each click passes that position and the clicked view to the adapter's
 * toggleSelection.
 */
package com.elrevex.enterprisehouse100.car.activity;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class ComplainItemClickListener implements View.OnClickListener {
    private final CarOrderComplainDialog.ComplainAdapter adapter;
    private final int position;

    ComplainItemClickListener(CarOrderComplainDialog.ComplainAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        adapter.toggleSelection(position, v);
    }
}
