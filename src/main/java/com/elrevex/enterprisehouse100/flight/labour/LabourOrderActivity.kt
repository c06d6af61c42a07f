/*
 * Paged list of manually booked flight orders, built on BaseOrderActivity. It supplies the page
 * size, title, adapter and a one-item contact menu, and drives paging itself. Refresh and
 * load-more both go through requestOrderList. Each checks isLoaded and then sets it to false
 * before requesting, so a second call while it is false does nothing. A successful reply appends
 * to items and updates page.
 */
package com.elrevex.enterprisehouse100.flight.labour

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.dialog.ServerContactDialog
import com.elrevex.enterprisehouse100.flight.labour.labour.LabourPlaneList
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.unified.popwindow.PopWindowMore
import com.elrevex.enterprisehouse100.util.StringUtils

//机票人工订单（客服代订的机票）
class LabourOrderActivity : BaseOrderActivity<LabourPlaneList>() {
    /**
     * Sent as per_page with each request.
     */
    override fun getPageSize(): Int = 20

    override fun getItemName(): String = "机票人工订单"

    override fun createAdapter(): BaseListAdapter<LabourPlaneList> {
        return LabourPlaneAdapter(this, items)
    }

    override fun prepareMenu() {
        // Cleared first so repeated preparation does not duplicate the contact entry.
        moreItems.clear()
        moreItems.add(PopWindowMore(R.mipmap.icon_contact_white, "联系客服"))
    }

    override fun onMenuItemClick(position: Int) {
        // The menu has a single entry, so position is not inspected.
        ServerContactDialog(this).show()
    }

    override fun onItemSelected(item: LabourPlaneList) {
        val order = item.service_order
        // Empty or null time and state fields fall back to blank text; the two stations are
        // concatenated as they are.
        DialogUtils.showDialog(this, "订单号: " + item.no
                + "\n航程: " + order.dpt_station + " - " + order.arr_station
                + "\n起飞: " + (if (StringUtils.isEmpty(order.departure_at)) "" else order.departure_at)
                + "\n到达: " + (if (StringUtils.isEmpty(order.arrive_at)) "" else order.arrive_at)
                + "\n状态: " + (if (StringUtils.isEmpty(item.state_name)) "" else item.state_name))
    }

    override fun onRetry() {
        onRefresh()
    }

    override fun onRefresh() {
        if (isLoaded) {
            isLoaded = false
            refreshLayout.isRefreshing = true
            items.clear()
            // page resets to 0, so a successful first-page reply sets it to 1 and the next
            // load-more asks for page 2.
            page = 0
            requestOrderList(1)
        }
    }

    override fun onLoadMore() {
        if (isLoaded) {
            isLoaded = false
            requestOrderList(page + 1)
        }
    }

    private fun requestOrderList(requestPage: Int) {
        RequestFactory.get<ResultResponse<List<LabourPlaneList>>>(ApiUrls.labourFlightOrdersUrl)
                .tag(javaClass.simpleName + "_labour_order_list")
                .params("page", requestPage)
                .params("per_page", getPageSize())
                .execute(object : DialogCallback<ResultResponse<List<LabourPlaneList>>>(this, "正在获取订单") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<List<LabourPlaneList>>>) {
                        val datas = response.body().data
                        // page advances even when the reply is empty, so after an empty page 3 the
                        // next load-more asks for page 4.
                        page = requestPage
                        // Null or empty data leaves items unchanged, which after a refresh means
                        // an empty list.
                        if (datas != null && datas.isNotEmpty()) {
                            items.addAll(datas)
                        }
                        // No booking screen exists for manual orders, so the empty state has no button.
                        showLoadResult(true, "")
                    }

                    override fun onError(response: HttpResponse<ResultResponse<List<LabourPlaneList>>>) {
                        // Passes true only when the status code is 200, and false for any other
                        // code.
                        showLoadResult(response.code() == 200, "")
                    }
                })
    }
}
