/*
 * Lists taxi orders page by page for invoicing, lets the user tick rows, and submits the ticked
 * order numbers under type "TaxiOrder". Selection lives in each order's select flag within the
 * inherited items list, so the count, the total and the submission all rescan that list. onRefresh
 * and onLoadMore only start a request while canLoad is true, and they set it to false first.
 */
package com.elrevex.enterprisehouse100.invoice.activity.order

import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.car.adapter.CarOrderAdapter
import com.elrevex.enterprisehouse100.car.bean.order.CarOrder
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.util.ToastUtils

class CarInvoiceOrderActivity : BaseInvoiceOrderActivity<CarOrder>() {
    override fun toggleItem(position: Int) {
        items[position].select = !items[position].select
        adapter.notifyDataSetChanged()
        // allSelected is recounted rather than tracked: with 3 rows and 2 ticked, ticking the
        // third gives 3 == 3, so allSelected becomes true.
        allSelected = getSelectedItems().size == items.size
        updateSummary()
    }

    override fun getSelectedItems(): ArrayList<CarOrder> {
        val arrays = ArrayList<CarOrder>()
        items.filterTo(arrays) { it.select }
        return arrays
    }

    override fun getTotalAmount(): Double {
        var amount = 0.0
        items.filter { it.select }.forEach { amount += it.invoice_amount }
        return amount
    }

    override fun applySelection() {
        for (order in items) {
            order.select = allSelected
        }
        adapter.notifyDataSetChanged()
    }

    override fun createAdapter(): BaseListAdapter<CarOrder> = CarOrderAdapter(this, items)

    override fun onRefresh() {
        if (canLoad) {
            resetSelection()
            canLoad = false
            refreshLayout.isRefreshing = true
            adapter.clear()
            // With page at 0, the first successful response's page++ makes it 1, so the next
            // onLoadMore asks for page 2.
            page = 0
            fetchPage(1)
        }
    }

    override fun onLoadMore() {
        if (canLoad) {
            canLoad = false
            fetchPage(page + 1)
        }
    }

    override fun fetchPage(pageIndex: Int) {
        RequestFactory.get<ResultResponse<List<CarOrder>>>(ApiUrls.applicantInvoiceServiceOrdersUrl("TaxiOrder", pageIndex, getPageSize())).tag(javaClass.simpleName + "_get_data").execute(object : DialogCallback<ResultResponse<List<CarOrder>>>(this@CarInvoiceOrderActivity) {
            override fun onSuccess(response: HttpResponse<ResultResponse<List<CarOrder>>>) {
                val data = response.body().data
                // page advances on any successful response, even one whose data is null or empty.
                page++
                if (data != null && data.isNotEmpty()) {
                    items.addAll(data)
                }
                onDataLoaded(true)
            }

            override fun onError(response: HttpResponse<ResultResponse<List<CarOrder>>>) {
                // onDataLoaded gets true only when the HTTP status was 200.
                onDataLoaded(response.code() == 200)
            }
        })
    }

    override fun submitOrders() {
        if (getSelectedItems().size == 0) {
            ToastUtils.show(this, "请选选择订单")
        } else {
            val orderNos = StringBuffer()
            // For orders A1 and B2 this builds "A1,B2,"; the substring then drops the trailing
            // comma, and the empty check above keeps the length from being 0 here.
            items.asSequence().filter { it.select }.forEach { orderNos.append(it.no + ",") }
            createInvoice(orderNos.substring(0, orderNos.length - 1).toString(), "TaxiOrder")
        }
    }
}
