/*
 * Bus-order version of the invoice order list. Each BusOrder carries its own select flag, and the
 * total is the sum of invoice_amount over the selected orders. Pages come from the applicant
 * invoice service orders endpoint with type "BusOrder". Submitting joins the selected order
 * numbers with commas and passes them to createInvoice.
 */
package com.elrevex.enterprisehouse100.invoice.activity.order

import com.elrevex.enterprisehouse100.bus.adapter.BusOrderAdapter
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.bus.bean.create.BusOrder
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.util.ToastUtils

class BusInvoiceOrderActivity : BaseInvoiceOrderActivity<BusOrder>() {

    override fun toggleItem(position: Int) {
        // Flips one row, then recomputes allSelected: it is true only when every loaded item is
        // selected, such as 3 of 3.
        items[position].select =! items[position].select
        adapter.notifyDataSetChanged()
        allSelected = getSelectedItems().size == items.size
        updateSummary()
    }

    override fun getSelectedItems(): ArrayList<BusOrder> {
        val selected = ArrayList<BusOrder>()
        items.filterTo(selected) { it.select }
        return selected
    }

    override fun getTotalAmount(): Double {
        return items.filter { it.select }.sumByDouble { it.invoice_amount }
    }

    override fun applySelection() {
        // Copies allSelected onto every loaded item.
        items.map { it.select = allSelected }
        adapter.notifyDataSetChanged()
    }

    override fun createAdapter(): BaseListAdapter<BusOrder> {
        return BusOrderAdapter(this, items)
    }

    override fun submitOrders() {
        if (getSelectedItems().size == 0) {
            ToastUtils.show(this, "请选选择订单")
        } else {
            val sb = StringBuffer()
            for (item in items) {
                if (item.select)
                    sb.append(item.no+",")
            }
            // Drops the trailing comma, so "A1,B2," becomes "A1,B2". The empty-selection check
            // above guarantees at least one number.
            val ids = sb.substring(0, sb.length - 1)
            createInvoice(ids, "BusOrder")
        }
    }

    override fun fetchPage(page: Int) {
        val request = RequestFactory.get<ResultResponse<List<BusOrder>>>(ApiUrls.applicantInvoiceServiceOrdersUrl("BusOrder", page, getPageSize()))
                .tag(javaClass.simpleName + "_get_data")
        request.execute(object : DialogCallback<ResultResponse<List<BusOrder>>>(this) {
            override fun onSuccess(response: HttpResponse<ResultResponse<List<BusOrder>>>) {
                val data = response.body().data
                // page is incremented on every successful response, even an empty one, so
                // onDataLoaded compares items against the new page count.
                this@BusInvoiceOrderActivity.page++
                if (data != null) {
                    if (data.isNotEmpty()) {
                        items.addAll(data)
                    }
                }
                onDataLoaded(true)
            }

            override fun onError(response: HttpResponse<ResultResponse<List<BusOrder>>>) {
                // An error response with HTTP code 200 is handled as a success, skipping the
                // failure view, but page is not incremented on this path.
                onDataLoaded(response.code() == 200)
            }

        })
    }
}
