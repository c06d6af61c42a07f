/*
 * Click handler that submits the draft approval held by the item through ApprovalActions, reached
 * as INSTANCE because ApprovalActions is a Kotlin object. The view's own context is passed, so the
 * page reloaded after submitting is whichever screen hosts the button.
 */
package com.elrevex.enterprisehouse100.approval.adapter;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.approval.ApprovalActions;
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalDetail;

final class CommitApprovalClickListener implements View.OnClickListener {
    private final ApprovalDetailAdapter adapter;
    private final ApprovalDetail item;

    CommitApprovalClickListener(ApprovalDetailAdapter adapter, ApprovalDetail item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        ApprovalActions.INSTANCE.commit(item.id, v.getContext());
    }
}
