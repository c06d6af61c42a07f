/*
 * Lists bus ticket orders page by page, appending each fetched page to the inherited items list
 * that BusOrderAdapter renders. onRefresh and onLoadMore both go through loadOrders, and they
 * clear the inherited isLoaded flag before each request so that a second refresh or load-more is
 * ignored while one is pending. The overflow menu toggles hideCanceled, which is sent with every
 * request. An OK result from the detail screen triggers a full reload.
 */
package com.elrevex.enterprisehouse100.bus.activity

import android.app.Activity
import android.content.Intent
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.app.ActivityStack
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.bus.adapter.BusOrderAdapter
import com.elrevex.enterprisehouse100.bus.bean.create.BusOrder
import com.elrevex.enterprisehouse100.dialog.ServerContactDialog
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.unified.popwindow.PopWindowMore
import com.elrevex.enterprisehouse100.util.ToastUtils

class BusOrderListActivityKT : BaseOrderActivity<BusOrder>() {

    /**
     * Sent as a request flag on every page load, so a change only takes effect through the
     * onRefresh that follows it, which restarts from page 1.
     */
    private var hideCanceled = false

    override fun getPageSize(): Int = 20

    override fun createAdapter(): BaseListAdapter<BusOrder>
        = BusOrderAdapter(this, items)

    override fun getItemName(): String = "汽车票订单"

    /**
     * The empty view's button label picks the action: the booking label clears the activity stack
     * down to BusBookActivityKT and reopens booking, and any other label reloads the list.
     */
    override fun onRetry() {
        val action = emptyLayout.layout_empty_tv_sure.text.toString()
        if ("立即下单" == action) {
            ActivityStack.getInstance().finishAllExcept(BusBookActivityKT::class.java)
            startActivity(Intent(this, BusBookActivityKT::class.java))
            finish()
        } else {
            onRefresh()
        }
    }

    override fun prepareMenu() {
        // Cleared first so repeated calls don't stack entries; the hide toggle must stay at index
        // 0 and contact at index 1, because onMenuItemClick dispatches by position.
        moreItems.clear()
        if (hideCanceled) {
            moreItems.add(PopWindowMore(R.mipmap.icon_eyes_hide, "取消隐藏"))
        } else {
            moreItems.add(PopWindowMore(R.mipmap.icon_eyes_visi, "隐藏废单"))
        }
        moreItems.add(PopWindowMore(R.mipmap.icon_contact_white, "联系客服"))
    }

    override fun onMenuItemClick(position: Int) {
        // first entry toggles hiding of invalid orders, the other opens customer service
        if (position == 0) {
            if (!isLoaded) {
                ToastUtils.show(this, "请稍后操作")
                return
            }
            hideCanceled = !hideCanceled
            onRefresh()
        } else {
            ServerContactDialog(this).show()
        }
    }

    override fun onItemSelected(order: BusOrder) {
        val intent = Intent(this, BusOrderDetailActivityKT::class.java)
        intent.putExtra("order_no", order.no)
        // Request code 100 is matched in onActivityResult, where an OK result reloads the list so
        // changes made on the detail screen appear.
        startActivityForResult(intent, 100)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            onRefresh()
        }
    }

    override fun onRefresh() {
        if (!isLoaded) return
        isLoaded = false
        refreshLayout.isRefreshing = true
        // Example: page is reset to 0 and page 1 is requested; onSuccess raises page to 1, so the
        // next onLoadMore asks for page 2.
        adapter.clear()
        page = 0
        loadOrders(1)
    }

    override fun onLoadMore() {
        if (!isLoaded) {
            return
        }
        isLoaded = false
        loadOrders(page + 1)
    }

    private fun loadOrders(pageNo: Int) {
        RequestFactory.get<ResultResponse<List<BusOrder>>>(ApiUrls.busOrdersListUrl(1, "", pageNo, 20, hideCanceled, false))
                .tag("${this.javaClass.simpleName}_get_data")
                .execute(object : DialogCallback<ResultResponse<List<BusOrder>>>(this) {
                    override fun onSuccess(response: HttpResponse<ResultResponse<List<BusOrder>>>) {
                        val data = response.body().data
                        // Raised even when the page comes back empty, and true is still reported,
                        // so an empty page is treated as a normal result rather than an error.
                        page = page + 1
                        if (data != null && data.isNotEmpty()) {
                            items.addAll(data)
                        }
                        showLoadResultDefault(true)
                    }

                    override fun onError(response: HttpResponse<ResultResponse<List<BusOrder>>>) {
                        // Passes whether the HTTP status was 200, so showLoadResultDefault can
                        // tell a failed 200 response apart from other failures.
                        showLoadResultDefault(response.code() == 200)
                    }
                })
    }
}
