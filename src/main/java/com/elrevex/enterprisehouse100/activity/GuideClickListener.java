/*
 * Routes clicks on a guide-screen view into GuideActivity.skipToMain, passing the clicked view
 * along, after first reporting each click to the VdsAgent analytics agent.
 */
package com.elrevex.enterprisehouse100.activity;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class GuideClickListener implements View.OnClickListener {
    private final GuideActivity guideActivity;

    GuideClickListener(GuideActivity guideActivity) {
        this.guideActivity = guideActivity;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        guideActivity.skipToMain(v);
    }
}
