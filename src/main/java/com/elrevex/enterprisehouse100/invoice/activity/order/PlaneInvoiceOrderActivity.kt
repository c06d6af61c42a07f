/*
 * Lists flight orders of type PlaneInfoBean for invoicing and submits the ticked ones under
 * service type "FlightOrder". Data flows from fetchPage into the inherited items list, which
 * FlightOrderAdapter shows. Taps flip a row's select flag through toggleItem, and submitOrders
 * reads the same flags to build the list of order numbers.
 */
package com.elrevex.enterprisehouse100.invoice.activity.order

import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.flight.FlightOrderAdapter
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoBean
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.util.ToastUtils

class PlaneInvoiceOrderActivity : BaseInvoiceOrderActivity<PlaneInfoBean>() {
    override fun toggleItem(position: Int) {
        items[position].select = !items[position].select
        adapter.notifyDataSetChanged()
        // allSelected mirrors the flags by recounting, e.g. 2 of 2 ticked gives true and 1 of 2
        // gives false.
        allSelected = getSelectedItems().size == items.size
        updateSummary()
    }

    override fun getSelectedItems(): ArrayList<PlaneInfoBean> {
        val arrays = ArrayList<PlaneInfoBean>()
        items.filterTo(arrays) { it.select }
        return arrays
    }

    override fun getTotalAmount(): Double {
        var amount = 0.0
        // Sums invoice_amount over ticked rows; an empty selection gives 0.0.
        items.filter { it.select }.forEach { amount += it.invoice_amount }
        return amount
    }

    override fun applySelection() {
        for (order in items) {
            order.select = allSelected
        }
        adapter.notifyDataSetChanged()
    }

    override fun createAdapter(): BaseListAdapter<PlaneInfoBean> = FlightOrderAdapter(this, items)

    override fun fetchPage(pageIndex: Int) {
        RequestFactory.get<ResultResponse<List<PlaneInfoBean>>>(ApiUrls.applicantInvoiceServiceOrdersUrl("FlightOrder", pageIndex, getPageSize())).tag(javaClass.simpleName + "_get_data").execute(object : DialogCallback<ResultResponse<List<PlaneInfoBean>>>(this@PlaneInvoiceOrderActivity) {
            override fun onSuccess(response: HttpResponse<ResultResponse<List<PlaneInfoBean>>>) {
                val data = response.body().data
                // page rises by one per successful response, including responses whose data is
                // null or empty, which are not added.
                page++
                if (data != null && data.isNotEmpty()) {
                    items.addAll(data)
                }
                onDataLoaded(true)
            }

            override fun onError(response: HttpResponse<ResultResponse<List<PlaneInfoBean>>>) {
                onDataLoaded(response.code() == 200)
            }
        })
    }

    override fun submitOrders() {
        // With nothing ticked, a toast is shown and no invoice request is made.
        if (getSelectedItems().size == 0) {
            ToastUtils.show(this, "请选选择订单")
        } else {
            val orderNos = StringBuffer()
            items.asSequence().filter { it.select }.forEach { orderNos.append(it.no + ",") }
            // For ticked F1 and F2 the buffer holds "F1,F2," and the substring passes "F1,F2".
            createInvoice(orderNos.substring(0, orderNos.length - 1).toString(), "FlightOrder")
        }
    }
}
