/*
 * Handles the response of a request to remind the current approver. Success toasts a fixed notice
 * that the approver was reminded, and failure toasts the exception message. It takes no completion
 * lambda, so nothing else runs after either outcome.
 */
package com.elrevex.enterprisehouse100.approval

import android.content.Context
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalDetail
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.util.ToastUtils

internal class RemindApproverCallback : DialogCallback<ResultResponse<ApprovalDetail>> {
    private val toastContext: Context

    /**
     * context goes to the DialogCallback base; toastContext only receives the toasts.
     */
    constructor(toastContext: Context, context: Context)
            : super(context) {
        this.toastContext = toastContext
    }

    override fun onSuccess(response: HttpResponse<ResultResponse<ApprovalDetail>>) {
        ToastUtils.show(toastContext, "已提醒当前审批人")
    }

    override fun onError(response: HttpResponse<ResultResponse<ApprovalDetail>>) {
        ToastUtils.show(toastContext, response.exception.message)
    }
}
