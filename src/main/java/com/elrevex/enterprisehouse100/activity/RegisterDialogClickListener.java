/*
 * Relays dialog button clicks to the RegisterActivity$3 instance it was built with, calling its
 * onDialogClick with the same dialog and button index, after reporting each click to VdsAgent.
 */
package com.elrevex.enterprisehouse100.activity;

import android.content.DialogInterface;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class RegisterDialogClickListener implements DialogInterface.OnClickListener {
    private final RegisterActivity$3 owner;

    RegisterDialogClickListener(RegisterActivity$3 owner) {
        this.owner = owner;
    }

    @Override
    @Instrumented
    public void onClick(DialogInterface dialog, int which) {
        VdsAgent.onClick(this, dialog, which);
        owner.onDialogClick(dialog, which);
    }
}
