/*
 * Loads train orders of type TrainOrderList under service type "TrainOrder" into the inherited
 * items list and lets the user pick some for one invoice. Each row's select flag is the only
 * selection state, and toggleItem, getTotalAmount and submitOrders all recompute from it.
 * toggleItem keeps allSelected and the summary in step after each tap.
 */
package com.elrevex.enterprisehouse100.invoice.activity.order

import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.train.adapter.TrainOrderAdapter
import com.elrevex.enterprisehouse100.train.bean.TrainOrderList
import com.elrevex.enterprisehouse100.util.ToastUtils

class TrainInvoiceOrderActivity : BaseInvoiceOrderActivity<TrainOrderList>() {
    override fun toggleItem(position: Int) {
        items[position].select = !items[position].select
        adapter.notifyDataSetChanged()
        // For example, with 3 rows and 1 ticked, ticking another gives 2 == 3, so allSelected
        // stays false.
        allSelected = getSelectedItems().size == items.size
        updateSummary()
    }

    override fun getSelectedItems(): ArrayList<TrainOrderList> {
        val arrays = ArrayList<TrainOrderList>()
        items.filterTo(arrays) { it.select }
        return arrays
    }

    override fun getTotalAmount(): Double {
        var amount = 0.0
        items.filter { it.select }.forEach { amount += it.invoice_amount }
        return amount
    }

    override fun applySelection() {
        // allSelected is applied to every row, so it has to be set before this call.
        for (order in items) {
            order.select = allSelected
        }
        adapter.notifyDataSetChanged()
    }

    override fun createAdapter(): BaseListAdapter<TrainOrderList> = TrainOrderAdapter(this, items)

    override fun fetchPage(pageIndex: Int) {
        RequestFactory.get<ResultResponse<List<TrainOrderList>>>(ApiUrls.applicantInvoiceServiceOrdersUrl("TrainOrder", pageIndex, getPageSize())).tag(javaClass.simpleName + "_get_data").execute(object : DialogCallback<ResultResponse<List<TrainOrderList>>>(this@TrainInvoiceOrderActivity) {
            override fun onSuccess(response: HttpResponse<ResultResponse<List<TrainOrderList>>>) {
                val data = response.body().data
                // The counter is advanced even when data is null or empty, before the guarded
                // addAll.
                page++
                if (data != null && data.isNotEmpty()) {
                    items.addAll(data)
                }
                onDataLoaded(true)
            }

            override fun onError(response: HttpResponse<ResultResponse<List<TrainOrderList>>>) {
                // true is passed only for HTTP status 200.
                onDataLoaded(response.code() == 200)
            }
        })
    }

    override fun submitOrders() {
        if (getSelectedItems().size == 0) {
            ToastUtils.show(this, "请选选择订单")
        } else {
            val orderNos = StringBuffer()
            // Order numbers T1 and T2 give "T1,T2,", and cutting the last character yields
            // "T1,T2"; the empty check above keeps the substring end from being -1.
            items.asSequence().filter { it.select }.forEach { orderNos.append(it.no + ",") }
            createInvoice(orderNos.substring(0, orderNos.length - 1).toString(), "TrainOrder")
        }
    }
}
