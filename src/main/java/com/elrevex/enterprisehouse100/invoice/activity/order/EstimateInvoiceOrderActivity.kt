/*
 * Shows Reception orders for invoicing, requested and submitted under service type "CarOrder",
 * with a tick-and-submit flow. Each row's select flag in the inherited items list is the only
 * selection state, and every count, total and submission rescans it. fetchPage appends each page's
 * rows and then calls onDataLoaded, passing the activity as the DialogCallback context.
 */
package com.elrevex.enterprisehouse100.invoice.activity.order

import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.reception.adapter.ReceptionOrderAdapter
import com.elrevex.enterprisehouse100.reception.bean.Reception
import com.elrevex.enterprisehouse100.util.ToastUtils

class EstimateInvoiceOrderActivity : BaseInvoiceOrderActivity<Reception>() {
    override fun toggleItem(position: Int) {
        items[position].select = !items[position].select
        adapter.notifyDataSetChanged()
        // allSelected is recomputed by counting, so unticking any row of a fully ticked list sets
        // it back to false.
        allSelected = getSelectedItems().size == items.size
        updateSummary()
    }

    override fun getSelectedItems(): ArrayList<Reception> {
        val arrays = ArrayList<Reception>()
        items.filterTo(arrays) { it.select }
        return arrays
    }

    override fun getTotalAmount(): Double {
        var amount = 0.0
        // Only ticked rows add their invoice_amount; with nothing ticked the result is 0.0.
        items.filter { it.select }.forEach { amount += it.invoice_amount }
        return amount
    }

    override fun applySelection() {
        for (order in items) {
            order.select = allSelected
        }
        adapter.notifyDataSetChanged()
    }

    override fun createAdapter(): BaseListAdapter<Reception> = ReceptionOrderAdapter(this, items)

    override fun fetchPage(pageIndex: Int) {
        RequestFactory.get<ResultResponse<List<Reception>>>(ApiUrls.applicantInvoiceServiceOrdersUrl("CarOrder", pageIndex, getPageSize())).tag(javaClass.simpleName + "_get_data").execute(object : DialogCallback<ResultResponse<List<Reception>>>(this@EstimateInvoiceOrderActivity) {
            override fun onSuccess(response: HttpResponse<ResultResponse<List<Reception>>>) {
                val data = response.body().data
                // page is incremented before the data check, so an empty page still advances it.
                page++
                if (data != null && data.isNotEmpty()) {
                    items.addAll(data)
                }
                onDataLoaded(true)
            }

            override fun onError(response: HttpResponse<ResultResponse<List<Reception>>>) {
                // onDataLoaded gets true only for HTTP status 200.
                onDataLoaded(response.code() == 200)
            }
        })
    }

    override fun submitOrders() {
        if (getSelectedItems().size == 0) {
            ToastUtils.show(this, "请选选择订单")
        } else {
            val orderNos = StringBuffer()
            // Two ticked orders X and Y give "X,Y," before the trailing comma is cut off, which
            // yields "X,Y".
            items.asSequence().filter { it.select }.forEach { orderNos.append(it.no + ",") }
            createInvoice(orderNos.substring(0, orderNos.length - 1).toString(), "CarOrder")
        }
    }
}
