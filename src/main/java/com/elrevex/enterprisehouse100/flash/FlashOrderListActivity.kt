/*
 * Shows the user's flash-delivery orders in pages of 20, fetched from the flash order list URL. A
 * refresh empties the adapter, sets page to 0 and asks for page 1, and each successful response
 * adds 1 to page, so a later load-more asks for the page after the last one loaded. A refresh or
 * load-more starts only while isLoaded is true, and it clears that flag first. Tapping an order
 * opens its detail screen, and a RESULT_OK coming back from that screen triggers a refresh.
 */
package com.elrevex.enterprisehouse100.flash

import android.app.Activity
import android.content.Intent

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.app.ActivityStack
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.dialog.ServerContactDialog
import com.elrevex.enterprisehouse100.flash.bean.FlashOrder
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest
import com.elrevex.enterprisehouse100.unified.popwindow.PopWindowMore

class FlashOrderListActivity : BaseOrderActivity<FlashOrder>() {

    override fun getPageSize(): Int {
        return 20
    }

    override fun createAdapter(): BaseListAdapter<FlashOrder> {
        return FlashOrderAdapter(this, items)
    }

    override fun getItemName(): String {
        return "闪送订单"
    }

    override fun onRetry() {
        // The empty-state button doubles as a place-order button; its current label decides
        // whether to open the send screen or just reload.
        if ("立即下单" == emptyLayout.layout_empty_tv_sure.text.toString()) {
            //关闭已打开的下单页
            ActivityStack.getInstance().finishActivity(FlashSendActivity::class.java)
            startActivity(Intent(this, FlashSendActivity::class.java))
            finish()//点了立即下单之后结束自己
        } else {
            onRefresh()
        }
    }

    override fun prepareMenu() {
        moreItems.clear()
        // Rebuilds the menu with one entry, the customer-contact item.
        moreItems.add(PopWindowMore(R.mipmap.icon_contact_white, "联系客服"))
    }

    override fun onMenuItemClick(position: Int) {
        // Ignores position and always opens the contact dialog, which works only because the menu
        // has a single entry.
        ServerContactDialog(this).show()
    }

    override fun onItemSelected(order: FlashOrder) {
        val intent = Intent(this, FlashOrderDetailActivity::class.java)
        intent.putExtra("order_no", order.no)
        // Request code 100 must match the check in onActivityResult.
        startActivityForResult(intent, 100)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            onRefresh()
        }
    }

    override fun onRefresh() {
        if (isLoaded) {
            isLoaded = false
            // Shows the refresh spinner before the adapter is cleared and page 1 is requested.
            refreshLayout.isRefreshing = true
            adapter.clear()
            // Reset to 0 so the success handler raises it to 1 for the first page.
            page = 0
            requestOrders(1)
        }
    }

    override fun onLoadMore() {
        if (isLoaded) {
            isLoaded = false
            // For example, after two successful loads page is 2, so this asks for page 3.
            requestOrders(page + 1)
        }
    }

    private fun requestOrders(page: Int) {
        // The page size is fixed at 20 here, the same as getPageSize; the first argument is always
        // 1.
        val url = ApiUrls.flashOrdersListUrl(1, page, 20)
        RequestFactory.get<ResultResponse<List<FlashOrder>>>(url)
                .tag(javaClass.simpleName + "_get_data")
                .execute(object : DialogCallback<ResultResponse<List<FlashOrder>>>(this) {

                    override fun onSuccess(response: HttpResponse<ResultResponse<List<FlashOrder>>>) {
                        val result = response.body()
                        val lists: List<FlashOrder>? = result.data
                        // Raised on every successful response, even when the list is empty or
                        // null.
                        this@FlashOrderListActivity.page = this@FlashOrderListActivity.page + 1
                        // A null or empty page adds nothing but still reports success.
                        if (lists != null && !lists.isEmpty()) {
                            items.addAll(lists)
                        }
                        showLoadResultDefault(true)
                    }

                    override fun onError(response: HttpResponse<ResultResponse<List<FlashOrder>>>) {
                        // Reports success only when the HTTP status was 200.
                        showLoadResultDefault(response.code() == 200)
                    }
                })
    }
}
