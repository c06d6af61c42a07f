/*
 * Handles international flight orders for invoicing. It loads FlightOrderBean pages under service
 * type "InternationalFlightOrder", lets the user tick rows through each bean's select flag, and
 * sends the ticked order numbers to createInvoice with the same type. Totals, counts and
 * submission are worked out on demand from the inherited items list rather than stored, and the
 * adapter is notified after each flag change.
 */
package com.elrevex.enterprisehouse100.invoice.activity.order

import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.flight.FlightOrderListAdapter
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderBean
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.util.ToastUtils

class IntlFlightInvoiceOrderActivity : BaseInvoiceOrderActivity<FlightOrderBean>() {
    override fun toggleItem(position: Int) {
        items[position].select = !items[position].select
        adapter.notifyDataSetChanged()
        // Recounting after each flip keeps allSelected consistent with the flags; 5 rows with 5
        // ticked gives true.
        allSelected = getSelectedItems().size == items.size
        updateSummary()
    }

    override fun getSelectedItems(): ArrayList<FlightOrderBean> {
        val arrays = ArrayList<FlightOrderBean>()
        items.filterTo(arrays) { it.select }
        return arrays
    }

    override fun getTotalAmount(): Double {
        var amount = 0.0
        // Adds the invoice_amount of each ticked row as a double, e.g. 800.0 plus 1250.5 gives
        // 2050.5.
        items.filter { it.select }.forEach { amount += it.invoice_amount }
        return amount
    }

    override fun applySelection() {
        for (order in items) {
            order.select = allSelected
        }
        adapter.notifyDataSetChanged()
    }

    override fun createAdapter(): BaseListAdapter<FlightOrderBean> = FlightOrderListAdapter(this, items)

    override fun fetchPage(pageIndex: Int) {
        RequestFactory.get<ResultResponse<List<FlightOrderBean>>>(ApiUrls.applicantInvoiceServiceOrdersUrl("InternationalFlightOrder", pageIndex, getPageSize())).tag(javaClass.simpleName + "_get_data").execute(object : DialogCallback<ResultResponse<List<FlightOrderBean>>>(this@IntlFlightInvoiceOrderActivity) {
            override fun onSuccess(response: HttpResponse<ResultResponse<List<FlightOrderBean>>>) {
                val data = response.body().data
                // page is incremented before the null or empty check, so it counts responses, not
                // non-empty pages.
                page++
                if (data != null && data.isNotEmpty()) {
                    items.addAll(data)
                }
                onDataLoaded(true)
            }

            override fun onError(response: HttpResponse<ResultResponse<List<FlightOrderBean>>>) {
                // A non-200 status passes false, and a 200 status passes true.
                onDataLoaded(response.code() == 200)
            }
        })
    }

    override fun submitOrders() {
        if (getSelectedItems().size == 0) {
            ToastUtils.show(this, "请选选择订单")
        } else {
            val orderNos = StringBuffer()
            // Ticked orders are joined with commas in list order, then the trailing comma is
            // dropped.
            items.asSequence().filter { it.select }.forEach { orderNos.append(it.no + ",") }
            createInvoice(orderNos.substring(0, orderNos.length - 1).toString(), "InternationalFlightOrder")
        }
    }
}
