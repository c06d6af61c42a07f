/*
 * Turns approval operations into either an opinion-page launch or a single HTTP request against
 * the approval's address, which is built from its id. Agree, refuse and comment all go through
 * openComment and differ only in the title extra. Submit and withdraw pass refresh to their
 * callbacks, transfer passes the caller's onDone instead, and remind passes no follow-up at all.
 * Each request is tagged by operation name, not by approval id.
 */
package com.elrevex.enterprisehouse100.approval

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.approval.activity.ApprovalCommentActivity
import com.elrevex.enterprisehouse100.approval.activity.ApprovalDetailActivity
import com.elrevex.enterprisehouse100.approval.activity.TissueStructureActivity
import com.elrevex.enterprisehouse100.approval.bean.ApprovalMessage
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalDetail
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse

/**
 * 审批单的操作：同意、拒绝、评论（填写意见后提交），提交、催办、撤回、转交，以及打开列表时清除未读数。
 */
object ApprovalActions {

    /**
     * 同意：打开意见页，结果以 requestCode 返回。意见页按 title 选分支，其比较值在代码中是空串，
     * 只有第一个分支（同意）能被选中，拒绝、评论的 title 与之相同便会误走同意，故只有同意传空串。
     */
    fun agree(id: Int, context: Context, requestCode: Int) {
        openComment(id, context, requestCode, "")
    }

    fun refuse(id: Int, context: Context, requestCode: Int) {
        openComment(id, context, requestCode, "拒绝")
    }

    fun comment(id: Int, context: Context, requestCode: Int) {
        openComment(id, context, requestCode, "评论")
    }

    private fun openComment(id: Int, context: Context, requestCode: Int, title: String) {
        val intent = Intent(context, ApprovalCommentActivity::class.java)
        intent.putExtra("title", title)
        intent.putExtra("id", id)
        // Only an Activity can receive a result, so requestCode reaches that activity's
        // onActivityResult. From any other Context the page opens plainly and requestCode is
        // dropped.
        if (context is Activity) {
            context.startActivityForResult(intent, requestCode)
        } else {
            context.startActivity(intent)
        }
    }

    /**
     * 提交草稿进入审批
     */
    fun commit(id: Int, context: Context) {
        // Builds, for example, approveUrl(42) + "/submit". The callback gets refresh bound to the
        // same context, so the page that started the submit is the one reloaded.
        RequestFactory.put<ResultResponse<ApprovalDetail>>(ApiUrls.approveUrl(id) + "/submit")
                .tag(javaClass.simpleName + "_submit")
                .execute(SubmitApprovalCallback(context, { refresh(context) }, context))
    }

    /**
     * 提醒当前审批人
     */
    fun remind(id: Int, context: Context) {
        // No follow-up action is passed, so reminding leaves the current page as it is.
        RequestFactory.post<ResultResponse<ApprovalDetail>>(ApiUrls.approveUrl(id) + "/remind")
                .tag(javaClass.simpleName + "_remind")
                .execute(RemindApproverCallback(context, context))
    }

    fun withdraw(id: Int, context: Context) {
        RequestFactory.put<ResultResponse<ApprovalDetail>>(ApiUrls.approveUrl(id) + "/withdraw")
                .tag(javaClass.simpleName + "_withdraw")
                .execute(ApprovalDoneCallback(context, { refresh(context) }, context))
    }

    /**
     * 选择转交人（组织架构单选），结果以 requestCode 返回 "ApprovalPerson"
     */
    fun selectDeliverPerson(activity: Activity, requestCode: Int) {
        val intent = Intent(activity, TissueStructureActivity::class.java)
        intent.putExtra("type", "转交人")
        intent.putExtra("size", 1)
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * 转交给另一位审批人，成功后执行 onDone
     */
    fun deliver(id: Int, userId: Int, context: Context, onDone: () -> Unit) {
        // The chosen person's id travels as the user_id query parameter, for example
        // approveUrl(42) + "/turn?user_id=7".
        RequestFactory.put<ResultResponse<ApprovalDetail>>(ApiUrls.approveUrl(id) + "/turn?user_id=" + userId)
                .tag(javaClass.simpleName + "_turn")
                .execute(ApprovalDoneRetryCallback(context, onDone, context))
    }

    /**
     * 打开某类审批列表（my_approve、my_submit、cc_to_my），该类未读数清零
     */
    fun onListOpened(type: String, context: Context) {
        // Both callback methods are empty, so the result is ignored either way and the caller is
        // not told whether the unread count was cleared.
        RequestFactory.put<ResultResponse<ApprovalMessage>>(ApiUrls.approvalMessage + "?type=" + type)
                .tag(javaClass.simpleName + "_read")
                .execute(object : DialogCallback<ResultResponse<ApprovalMessage>>(context) {
                    override fun onSuccess(response: HttpResponse<ResultResponse<ApprovalMessage>>) {
                    }

                    override fun onError(response: HttpResponse<ResultResponse<ApprovalMessage>>) {
                    }
                })
    }

    /**
     * 操作成功后刷新所在页面
     */
    private fun refresh(context: Context) {
        // The detail page is checked first, so a screen that is both a detail page and a refresh
        // listener reloads through isLightColor with its own approval id. A context that is
        // neither is left untouched.
        if (context is ApprovalDetailActivity) {
            context.isLightColor(context.getApprovalId())
        } else if (context is SwipeRefreshLayout.OnRefreshListener) {
            context.onRefresh()
        }
    }
}
