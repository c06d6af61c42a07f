/*
 * Displays one help question with its category, question and answer, and lets the user report
 * whether it solved their problem. The Question arrives as an intent extra set by openDetail in
 * the list and search screens. Pressing yes or no posts that verdict and closes the screen on
 * success, while the contact button opens ServerContactDialog instead.
 */
package com.elrevex.enterprisehouse100.activity

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.bean.Question
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.dialog.ServerContactDialog
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper

class HelpDetailActivity : BaseActivity() {

    private lateinit var question: Question

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_detail)

        // The non-null assertions crash the activity if it is started without a "Question" extra,
        // so every launcher must supply one.
        question = intent!!.extras!!.get("Question") as Question

        setImmerseLayout(findViewById<LinearLayout>(R.id.toolbar_contain))
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))
        // Only the back icon is set up here, and it matches the toolbar_iv_left case in onClick.
        ToolbarHelper(this, true).setTitle("帮助", this)

        val tvType = findViewById<TextView>(R.id.help_detail_tv_type)
        tvType.text = question.category_name

        val tvQuestion = findViewById<TextView>(R.id.help_detail_tv_question)
        tvQuestion.text = "Q:${question.question_description}"

        val tvAnswer = findViewById<TextView>(R.id.help_detail_tv_answer)
        tvAnswer.text = "A:${question.answer}"

        findViewById<ImageView>(R.id.help_detail_iv_yes).setOnClickListener(this)
        findViewById<ImageView>(R.id.help_detail_iv_no).setOnClickListener(this)
        findViewById<TextBorderView>(R.id.help_detail_tbv_contact).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.help_detail_iv_yes -> {
                submitAnswer(true)
            }
            R.id.help_detail_iv_no -> {
                submitAnswer(false)
            }
            R.id.help_detail_tbv_contact -> {
                ServerContactDialog(this).show()
            }
            R.id.toolbar_iv_left -> finish()
        }
    }

    /**
     * Sends the question's id with a solved flag; for example, the no icon posts help_question_id
     * from the extra with solved=false.
     */
    private fun submitAnswer(isSolved: Boolean) {
        val request = RequestFactory.post<ResultResponse<*>>(ApiUrls.helpSolvedUrl)
                .tag("${javaClass.simpleName}_get_help_question")
                .params("help_question_id", question.id)
                .params("solved", isSolved)
        // The body is typed with a wildcard because only success or failure is used, never its
        // data.
        request.execute(object : DialogCallback<ResultResponse<*>>(this, "") {
            override fun onSuccess(response: HttpResponse<ResultResponse<*>>) {
                ToastUtils.show(this@HelpDetailActivity, "提交成功")
                // The screen closes only after the server accepts the feedback; on error it stays
                // open, so the user can press again.
                finish()
            }

            override fun onError(response: HttpResponse<ResultResponse<*>>) {
                DialogUtils.showDialog(this@HelpDetailActivity, response.exception.message)
            }
        })
    }
}
