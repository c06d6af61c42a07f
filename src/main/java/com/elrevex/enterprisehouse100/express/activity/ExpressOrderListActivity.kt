/*
 * Shows the user's express orders as a paged list built on BaseOrderActivity. onRefresh clears the
 * list and asks for page 1; onLoadMore asks for the page after the last one loaded. The isLoaded
 * flag makes one request run at a time. Successful results are appended to items, and tapping an
 * order opens its detail page; the list refreshes on return. The overflow menu holds a single
 * contact-service entry.
 */
package com.elrevex.enterprisehouse100.express.activity

import android.content.Intent

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.app.ActivityStack
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.dialog.ServerContactDialog
import com.elrevex.enterprisehouse100.express.adapter.ExpressOrderAdapter
import com.elrevex.enterprisehouse100.express.bean.ExpressOrderListBean
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.unified.popwindow.PopWindowMore

/**
 * 快递订单列表
 */
class ExpressOrderListActivity : BaseOrderActivity<ExpressOrderListBean.DataBean>() {

    override fun getPageSize(): Int {
        return 20
    }

    override fun createAdapter(): BaseListAdapter<ExpressOrderListBean.DataBean> {
        return ExpressOrderAdapter(this, items)
    }

    override fun getItemName(): String {
        return "快递订单"
    }

    override fun onRetry() {
        // "立即下单" opens the send page; any other label retries the load.
        if ("立即下单" == emptyLayout.layout_empty_tv_sure.text.toString()) {
            // Any ExpressActivity already open is finished through ActivityStack before a new one
            // is started, and this list closes too.
            ActivityStack.getInstance().finishActivity(ExpressActivity::class.java)
            startActivity(Intent(this, ExpressActivity::class.java))
            finish()
        } else {
            onRefresh()
        }
    }

    override fun prepareMenu() {
        moreItems.clear()
        moreItems.add(PopWindowMore(R.mipmap.icon_contact_white, "联系客服"))
    }

    override fun onMenuItemClick(position: Int) {
        // Only one menu entry is prepared, so any position opens the contact dialog.
        ServerContactDialog(this).show()
    }

    override fun onItemSelected(order: ExpressOrderListBean.DataBean) {
        val intent = Intent(this, ExpressOrderInfoActivity::class.java)
        intent.putExtra("orderNo", order.no)
        // Request code 100 is matched in onActivityResult to trigger the refresh.
        startActivityForResult(intent, 100)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The detail page can cancel the order and just finishes, so the list reloads on any return.
        if (requestCode == 100) {
            onRefresh()
        }
    }

    override fun onRefresh() {
        // The isLoaded check drops a refresh while a request is running, and clearing the flag
        // blocks further calls until it is set again.
        if (isLoaded) {
            isLoaded = false
            refreshLayout.isRefreshing = true
            adapter.clear()
            // page is reset to 0 and page 1 is requested. After success the counter becomes 1, so
            // the next load more asks for page 2.
            page = 0
            requestOrders(1)
        }
    }

    override fun onLoadMore() {
        if (isLoaded) {
            isLoaded = false
            // This reads the page counter from the last successful load; a failed request leaves
            // it unchanged, so the same page is asked for again.
            requestOrders(page + 1)
        }
    }

    private fun requestOrders(page: Int) {
        // The page size of 20 matches getPageSize.
        RequestFactory.get<ResultResponse<List<ExpressOrderListBean.DataBean>>>(ApiUrls.expressOrdersUrl + "?category=1&page=" + page + "&per_page=20")
                .tag(javaClass.simpleName + "_get_data")
                .execute(object : DialogCallback<ResultResponse<List<ExpressOrderListBean.DataBean>>>(this) {
                    // The parameter page shadows the field, so the field is reached through
                    // this@ExpressOrderListActivity.
                    override fun onSuccess(response: HttpResponse<ResultResponse<List<ExpressOrderListBean.DataBean>>>) {
                        val lists = response.body().data
                        // The counter advances even when the page comes back empty or null.
                        this@ExpressOrderListActivity.page = this@ExpressOrderListActivity.page + 1
                        if (lists != null && lists.isNotEmpty()) {
                            items.addAll(lists)
                        }
                        showLoadResultDefault(true)
                    }

                    override fun onError(response: HttpResponse<ResultResponse<List<ExpressOrderListBean.DataBean>>>) {
                        // An error that still came with HTTP 200 counts as a finished load.
                        showLoadResultDefault(response.code() == 200)
                    }
                })
    }
}
