/*
 * Shows the paged list of invoice orders on top of BaseOrderActivity, which supplies items,
 * adapter, page, isLoaded and the refresh layout. onRefresh and onLoadMore only proceed when
 * isLoaded is true and clear it first, so they refuse new requests while it stays false. Both
 * outcomes of loadPage end in showLoadResult. Tapping an order opens InvoiceDetailActivity with
 * its number, and the menu holds one contact entry.
 */
package com.elrevex.enterprisehouse100.invoice.activity

import android.content.Intent

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.dialog.ServerContactDialog
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest
import com.elrevex.enterprisehouse100.invoice.adapter.InvoiceOrderListAdapter
import com.elrevex.enterprisehouse100.invoice.bean.InvoiceList
import com.elrevex.enterprisehouse100.unified.popwindow.PopWindowMore

class InvoiceHistoryActivity : BaseOrderActivity<InvoiceList>() {

    override fun getItemName(): String {
        return "开票历史"
    }

    override fun createAdapter(): BaseListAdapter<InvoiceList> {
        return InvoiceOrderListAdapter(this, items)
    }

    override fun onRetry() {
        onRefresh()
    }

    /**
     * Matches the page size of 20 written into loadPage's URL.
     */
    override fun getPageSize(): Int {
        return 20
    }

    override fun onRefresh() {
        if (isLoaded) {
            isLoaded = false
            refreshLayout.isRefreshing = true
            adapter.clear()
            // The page count is reset to 0 and page 1 is requested; a successful load makes it 1,
            // and each later onLoadMore asks for page + 1, e.g. 2, then 3.
            page = 0
            loadPage(1)
        }
    }

    override fun onLoadMore() {
        if (isLoaded) {
            isLoaded = false
            loadPage((page + 1))
        }
    }

    private fun loadPage(page: Int) {
        val get = RequestFactory.get<ResultResponse<List<InvoiceList>>>(ApiUrls.getApplicantInvoiceOrdersPageUrl(page, 20)).tag(javaClass.simpleName + "_invoice_order_list") as GetRequest<ResultResponse<List<InvoiceList>>>
        get.execute(object : DialogCallback<ResultResponse<List<InvoiceList>>>(this@InvoiceHistoryActivity) {
            override fun onError(response: HttpResponse<ResultResponse<List<InvoiceList>>>) {
                // Whether the HTTP code was 200 is passed on as the load outcome.
                showLoadResult(response.code() == 200, "")
            }

            override fun onSuccess(response: HttpResponse<ResultResponse<List<InvoiceList>>>) {
                // A null or empty list still counts as a successful load, and page still advances.
                val list: List<InvoiceList>? = response.body().data
                this@InvoiceHistoryActivity.page = this@InvoiceHistoryActivity.page + 1
                if (list != null && list.isNotEmpty()) {
                    items.addAll(list)
                }
                showLoadResult(true, "")
            }
        })
    }

    override fun prepareMenu() {
        moreItems.clear()
        moreItems.add(PopWindowMore(R.mipmap.icon_contact_white, "联系客服"))
    }

    /**
     * The index is not used, since prepareMenu adds a single item.
     */
    override fun onMenuItemClick(index: Int) {
        ServerContactDialog(this).show()
    }

    override fun onItemSelected(order: InvoiceList) {
        // Only the order number is passed, under the "order_no" extra.
        startActivity(Intent(this, InvoiceDetailActivity::class.java).putExtra("order_no", order.no))
    }
}
