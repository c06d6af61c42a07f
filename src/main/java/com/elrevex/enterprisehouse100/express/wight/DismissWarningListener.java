/*
 * Reports the click to the GrowingIO agent, then passes the clicked view to the held
 * ExpressTypeDialog's openTipActivity. Its constructor has package access.
 */
package com.elrevex.enterprisehouse100.express.wight;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class DismissWarningListener implements View.OnClickListener {
    private final ExpressTypeDialog dialog;

    DismissWarningListener(ExpressTypeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        dialog.openTipActivity(v);
    }
}
