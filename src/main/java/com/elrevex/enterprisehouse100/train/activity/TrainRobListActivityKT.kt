/*
 * Lists grab-ticket orders with the same paging scheme as the general train order list: isLoaded
 * guards both refresh and load-more, and page advances only when a response succeeds. Requests
 * pass "grab" as the order filter. The first page after a refresh replaces items instead of adding
 * to them. Every error counts as a failure. Detail screens are opened without a request code, so
 * returning from one does not reload the list.
 */
package com.elrevex.enterprisehouse100.train.activity

import android.content.Intent

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.dialog.ServerContactDialog
import com.elrevex.enterprisehouse100.dialog.TrainTipDialog
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest
import com.elrevex.enterprisehouse100.train.adapter.TrainOrderListAdapter
import com.elrevex.enterprisehouse100.train.bean.TrainOrderList
import com.elrevex.enterprisehouse100.unified.popwindow.PopWindowMore
import com.elrevex.enterprisehouse100.util.ToastUtils

class TrainRobListActivityKT : BaseOrderActivity<TrainOrderList>() {

    /** 是否隐藏废单 */
    private var hideVoided: Boolean = false

    override fun getItemName(): String {
        return "抢票订单"
    }

    override fun createAdapter(): BaseListAdapter<TrainOrderList> =
            TrainOrderListAdapter(this, items)

    override fun onRetry() {
        val btn = emptyLayout.layout_empty_tv_sure
        // When the empty-state button reads "立即下单" it opens the grab booking screen and closes
        // this list; any other text reloads.
        if ("立即下单" == btn.text.toString()) {
            startActivity(Intent(this, TrainRobBookActivityKT::class.java))
            finish()
        } else {
            onRefresh()
        }
    }

    /**
     * Orders are routed by state alone: any order that is not "issued" opens the rob detail
     * screen, and issued ones open the normal order detail screen.
     */
    override fun onItemSelected(order: TrainOrderList) {
        //抢票订单，未出票
        if ("issued" != order.state) {
            val td = Intent(this, TrainRobDetailActivityKT::class.java)
            td.putExtra("order_no", order.no)
            startActivity(td)
        } else {
            //火车票订单详情
            val bd = Intent(this, TrainOrderDetailActivityKT::class.java)
            bd.putExtra("order_no", order.no)
            startActivity(bd)
        }
    }

    override fun getPageSize(): Int {
        // Must match the 20 passed in the request URL in loadOrders.
        return 20
    }

    override fun onRefresh() {
        if (isLoaded) {
            isLoaded = false
            refreshLayout.isRefreshing = true
            adapter.clear()
            page = 0
            loadOrders(1)
        }
    }

    override fun onLoadMore() {
        if (isLoaded) {
            isLoaded = false
            loadOrders(page + 1)
        }
    }

    private fun loadOrders(page: Int) {
        // "grab" limits the list to grab orders; hideVoided and the fixed page size of 20 go into
        // the same URL.
        val request = RequestFactory.get<ResultResponse<List<TrainOrderList>>>(
                ApiUrls.trainOrdersListUrl(1, "grab", page, 20, hideVoided, false)).tag(javaClass.simpleName + "_get_order_list") as GetRequest<ResultResponse<List<TrainOrderList>>>
        request.execute(object : DialogCallback<ResultResponse<List<TrainOrderList>>>(this) {
            public override fun onSuccess(response: HttpResponse<ResultResponse<List<TrainOrderList>>>) {
                val list = response.body().data
                // page is 0 only right after onRefresh, so the first response clears items before
                // adding its rows, in addition to the adapter.clear() in onRefresh.
                if (this@TrainRobListActivityKT.page == 0) {
                    items.clear()
                }
                this@TrainRobListActivityKT.page = this@TrainRobListActivityKT.page + 1
                // An empty or null page adds nothing but is still reported as a successful load.
                if (list != null && list.isNotEmpty()) {
                    items.addAll(list)
                }
                showLoadResultDefault(true)
            }

            public override fun onError(response: HttpResponse<ResultResponse<List<TrainOrderList>>>) {
                // Unlike the general order list, the HTTP code is not checked; every error is
                // passed on as failure.
                showLoadResultDefault(false)
            }
        })
    }

    override fun prepareMenu() {
        moreItems.clear()
        if (hideVoided) {
            // Position 0 is the hide toggle, with a label showing which way the next tap will
            // switch; position 1 is contact support.
            moreItems.add(PopWindowMore(R.mipmap.icon_eyes_hide, "取消隐藏"))
        } else {
            moreItems.add(PopWindowMore(R.mipmap.icon_eyes_visi, "隐藏废单"))
        }
        moreItems.add(PopWindowMore(R.mipmap.icon_contact_white, "联系客服"))
    }

    /**
     * Position 0 flips hideVoided and refreshes, but only while isLoaded is true; position 1 opens
     * the support contact dialog.
     */
    override fun onMenuItemClick(position: Int) {
        if (0 == position) {
            //隐藏废单
            if (!isLoaded) {
                ToastUtils.show(this, "请稍后操作")
            } else {
                hideVoided = !hideVoided
                onRefresh()
            }
        } else if (1 == position) {
            //联系客服
            ServerContactDialog(this).show()
        } else {
            // Any position other than 0 or 1 opens TrainTipDialog.
            TrainTipDialog(this).show()
        }
    }
}
