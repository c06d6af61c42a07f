/*
 * Shows the paged list of domestic flight orders on top of BaseOrderActivity, supplying
 * FlightOrderAdapter over the shared `items`, a contact menu entry and navigation to order
 * details. Refresh and load-more both run only when isLoaded is true, and they clear it before
 * requesting. loadOrders fetches 20 orders per page, appends any results, advances the `page`
 * field and reports through showLoadResultDefault. A refresh clears the adapter, sets `page` to 0
 * and requests page 1, so after a successful response `page` is 1.
 */
package com.elrevex.enterprisehouse100.flight

import android.content.Intent
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.app.ActivityStack
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.dialog.ServerContactDialog
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneBookActivity
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneNewInfoActivity
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoBean
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.unified.popwindow.PopWindowMore

class FlightOrderListActivityKT : BaseOrderActivity<PlaneInfoBean>() {
    override fun getItemName(): String {
        return "国内机票订单"
    }

    override fun createAdapter(): BaseListAdapter<PlaneInfoBean> {
        return FlightOrderAdapter(this,items)
    }

    override fun prepareMenu() {
        moreItems.clear()
        moreItems.add(PopWindowMore(R.mipmap.icon_contact_white, "联系客服"))
    }

    override fun onMenuItemClick(position: Int) {
        // Every menu position opens the contact dialog, since prepareMenu adds a single item.
        var dialog = ServerContactDialog(this)
        dialog.show()
    }

    override fun onRetry() {
        // The empty-state button text decides the action. When it reads "立即下单", any open booking
        // screen is finished before a new one starts and this list closes. Any other text reloads
        // the list.
        val text = emptyLayout.layout_empty_tv_sure.text.toString()

        if ("立即下单" == text) {
            ActivityStack.getInstance().finishActivity(PlaneBookActivity::class.java)
            startActivity(Intent(this, PlaneBookActivity::class.java))
            finish()
        } else {
            onRefresh()
        }
    }

    override fun onItemSelected(order: PlaneInfoBean) {
        val intent = Intent(this, PlaneNewInfoActivity::class.java)
        intent.putExtra("order_no", order.no)
        startActivity(intent)
    }

    /**
     * This must match the per_page value of 20 sent in loadOrders, so change both together.
     */
    override fun getPageSize(): Int {
        return 20
    }

    override fun onRefresh() {
        // The isLoaded guard drops a refresh that arrives while a load is still running.
        if (isLoaded) {
            isLoaded = false
            refreshLayout.setRefreshing(true)
            adapter.clear()
            page = 0
            loadOrders(1)
        }
    }

    override fun onLoadMore() {
        if (isLoaded) {
            isLoaded = false
            // Requests the page after the current one, e.g. page 3 when page is 2.
            loadOrders(page + 1)
        }
    }

    private fun loadOrders(page: Int) {
        // The `page` parameter shadows the activity's `page` field, and the parameter is what gets
        // sent to the server.
        RequestFactory.get<ResultResponse<List<PlaneInfoBean>>>(ApiUrls.flightOrdersIndexUrl)
                .tag(javaClass.getSimpleName() + "_get_order_list")
                .params("page", page)
                .params("per_page", 20)
                .params("order_type", "")
                .tag(javaClass.getSimpleName() + "_flight_order_list")
                .execute(object : DialogCallback<ResultResponse<List<PlaneInfoBean>>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<List<PlaneInfoBean>>>) {
                        val orders = response.body().data
                        // This advances the activity's field, not the parameter. It happens on
                        // every successful response, even one with no orders.
                        this@FlightOrderListActivityKT.page = this@FlightOrderListActivityKT.page + 1

                        if (orders != null && orders.size > 0) {
                            items.addAll(orders)
                        }
                        showLoadResultDefault(true)
                    }

                    override fun onError(response: HttpResponse<ResultResponse<List<PlaneInfoBean>>>) {
                        // On error, showLoadResultDefault gets true only when the HTTP code is
                        // still 200.
                        showLoadResultDefault(response.code() == 200)
                    }
                })
    }
}
