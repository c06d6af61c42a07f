/*
 * Builds the help screen: one network fetch of question categories feeds both a tab strip and a
 * list adapter, and each tab shows its own category's questions. onCreate wires the toolbar, the
 * two contact rows and an empty adapter, then calls loadQuestions. Its success callback fills
 * questions, builds the tabs through onSureClicked and shows the first category. The tab listener
 * reads the shared questions list by tab position, so the tabs must stay in the same order as that
 * list.
 */
package com.elrevex.enterprisehouse100.activity

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import chat.icloudsoft.userwebchatlib.ui.activity.SessionDetailsActivity
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.QuestionAdapter
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.bean.Question
import com.elrevex.enterprisehouse100.bean.QuestionResult
import com.elrevex.enterprisehouse100.bean.user.UserInfo
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.util.PreferenceUtil
import com.elrevex.enterprisehouse100.view.ToolbarHelper

class HelpActivityKT : BaseActivity() {

    private lateinit var adapter: QuestionAdapter
    /**
     * Categories in the order the server returned them; a tab's position is its index in this
     * list.
     */
    private val questions = ArrayList<QuestionResult>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)

        setImmerseLayout(findViewById<LinearLayout>(R.id.toolbar_contain))
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))
        // Both toolbar icons use this activity as their click listener, so they arrive in onClick
        // as the toolbar_iv_left and toolbar_iv_right cases.
        ToolbarHelper(this, true).setTitleWithRightIcon(
            "帮助",
            R.mipmap.icon_back_black_2,
            this,
            R.mipmap.icon_search_black,
            this
        )

        findViewById<LinearLayout>(R.id.help_ll_online).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.help_ll_contact).setOnClickListener(this)

        // Starts empty so the list exists before the request returns; its content arrives later
        // through showQuestions.
        adapter = QuestionAdapter(this, arrayListOf())
        findViewById<ListView>(R.id.help_lv).adapter = adapter
        loadQuestions()
    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.help_ll_contact -> {
                // Uses the placeholder default when no number has been stored under this key.
                val phone = PreferenceUtil.getString(this, "contact_phone", "contact_phone", "000-00000000")
                DialogUtils.showCallDialog(this, "客服电话：$phone", phone, "立即呼叫")
            }
            R.id.help_ll_online -> {
                val userInfo = UserInfo.getUserInfo(activityContext)
                // Opens the chat library's session screen, passing the signed-in user's phone,
                // name and avatar from UserInfo as extras.
                val intent = Intent(activityContext, SessionDetailsActivity::class.java)
                intent.putExtra("hostNum", "5101")
                intent.putExtra("custId", userInfo.cell)
                intent.putExtra("imUserNick", userInfo.name)
                intent.putExtra("strIMUserheadimgurl", userInfo.avatar)
                intent.putExtra("MessageFlag", "1")
                activityContext.startActivity(intent)
            }
            R.id.toolbar_iv_left -> finish()
            R.id.toolbar_iv_right -> startActivity(Intent(this@HelpActivityKT, HelpSearchActivity::class.java))
        }
    }


    private fun loadQuestions() {
        RequestFactory.get<ResultResponse<MutableList<QuestionResult>>>(ApiUrls.helpUrl)
                .tag("${javaClass.simpleName}_get_help_question")
                .execute(object : DialogCallback<ResultResponse<MutableList<QuestionResult>>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<MutableList<QuestionResult>>>) {
                        val datas = response.body().data
                        // Null or empty data leaves the screen with no tabs and an empty list, and
                        // no error dialog is shown.
                        if (!datas.isNullOrEmpty()) {
                            questions.addAll(datas)
                            // Tabs are built only after questions is filled, because the tab
                            // labels and the selection listener both index into it.
                            onSureClicked()
                            // The selection listener is attached after the tabs are added, so the
                            // first category's list is shown here directly.
                            adapter.showQuestions(questions[0].help_questions)
                        }
                    }

                    override fun onError(response: HttpResponse<ResultResponse<MutableList<QuestionResult>>>) {
                        DialogUtils.showDialog(this@HelpActivityKT, response.exception.message)
                    }
                })
    }


    private fun onSureClicked() {
        val count = questions.size
        // Adds one tab per category in list order, each tagged with its index; for example, three
        // categories give tabs at positions 0, 1 and 2, which map to questions[0], questions[1]
        // and questions[2].
        for (i in 0..count - 1) {
            findViewById<TabLayout>(R.id.help_tab).addTab(findViewById<TabLayout>(R.id.help_tab).newTab().setText(questions[i].name).setTag(i))
        }
        findViewById<TabLayout>(R.id.help_tab).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Position maps straight to an index in questions; reselecting the current tab
                // does nothing because onTabReselected is empty.
                val result = questions[tab!!.position]
                adapter.showQuestions(result.help_questions)
            }
        })
    }

    fun openDetail(question: Question) {
        // The Question travels as the "Question" extra, which HelpDetailActivity casts back in its
        // onCreate.
        startActivity(Intent(this@HelpActivityKT, HelpDetailActivity::class.java).putExtra("Question", question))
    }
}
