/*
 * Searches help questions as the user types and lists the matches, falling back to an empty-state
 * view when nothing useful comes back. Every text change cancels any queued search. It then either
 * requests right away, if more than 150 ms have passed since the last search, or queues
 * pendingSearch to run 150 ms later with whatever text is current then. lastSearchTime is shared
 * by both paths, and onDestroy drops the queued runnable so it cannot fire after the screen is
 * gone.
 */
package com.elrevex.enterprisehouse100.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.QuestionAdapter
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.bean.Question
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.EmptyLayout

class HelpSearchActivity : BaseActivity() {

    /**
     * Time of the last request in milliseconds; it starts at 0, so the first non-empty keystroke
     * searches at once.
     */
    private var lastSearchTime: Long = 0
    private lateinit var adapter: QuestionAdapter
    private lateinit var emptyLayout: EmptyLayout
    private val searchResults = arrayListOf<Question>()
    /**
     * Reads the field when it runs rather than when it was queued, so a delayed search uses the
     * latest text, and it skips the request if the field was emptied in the meantime.
     */
    private val pendingSearch = Runnable {
        val key = findViewById<EditText>(R.id.help_search_et_search).text.toString()
        if (StringUtils.isNotEmpty(key)) {
            lastSearchTime = System.currentTimeMillis()
            requestSearch(key)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_search)

        setImmerseLayout(findViewById<RelativeLayout>(R.id.toolbar_contain))
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))

        // Shown in place of the list when a search finds nothing or fails.
        emptyLayout = EmptyLayout(this)
        emptyLayout.setEmptyText("查询不到帮助信息哦")
        emptyLayout.rootView.setBackgroundColor(ContextCompat.getColor(activityContext, R.color.white))

        findViewById<ImageView>(R.id.toolbar_iv_left).setOnClickListener(this)
        findViewById<ImageView>(R.id.help_search_iv_clean).setOnClickListener(this)
        findViewById<EditText>(R.id.help_search_et_search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Removing first keeps at most one search queued, so a burst of typing collapses
                // into a single delayed request.
                findViewById<EditText>(R.id.help_search_et_search).removeCallbacks(pendingSearch)
                if (StringUtils.isNotEmpty(s.toString())) {
                    findViewById<ImageView>(R.id.help_search_iv_clean).visibility = View.VISIBLE
                    // 限制搜索频率
                    val currentTimeMillis = System.currentTimeMillis()
                    // Example: with the last search at 1000 ms, a keystroke at 1100 ms gives 100,
                    // which is not over 150, so a search is queued for about 1250 ms; a further
                    // keystroke at 1200 ms cancels it and, at 200, searches immediately.
                    if (currentTimeMillis - lastSearchTime > 150) {
                        lastSearchTime = currentTimeMillis
                        requestSearch(s.toString())
                    } else {
                        findViewById<EditText>(R.id.help_search_et_search).postDelayed(pendingSearch, 150)
                    }
                } else {
                    // Clearing the text hides the clear icon but sends no request and leaves the
                    // last results on screen.
                    findViewById<ImageView>(R.id.help_search_iv_clean).visibility = View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // The adapter is built over searchResults, the list that onSuccess later clears and
        // checks.
        adapter = QuestionAdapter(this, searchResults)
        findViewById<ListView>(R.id.help_search_lv).adapter = adapter
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.help_search_iv_clean -> {
                // Setting empty text also runs afterTextChanged, which cancels any queued search.
                findViewById<EditText>(R.id.help_search_et_search).setText("")
                findViewById<ImageView>(R.id.help_search_iv_clean).visibility = View.GONE
            }
            R.id.toolbar_iv_left -> finish()
        }
    }

    private fun requestSearch(key: String) {
        RequestFactory.get<ResultResponse<MutableList<Question>>>(ApiUrls.helpUrl)
                .tag("${javaClass.simpleName}_get_help_question")
                .params("search_key_word", key)
                .execute(object : DialogCallback<ResultResponse<MutableList<Question>>>(this) {
                    override fun onSuccess(response: HttpResponse<ResultResponse<MutableList<Question>>>) {
                        // The shared list is cleared before each response is handled, so results
                        // from earlier searches are not kept.
                        searchResults.clear()
                        val datas = response.body().data
                        if (!datas.isNullOrEmpty()) {
                            adapter.showQuestions(datas)
                        }

                        // Visibility follows searchResults, the list given to the adapter when it
                        // was built, so it reflects whatever showQuestions leaves there.
                        if (searchResults.isNotEmpty()) {
                            findViewById<ListView>(R.id.help_search_lv).visibility = View.VISIBLE
                            emptyLayout.show(View.GONE)
                        } else {
                            findViewById<ListView>(R.id.help_search_lv).visibility = View.GONE
                            emptyLayout.show(View.VISIBLE)
                        }
                    }

                    override fun onError(response: HttpResponse<ResultResponse<MutableList<Question>>>) {
                        // A failed request shows the empty state but leaves the list's visibility
                        // as it was.
                        emptyLayout.show(View.VISIBLE)
                    }
                })
    }

    override fun onDestroy() {
        // Cancelling before super.onDestroy stops the queued runnable from calling findViewById
        // and starting a request on a destroyed activity.
        findViewById<EditText>(R.id.help_search_et_search).removeCallbacks(pendingSearch)
        super.onDestroy()
    }

    fun openDetail(question: Question) {
        // Uses the same "Question" extra contract as the list screen's openDetail.
        startActivity(Intent(this@HelpSearchActivity, HelpDetailActivity::class.java).putExtra("Question", question))
    }
}
