/*
 * Handles the response of an approval request whose body is a ResultResponse wrapping an
 * ApprovalDetail. The DialogCallback base gets the dialog context, while toasts go to
 * toastContext, which may be a different Context. Success shows a toast and then runs onDone.
 * Failure only toasts the exception message.
 */
package com.elrevex.enterprisehouse100.approval

import android.content.Context
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalDetail
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.util.ToastUtils

internal class ApprovalDoneCallback : DialogCallback<ResultResponse<ApprovalDetail>> {
    private val toastContext: Context
    private val onDone: () -> Unit

    constructor(toastContext: Context, onDone: () -> Unit, context: Context)
            : super(context) {
        this.toastContext = toastContext
        this.onDone = onDone
    }

    override fun onSuccess(response: HttpResponse<ResultResponse<ApprovalDetail>>) {
        ToastUtils.show(toastContext, "")
        onDone()
    }

    override fun onError(response: HttpResponse<ResultResponse<ApprovalDetail>>) {
        // onDone is not called here, so the caller's follow-up step happens only after success.
        ToastUtils.show(toastContext, response.exception.message)
    }
}
