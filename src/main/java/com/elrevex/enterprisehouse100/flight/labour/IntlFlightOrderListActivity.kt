/*
 * Lists international flight orders page by page and opens a detail screen when an order is
 * tapped. The base order activity calls onRefresh and onLoadMore, and both go through
 * requestOrderList. Each clears isLoaded before it sends a request, so another pull or scroll
 * cannot start a request while the flag stays false. The shared page counter moves forward only in
 * the success callback. A retry either refreshes the list or goes back to the flight home screen,
 * and the single menu entry opens the server contact dialog.
 */
package com.elrevex.enterprisehouse100.flight.labour

import android.content.Intent

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.app.ActivityStack
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.dialog.ServerContactDialog
import com.elrevex.enterprisehouse100.flight.FlightOrderListAdapter
import com.elrevex.enterprisehouse100.flight.international.activity.FlightDoubleInfoActivity
import com.elrevex.enterprisehouse100.flight.international.activity.FlightHomeActivity
import com.elrevex.enterprisehouse100.flight.international.activity.FlightInfoActivity
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderBean
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.unified.popwindow.PopWindowMore

//国际机票订单
class IntlFlightOrderListActivity: BaseOrderActivity<FlightOrderBean>() {
    override fun getItemName(): String {
        return "国际机票订单"
    }

    override fun createAdapter(): BaseListAdapter<FlightOrderBean> {
        return FlightOrderListAdapter(this,items)
    }

    /**
     * Sent as per_page with every request, so each page asks for up to 20 orders.
     */
    override fun getPageSize(): Int {
        return 20
    }

    /**
     * Restarts from the first page: page is reset to 0 and page 1 is requested, so after a
     * successful reply the counter reads 1 and the next load-more asks for page 2.
     */
    override fun onRefresh() {
        if(isLoaded){
            isLoaded = false
            refreshLayout.isRefreshing = true
            // The adapter is cleared before the request because the success callback only appends
            // to items.
            adapter.clear()
            page = 0
            requestOrderList(1)
        }
    }

    override fun onLoadMore() {
        // Requests the page after the last one that loaded; page moves only in onSuccess, so after
        // a failed request the same page is asked for again.
        if(isLoaded){
            isLoaded = false
            requestOrderList(page + 1)
        }
    }

    override fun onItemSelected(order: FlightOrderBean) {
        // An order_type of "2" sends the order to the double-info screen, and any other value goes
        // to the single info screen; both get the whole order as the OrderData extra with isList
        // set to true.
        if ("2" == order.service_order.order_type) {

            startActivity(Intent(this, FlightDoubleInfoActivity::class.java).apply {
                putExtra("OrderData", order)
                putExtra("isList",true)
            })
        }else{
            startActivity(Intent(this, FlightInfoActivity::class.java).apply {
                putExtra("OrderData", order)
                putExtra("isList",true)
            })
        }
    }

    /**
     * The page parameter shadows the activity's page field, so the callback changes the field
     * through the qualified this@ reference.
     */
    fun requestOrderList(page:Int){
        RequestFactory.get<ResultResponse<List<FlightOrderBean>>>(ApiUrls.internationalOrdersIndexUrl)
                .tag(javaClass.simpleName + "_intl_get_order_list")
                .params("page", page)
                .params("per_page", getPageSize())
                .params("order_type","")
                .execute(object: DialogCallback<ResultResponse<List<FlightOrderBean>>>(this, "正在获取订单") {
                    override fun onSuccess(resultResponseHttpResponse: HttpResponse<ResultResponse<List<FlightOrderBean>>>) {
                        val datas = resultResponseHttpResponse.body().data
                        // The counter moves forward on every success, even when the reply has no
                        // orders, and this happens before any data is appended.
                        this@IntlFlightOrderListActivity.page = this@IntlFlightOrderListActivity.page + 1
                        if (datas != null && datas.isNotEmpty()) {
                            items.addAll(datas)
                        }

                        showLoadResultDefault(true)
                    }

                    override fun onError(resultResponseHttpResponse: HttpResponse<ResultResponse<List<FlightOrderBean>>>) {
                        // The base handler gets true when the error came with HTTP status 200, and
                        // false for any other status.
                        showLoadResultDefault(resultResponseHttpResponse.code() == 200)
                    }
                })
    }

    override fun prepareMenu() {
        moreItems.clear()
        moreItems.add(PopWindowMore(R.mipmap.icon_contact_white,""))
    }

    override fun onMenuItemClick(index: Int) {
        ServerContactDialog(this).show()
    }

    /**
     * The choice depends on the label of the empty layout's confirm button. One label clears any
     * FlightHomeActivity from the activity stack, starts a new one and closes this list; any other
     * label just refreshes.
     */
    override fun onRetry() {
        if(""==emptyLayout.layout_empty_tv_sure.text.toString()){
            ActivityStack.getInstance().finishActivity(FlightHomeActivity::class.java)
            startActivity(Intent(this,FlightHomeActivity::class.java))
            finish()
        }else{
            onRefresh()
        }
    }


}
