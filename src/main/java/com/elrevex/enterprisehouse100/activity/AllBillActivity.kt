/*
 * Shows the company's bills in a paged list with pull-to-refresh and load-more, ten bills per
 * request. onRefresh restarts at page 1 and onLoadMore asks for page + 1. Both go through
 * requestBills, whose callbacks fill billList, the list the adapter was built on, and then call
 * updateView. The loading flag allows one request at a time, and updateView sets the empty layout
 * and the refresh layout's load state from the result.
 */
package com.elrevex.enterprisehouse100.activity

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.AllBillAdapter
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.bean.CompanyAllBill
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest
import com.elrevex.enterprisehouse100.view.EmptyLayout
import com.elrevex.enterprisehouse100.view.MySwipeRefreshLayout
import com.elrevex.enterprisehouse100.view.ToolbarHelper

class AllBillActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, MySwipeRefreshLayout.OnLoadListener {

    /**
     * Number of pages loaded so far. It is 0 after a refresh, so the next page requested is page +
     * 1.
     */
    private var page = 0
    private val billList = ArrayList<CompanyAllBill>()
    private lateinit var adapter: AllBillAdapter
    private lateinit var emptyLayout: EmptyLayout
    /**
     * True while no request is running. onRefresh and onLoadMore do nothing while it is false, so
     * a refresh during a load-more is ignored until updateView sets it back.
     */
    private var loading = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_bill)

        // Sets up the toolbar, listeners, empty layout and adapter. This must happen before
        // onRefresh, which reads adapter.
        onSureClicked()
        (findViewById(R.id.all_bill_srl_refresh) as MySwipeRefreshLayout).initRefresh()
        onRefresh()
    }

    private fun onSureClicked() {
        setImmerseLayout(findViewById(R.id.toolbar_contain) as LinearLayout)
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))
        ToolbarHelper(this).setTitle("全部账单", this)

        (findViewById(R.id.all_bill_srl_refresh) as MySwipeRefreshLayout).setColorSchemeResources(R.color.text_blue,
                R.color.text_blue, R.color.text_blue)
        (findViewById(R.id.all_bill_srl_refresh) as MySwipeRefreshLayout).setOnRefreshListener(this)
        (findViewById(R.id.all_bill_srl_refresh) as MySwipeRefreshLayout).setOnLoadListener(this)

        emptyLayout = EmptyLayout(this)
        emptyLayout.setup("暂无账单记录", "重新获取", this)
        adapter = AllBillAdapter(this, billList)
        (findViewById(R.id.all_bill_lv) as ListView).setAdapter(adapter)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.toolbar_iv_left ->
                finish()
            R.id.layout_empty_tv_sure ->
                onRefresh()
        }
    }

    override fun onRefresh() {
        if (loading) {
            loading = false
            (findViewById(R.id.all_bill_srl_refresh) as MySwipeRefreshLayout).isRefreshing = true
            // Resets paging and clears the adapter before requesting page 1 again.
            page = 0
            adapter.clear()
            requestBills(1)
        }
    }

    override fun onLoadMore() {
        if (loading) {
            loading = false
            requestBills(page + 1)
        }
    }

    private fun requestBills(p: Int) {
        val url = ApiUrls.managersBillsUrl(p, 10)
        val request = RequestFactory.get<ResultResponse<List<CompanyAllBill>>>(url).tag(javaClass.simpleName + "_get_all_bill") as GetRequest<ResultResponse<List<CompanyAllBill>>>
        request.execute(object : DialogCallback<ResultResponse<List<CompanyAllBill>>>(this, "") {
            @Suppress("UNCHECKED_CAST")
            override fun onSuccess(response: HttpResponse<ResultResponse<List<CompanyAllBill>>>) {
                val data = response.body().data
                // Counted even when the page comes back empty, so page tracks successful requests
                // rather than pages that had data.
                page += 1
                if (data != null && data.isNotEmpty()) {
                    billList.addAll(data)
                }
                updateView(true)
            }

            override fun onError(response: HttpResponse<ResultResponse<List<CompanyAllBill>>>) {
                // An error with HTTP code 200 is drawn like a success. Any other code shows the
                // network-failure layout, whose retry button reaches onRefresh through onClick.
                updateView(response.code() == 200)
            }

        })
    }

    private fun updateView(success: Boolean) {
        // 请求结束，允许再次刷新或加载
        loading = true
        adapter.notifyDataSetChanged()
        // The third load-state value is whether billList holds at least page * 10 bills. For
        // example, if page 1 returns 10 bills the check is 10 >= 10, which is true, but if it
        // returns 7 the check is 7 >= 10, which is false. The fourth value is whether any bill is
        // loaded.
        if (success) {
            if (billList.isEmpty()) emptyLayout.show(View.VISIBLE, "暂无账单记录") else emptyLayout.show(View.GONE)
            (findViewById(R.id.all_bill_srl_refresh) as MySwipeRefreshLayout).setLoadState(false, false, billList.size >= page * 10, billList.size > 0)
        } else {
            emptyLayout.show(View.VISIBLE, "网络连接失败", "重新获取")
            (findViewById(R.id.all_bill_srl_refresh) as MySwipeRefreshLayout).setLoadState(false, false, false, false)
        }
    }

}
