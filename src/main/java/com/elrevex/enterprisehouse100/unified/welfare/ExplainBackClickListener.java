/*
 * Click listener that forwards a tap to WelfareExplainActivity.onBackClick with the clicked view,
 * after first passing the click to VdsAgent.onClick; the activity reference is fixed at
 * construction.
 */
package com.elrevex.enterprisehouse100.unified.welfare;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class ExplainBackClickListener implements View.OnClickListener {
    private final WelfareExplainActivity welfareExplainActivity;

    ExplainBackClickListener(WelfareExplainActivity welfareExplainActivity) {
        this.welfareExplainActivity = welfareExplainActivity;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        welfareExplainActivity.onBackClick(v);
    }
}
