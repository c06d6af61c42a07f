/*
 * Click listener bound to one TrainInsurance object: it reports the click to VdsAgent, then hands
 * that insurance and the view to TrainInsuranceAdapter.onInsuranceClick, so the adapter gets the
 * item itself without looking it up by position.
 */
package com.elrevex.enterprisehouse100.train.adapter;

import android.view.View;

import com.elrevex.enterprisehouse100.train.bean.TrainInsurance;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class OrderListJumpListener implements View.OnClickListener {
    private final TrainInsuranceAdapter adapter;
    private final TrainInsurance insurance;

    OrderListJumpListener(TrainInsuranceAdapter adapter, TrainInsurance insurance) {
        this.adapter = adapter;
        this.insurance = insurance;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        adapter.onInsuranceClick(insurance, v);
    }
}
