/*
 * Click listener bound to one WelfareAdapter row: it keeps the position given at construction and,
 * after VdsAgent.onClick, calls onNameClick with it; reused after rows shift, it reports the old
 * position.
 */
package com.elrevex.enterprisehouse100.unified.welfare;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class WelfareNameClickListener implements View.OnClickListener {
    private final WelfareAdapter welfareAdapter;
    private final int position;

    WelfareNameClickListener(WelfareAdapter welfareAdapter, int position) {
        this.welfareAdapter = welfareAdapter;
        this.position = position;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        welfareAdapter.onNameClick(position, v);
    }
}
