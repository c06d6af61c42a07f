/*
 * Shows a paged list of CompanyApply records with pull-to-refresh and load-more. onCreate sets up
 * the views, then onRefresh clears the list and asks for page 1, while onLoadMore asks for the
 * page after the last one received. Both go through requestData, whose callback appends each page
 * to applyList (the list the adapter was built with) and ends in showResult, which updates the
 * empty view and the load-more state. The loading flag blocks a new request until showResult has
 * run.
 */
package com.elrevex.enterprisehouse100.activity

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.ListView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.ApplyHistoryAdapter
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.bean.CompanyApply
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.view.EmptyLayout
import com.elrevex.enterprisehouse100.view.MySwipeRefreshLayout
import com.elrevex.enterprisehouse100.view.ToolbarHelper
import java.net.HttpURLConnection

class ApplyHistoryActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, MySwipeRefreshLayout.OnLoadListener {
    /**
     * True means no request is in flight. onRefresh and onLoadMore only start a request while it
     * is true and set it to false, and showResult sets it back, so repeated pulls are ignored in
     * the meantime.
     */
    private var loading = true
    private var page = 0

    private var applyList = ArrayList<CompanyApply>()
    private lateinit var adapter: ApplyHistoryAdapter
    private lateinit var emptyLayout: EmptyLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_history)
        // Must run before onRefresh, because onRefresh uses the lateinit adapter that is created
        // here.
        onSureClicked()
        findViewById<MySwipeRefreshLayout>(R.id.apply_history_srl_refresh).initRefresh()
        onRefresh()
    }

    private fun onSureClicked() {
        //沉浸模式下重设toolbarContain高度
        setImmerseLayout(findViewById(R.id.toolbar_contain))
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))

        ToolbarHelper(this).setTitle("提额记录", this)

        findViewById<MySwipeRefreshLayout>(R.id.apply_history_srl_refresh).setColorSchemeResources(R.color.text_blue, R.color.text_blue, R.color.text_blue)
        findViewById<MySwipeRefreshLayout>(R.id.apply_history_srl_refresh).setOnRefreshListener(this)
        findViewById<MySwipeRefreshLayout>(R.id.apply_history_srl_refresh).setOnLoadListener(this)

        emptyLayout = EmptyLayout(this)
        emptyLayout.setup("暂无提额记录", "重新获取", this)

        adapter = ApplyHistoryAdapter(this, applyList)
        findViewById<ListView>(R.id.apply_history_lv).adapter = adapter
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.toolbar_iv_left -> finish()
            R.id.layout_empty_tv_sure -> onRefresh()
        }
    }

    override fun onRefresh() {
        if (loading) {
            loading = false
            findViewById<MySwipeRefreshLayout>(R.id.apply_history_srl_refresh).setRefreshing(true)
            // Reset to 0 before asking for page 1, because the success callback then increments it
            // to 1.
            page = 0
            adapter.clear()
            requestData(1)
        }
    }

    override fun onLoadMore() {
        if (loading) {
            loading = false
            requestData(page + 1)
        }
    }

    private fun requestData(p: Int) {

        // Page size 10 must match the 10 used in showResult's load-more check.
        val request = RequestFactory.get<ResultResponse<List<CompanyApply>>>(ApiUrls.creditAdjustmentsPageUrl(p, 10))
        request.tag(this.javaClass.simpleName + "_get_data").execute(object : DialogCallback<ResultResponse<List<CompanyApply>>>(this) {

            override fun onSuccess(response: HttpResponse<ResultResponse<List<CompanyApply>>>) {
                val result = response.body()
                val list = result.data
                // Incremented even for a null or empty page, so page counts the responses
                // received.
                page++
                if (list != null && list.isNotEmpty()) applyList.addAll(list)
                showResult(true)
            }

            override fun onError(response: HttpResponse<ResultResponse<List<CompanyApply>>>) {
                // A 200 status that still arrives in onError is shown as success with the current
                // applyList. Any other code shows the network-failure view.
                showResult(response.code() == HttpURLConnection.HTTP_OK)

            }
        })
    }

    private fun showResult(succeed: Boolean) {
        loading = true
        adapter.notifyDataSetChanged()
        if (succeed) {
            if (applyList.isEmpty()) {
                emptyLayout.show(View.VISIBLE, "暂无提额记录")
            } else {
                emptyLayout.show(View.GONE)
            }
            // Load-more is allowed only when every page so far was full. If page 1 returns 10
            // items, 10 >= 1*10 is true; if it returns 7, then 7 >= 10 is false and loading more
            // stops.
            findViewById<MySwipeRefreshLayout>(R.id.apply_history_srl_refresh).setLoadState(false, false,
                    applyList.size >= page * 10, applyList.size > 0)
        } else {
            emptyLayout.show(View.VISIBLE, "网络连接失败", "重新获取")
            // On failure the current items stay, but the retry view is shown and both load flags
            // are off.
            findViewById<MySwipeRefreshLayout>(R.id.apply_history_srl_refresh).setLoadState(false, false, false, false)
        }
    }
}
