/*
 * Shows a paged list of Reception orders fetched from multiCarsListUrl and reloads it from the
 * first page on every resume. The isLoaded flag gates refresh, load-more and the visibility
 * toggle, so a new request starts only when it is true. The menu either flips hiddenVoided and
 * reloads, or opens a contact dialog. Tapping an order opens its detail screen.
 */
package com.elrevex.enterprisehouse100.reception.activity

import android.content.Intent
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity
import com.elrevex.enterprisehouse100.app.ActivityStack
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.dialog.ServerContactDialog
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest
import com.elrevex.enterprisehouse100.reception.adapter.ReceptionOrderAdapter
import com.elrevex.enterprisehouse100.reception.bean.Reception
import com.elrevex.enterprisehouse100.unified.popwindow.PopWindowMore
import com.elrevex.enterprisehouse100.util.ToastUtils

class EstimateOrderListActivity : BaseOrderActivity<Reception>() {
    // Whether voided orders are hidden from the list
    private var hiddenVoided = false

    override fun getPageSize(): Int {
        return 20
    }

    override fun getItemName(): String {
        return "接送机订单"
    }

    override fun createAdapter(): BaseListAdapter<Reception> {
        return ReceptionOrderAdapter(this, items)
    }

    override fun onRetry() {
        // The retry action depends on the empty view's button label: for the order-placing label,
        // any existing ReceptionActivity is finished before a fresh one starts, and this list
        // closes.
        val text = emptyLayout.layout_empty_tv_sure.text.toString()
        if ("立即下单" == text) {
            ActivityStack.getInstance().finishActivity(ReceptionActivity::class.java)
            startActivity(Intent(this, ReceptionActivity::class.java))
            finish()
        } else {
            onRefresh()
        }
    }

    override fun prepareMenu() {
        moreItems.clear()
        // The first menu entry's icon and label show the current hiding state, and the contact
        // entry is always second, which onMenuItemClick relies on.
        if (hiddenVoided) {
            moreItems.add(PopWindowMore(R.mipmap.icon_eyes_hide, "取消隐藏"))
        } else {
            moreItems.add(PopWindowMore(R.mipmap.icon_eyes_visi, "隐藏废单"))
        }

        moreItems.add(PopWindowMore(R.mipmap.icon_contact_white, "联系客服"))
    }

    override fun onMenuItemClick(index: Int) {
        // Index 0 is the hide toggle, which is refused while a load is pending, so the flag cannot
        // change between pages of one listing.
        if (index == 0) {
            if (!isLoaded) {
                ToastUtils.show(this, "请稍后操作")
                return
            }
            hiddenVoided = !hiddenVoided
            onRefresh()
        } else {
            ServerContactDialog(this).show()
        }
    }

    override fun onRefresh() {
        if (isLoaded) {
            // Clearing isLoaded here stops repeated pulls or onResume calls from starting
            // overlapping requests.
            isLoaded = false
            refreshLayout.setRefreshing(true)
            // page becomes 0 but page 1 is requested; each success adds one, so after the first
            // response page is 1 and load-more asks for 2.
            page = 0
            adapter.clear()
            loadOrders(1)
        }
    }

    override fun onLoadMore() {
        if (isLoaded) {
            isLoaded = false
            loadOrders(page + 1)
        }
    }

    override fun onResume() {
        super.onResume()
        onRefresh()
    }

    private fun loadOrders(page: Int) {
        // The page size of 20 is passed directly and matches getPageSize.
        val request = RequestFactory.get<ResultResponse<List<Reception>>>(ApiUrls.multiCarsListUrl(hiddenVoided, page, 20)).tag(javaClass.getSimpleName() + "_get_order_list") as GetRequest<ResultResponse<List<Reception>>>

        request.execute(object : DialogCallback<ResultResponse<List<Reception>>>(this) {
            override fun onSuccess(response: HttpResponse<ResultResponse<List<Reception>>>) {
                val responseData = response.body()
                val list = responseData.data
                // page advances even when the server returns an empty or null list.
                this@EstimateOrderListActivity.page = this@EstimateOrderListActivity.page + 1
                if (list != null && list.isNotEmpty()) {
                    items.addAll(list)
                }
                showLoadResultDefault(true)
            }

            override fun onError(response: HttpResponse<ResultResponse<List<Reception>>>) {
                // Whether the HTTP status was 200 is passed on, so an error with status 200 is
                // shown like a success.
                showLoadResultDefault(response.code() == 200)
            }
        })
    }

    override fun onItemSelected(order: Reception) {
        val intent = Intent(this, EstimateOrderDetailActivity::class.java)
        // The detail screen receives the order number under the "order_no" extra.
        intent.putExtra("order_no", order.no)
        startActivity(intent)
    }
}
