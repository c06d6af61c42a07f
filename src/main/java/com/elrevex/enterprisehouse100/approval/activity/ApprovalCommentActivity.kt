/*
 * Screen where the user writes a short remark and sends it as an agree, reject or comment action
 * on one approval, compared against the "title" extra. initView binds a live character counter to
 * the remark field and wires the send button to a request method. Each request reads the approval
 * id and the field's text when it is sent and runs through a DialogCallback. On success it sets
 * RESULT_OK and finishes; on failure a dialog shows the error and the screen stays open for
 * another try.
 */
package com.elrevex.enterprisehouse100.approval.activity

import android.app.Activity
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalDetail
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper

/**
 * 审批评论、同意和拒绝
 */
class ApprovalCommentActivity : BaseActivity() {
    /**
     * Read lazily because the intent is only available once the activity is running, not when its
     * fields are constructed. The !! throws if the activity was started with no extras at all.
     */
    private val titleLazy: Lazy<String> = lazy { intent.extras!!.getString("title") }
    fun getTitle2(): String = titleLazy.value
    /**
     * Same lazy pattern for the approval id. Bundle.getInt returns 0 when the key is missing, so a
     * missing id quietly becomes 0 instead of failing.
     */
    private val approvalIdLazy: Lazy<Int> = lazy { intent.extras!!.getInt("") }
    fun getApprovalId(): Int = approvalIdLazy.value
    /**
     * The layout must be set before initView, since every findViewById call there depends on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_approval_comment)
        initView()
    }

    fun initView() {
        applyImmerseLayout(findViewById<RelativeLayout>(R.id.toolbar_contain), true, ContextCompat.getColor(this, R.color.white))
        val titleHelper = ToolbarHelper(this)
        titleHelper.setTitle("", View.OnClickListener { _ ->
            finish()
        })

        // Keeps the counter label in step with the remark field on every edit; only onTextChanged
        // does any work.
        findViewById<EditText>(R.id.remark_et_content).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Reads the length from the field itself rather than from s; after typing 12
                // characters the label shows 12/30.
                findViewById<TextView>(R.id.remark_tv_size).text = "${findViewById<EditText>(R.id.remark_et_content).length()}/30"

            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        // The branches differ in labels, hint and which request the send button triggers. When the
        // title matches none of them, no click listener is attached here.
        if ("" == getTitle2()) {
            findViewById<TextBorderView>(R.id.tbv_send_comment).setText("")
            titleHelper.titleView.setText("")
            findViewById<EditText>(R.id.remark_et_content).setHint("请输入同意理由")
            findViewById<TextBorderView>(R.id.tbv_send_comment).setOnClickListener { _ ->
                requestAgree()
            }
        } else if ("" == getTitle2()) {
            findViewById<TextBorderView>(R.id.tbv_send_comment).setText("")
            titleHelper.titleView.setText("")
            findViewById<EditText>(R.id.remark_et_content).setHint("")
            findViewById<TextBorderView>(R.id.tbv_send_comment).setOnClickListener { _ ->
                requestReject()
            }
        } else if ("" == getTitle2()) {
            findViewById<TextBorderView>(R.id.tbv_send_comment).setText("")
            titleHelper.titleView.setText("")
            findViewById<EditText>(R.id.remark_et_content).setHint("")
            findViewById<TextBorderView>(R.id.tbv_send_comment).setOnClickListener { _ ->
                requestComment()
            }
        }
    }

    /**
     * Sends a PUT whose URL is built from the approval id and the current remark text, so the
     * remark travels in the URL rather than in a body. The tag names the request uniquely for the
     * agree action.
     */
    private fun requestAgree() {
        RequestFactory.put<ResultResponse<ApprovalDetail>>(ApiUrls.approveActionUrl(getApprovalId(), findViewById<EditText>(R.id.remark_et_content).text.toString()))
                .tag(javaClass.simpleName + "_create_approval_agree")
                .execute(object : DialogCallback<ResultResponse<ApprovalDetail>>(this@ApprovalCommentActivity, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<ApprovalDetail>>) {
                        ToastUtils.show(this@ApprovalCommentActivity, "同意审批成功！")
                        // Setting RESULT_OK before finish lets a caller that used
                        // startActivityForResult know the approval changed.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun onError(response: HttpResponse<ResultResponse<ApprovalDetail>>) {
                        // On failure the activity stays open with the remark intact, so the user
                        // can press send again.
                        DialogUtils.showDialog(this@ApprovalCommentActivity, response.exception.message, "")
                    }
                })
    }

    /**
     * Mirrors requestAgree but targets rejectUrl, with its own tag and success message.
     */
    private fun requestReject() {
        RequestFactory.put<ResultResponse<ApprovalDetail>>(ApiUrls.rejectUrl(getApprovalId(), findViewById<EditText>(R.id.remark_et_content).text.toString()))
                .tag(javaClass.simpleName + "_create_approval_reject")
                .execute(object : DialogCallback<ResultResponse<ApprovalDetail>>(this@ApprovalCommentActivity, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<ApprovalDetail>>) {
                        ToastUtils.show(this@ApprovalCommentActivity, "拒绝审批成功！")

                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun onError(response: HttpResponse<ResultResponse<ApprovalDetail>>) {
                        DialogUtils.showDialog(this@ApprovalCommentActivity, response.exception.message, "")
                    }
                })
    }

    /**
     * Unlike agree and reject, the comment is sent as a POST with the remark as a "content"
     * parameter, and the URL carries only the approval id.
     */
    private fun requestComment() {
        RequestFactory.post<ResultResponse<ApprovalDetail>>(ApiUrls.approveCommentUrl(getApprovalId()))
                .tag(javaClass.simpleName + "_create_approval_comment")
                .params("content", findViewById<EditText>(R.id.remark_et_content).text.toString())
                .execute(object : DialogCallback<ResultResponse<ApprovalDetail>>(this@ApprovalCommentActivity, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<ApprovalDetail>>) {
                        ToastUtils.show(this@ApprovalCommentActivity, "")
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun onError(response: HttpResponse<ResultResponse<ApprovalDetail>>) {
                        DialogUtils.showDialog(this@ApprovalCommentActivity, response.exception.message, "")
                    }
                })
    }
}
