/*
 * Searches people in the organization as the user types, and returns the one picked to the caller.
 * Each text change schedules a request 200 ms later, and lastSearchTime lets only the newest
 * scheduled request run; clearing the text cancels any pending one. searchPerson's callback
 * refills persons, which the adapter shares, leaving out the signed-in user. showEmptyState then
 * shows or hides the empty view, and selectPerson sends the chosen person back as the activity
 * result.
 */
package com.elrevex.enterprisehouse100.approval.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.approval.adapter.TissueSearchAdapter
import com.elrevex.enterprisehouse100.approval.bean.ApprovalPerson
import com.elrevex.enterprisehouse100.approval.bean.ApprovalSearchResult
import com.elrevex.enterprisehouse100.bean.user.UserInfo
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.EmptyLayout

/**
 * 组织搜索界面
 */
class TissueSearchActivity : BaseActivity() {
    private lateinit var emptyLayout: EmptyLayout
    private lateinit var adapter: TissueSearchAdapter
    /**
     * Shared with the adapter; only searchPerson's success callback rebuilds it.
     */
    private val persons = ArrayList<ApprovalPerson>()
    /**
     * Holds the time of the last text change, and is used to send a search only once typing pauses.
     */
    private var lastSearchTime: Long = 0
    /**
     * Read once in onCreate and used to drop the signed-in user from results by name.
     */
    private lateinit var user: UserInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tissue_search)
        user = UserInfo.getUserInfo(this)
        initViews()
        // persons is still empty here, so the screen opens with the no-results message.
        showEmptyState(persons, false)
    }

    override fun onDestroy() {
        // Zero never equals a stored System.currentTimeMillis() stamp, so delayed searches still
        // queued after destroy skip the request.
        lastSearchTime = 0
        super.onDestroy()
    }

    private fun initViews() {
        setImmerseLayout(findViewById<LinearLayout>(R.id.toolbar_contain))
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))

        findViewById<ImageView>(R.id.tissue_search_iv_back).setOnClickListener(this)
        findViewById<ImageView>(R.id.tissue_search_iv_clean).setOnClickListener(this)

        emptyLayout = EmptyLayout(this)
        adapter = TissueSearchAdapter(this, persons)
        findViewById<ListView>(R.id.tissue_search_lv).adapter = adapter

        findViewById<EditText>(R.id.tissue_search_et_search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (StringUtils.isNotEmpty(s.toString())) {
                    // Shows the clean icon; the list is kept, so earlier results stay until the
                    // next response.
                    onResetClicked()
                    //如果两次输入时间大于200ms 才去请求接口
                    val currentTime = System.currentTimeMillis()
                    // The search is sent 200 ms after the last change, so the final text is
                    // always searched once typing pauses.
                    lastSearchTime = currentTime
                    val key = s.toString()
                    findViewById<EditText>(R.id.tissue_search_et_search).postDelayed({
                        // Only the newest change passes. Typing at t=0 and t=150 ms makes the
                        // first runnable, run at 200 ms, see 150 and skip, while the second, run
                        // at 350 ms, searches the final text.
                        if (lastSearchTime == currentTime) searchPerson(key)
                    }, 200)
                } else {
                    // Cancels any pending delayed search, for the same reason as in onDestroy.
                    lastSearchTime = 0
                    onSureClicked()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tissue_search_iv_back -> finish()
            R.id.tissue_search_iv_clean -> {
                // setText("") also fires afterTextChanged with empty text, which runs
                // onSureClicked as well.
                findViewById<EditText>(R.id.tissue_search_et_search).setText("")
                onSureClicked()
            }
        }
    }

    private fun searchPerson(key: String) {
        RequestFactory.get<ResultResponse<ApprovalSearchResult>>(ApiUrls.userOrganizationsSearchUrl + key).tag(javaClass.simpleName + "_search_person").execute(object : DialogCallback<ResultResponse<ApprovalSearchResult>>(this) {
            override fun onSuccess(response: HttpResponse<ResultResponse<ApprovalSearchResult>>) {
                persons.clear()
                val result = response.body().data
                if (result != null && result.users != null && result.users.isNotEmpty()) {
                    // Holds the index of the last result whose name equals the signed-in user's;
                    // only that entry is removed, so others with the same name stay.
                    var isHadCurrentUser = -1
                    var i = 0
                    for (user in result.users!!) {
                        if (this@TissueSearchActivity.user.name == user.name) {
                            isHadCurrentUser = i
                        }
                        i++
                    }
                    if (isHadCurrentUser != -1)
                        result.users!!.removeAt(isHadCurrentUser)
                    persons.addAll(result.users!!)
                }
                adapter.notifyDataSetChanged()
                showEmptyState(persons, false)
            }

            override fun onError(response: HttpResponse<ResultResponse<ApprovalSearchResult>>) {
                // persons is left untouched, so earlier results stay listed under the network
                // error view.
                ToastUtils.show(this@TissueSearchActivity, response.exception.message)
                showEmptyState(persons, true)
            }
        })
    }

    /**
     * Hides the clean icon for an empty field and refreshes the empty view from the current
     * results.
     */
    private fun onSureClicked() {
        findViewById<ImageView>(R.id.tissue_search_iv_clean).visibility = View.GONE
        showEmptyState(persons, false)
    }

    private fun onResetClicked() {
        findViewById<ImageView>(R.id.tissue_search_iv_clean).visibility = View.VISIBLE
        showEmptyState(persons, false)
    }

    /**
     * A network error takes precedence over the result count; otherwise an empty list shows the
     * no-results text and a non-empty one hides the empty view.
     */
    private fun showEmptyState(persons: List<ApprovalPerson>, isNetErr: Boolean) {
        if (isNetErr) {
            emptyLayout.show(View.VISIBLE, "网络连接失败")
        } else {
            if (persons.isEmpty()) {
                emptyLayout.show(View.VISIBLE, "暂无搜索结果")
            } else {
                emptyLayout.show(View.GONE)
            }
        }
    }

    /**
     * Returns the person under the "ApprovalPerson" key with RESULT_OK, then finishes.
     */
    fun selectPerson(ap: ApprovalPerson) {
        val intent = Intent()
        intent.putExtra("ApprovalPerson", ap)
        setResult(RESULT_OK, intent)
        finish()
    }
}
