/*
 * Click listener for one row position: it reports the click to VdsAgent, then passes that position
 * and the view to TrainInsuranceAdapter.setSelectedIndex.
 */
package com.elrevex.enterprisehouse100.train.adapter;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class PayBackListener implements View.OnClickListener {
    private final TrainInsuranceAdapter adapter;
    private final int position;

    PayBackListener(TrainInsuranceAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        adapter.setSelectedIndex(position, v);
    }
}
