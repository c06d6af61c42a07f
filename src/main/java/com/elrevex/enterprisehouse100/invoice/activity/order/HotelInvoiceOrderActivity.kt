/*
 * Presents hotel orders fetched from the invoice orders endpoint with service type "HotelOrder"
 * and turns the ticked ones into one invoice request. Rows carry their own select flag. toggleItem
 * and applySelection change those flags and notify the adapter, and toggleItem also re-derives
 * allSelected and refreshes the summary. Page requests are tagged with the class name plus
 * "_get_data".
 */
package com.elrevex.enterprisehouse100.invoice.activity.order

import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.hotel.adapter.HotelOrderListAdapter
import com.elrevex.enterprisehouse100.hotel.bean.creat.HotelOrder
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.util.ToastUtils

class HotelInvoiceOrderActivity : BaseInvoiceOrderActivity<HotelOrder>() {
    override fun toggleItem(position: Int) {
        items[position].select = !items[position].select
        adapter.notifyDataSetChanged()
        // For example, with 4 rows all ticked, unticking one gives 3 == 4, so allSelected turns
        // false.
        allSelected = getSelectedItems().size == items.size
        updateSummary()
    }

    override fun getSelectedItems(): ArrayList<HotelOrder> {
        val arrays = ArrayList<HotelOrder>()
        items.filterTo(arrays) { it.select }
        return arrays
    }

    override fun getTotalAmount(): Double {
        var amount = 0.0
        items.filter { it.select }.forEach { amount += it.invoice_amount }
        return amount
    }

    override fun applySelection() {
        // Every row is set to the current allSelected value, so allSelected has to be updated
        // before this is called.
        for (order in items) {
            order.select = allSelected
        }
        adapter.notifyDataSetChanged()
    }

    override fun createAdapter(): BaseListAdapter<HotelOrder> = HotelOrderListAdapter(this, items)

    override fun fetchPage(pageIndex: Int) {
        RequestFactory.get<ResultResponse<List<HotelOrder>>>(ApiUrls.applicantInvoiceServiceOrdersUrl("HotelOrder", pageIndex, getPageSize())).tag(javaClass.simpleName + "_get_data").execute(object : DialogCallback<ResultResponse<List<HotelOrder>>>(this@HotelInvoiceOrderActivity) {
            override fun onSuccess(response: HttpResponse<ResultResponse<List<HotelOrder>>>) {
                val data = response.body().data
                // The counter moves forward whether or not the page had rows.
                page++
                if (data != null && data.isNotEmpty()) {
                    items.addAll(data)
                }
                onDataLoaded(true)
            }

            override fun onError(response: HttpResponse<ResultResponse<List<HotelOrder>>>) {
                onDataLoaded(response.code() == 200)
            }
        })
    }

    override fun submitOrders() {
        if (getSelectedItems().size == 0) {
            ToastUtils.show(this, "请选选择订单")
        } else {
            val orderNos = StringBuffer()
            items.asSequence().filter { it.select }.forEach { orderNos.append(it.no + ",") }
            // Ticked orders H1, H2 and H3 become "H1,H2,H3," and then "H1,H2,H3" once the last
            // character is removed; this branch only runs with at least one ticked order.
            createInvoice(orderNos.substring(0, orderNos.length - 1).toString(), "HotelOrder")
        }
    }
}
