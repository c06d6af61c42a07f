/*
 * Shows the user's train ticket orders page by page, on top of BaseOrderActivity, which supplies
 * items, adapter, page, isLoaded and the refresh and empty layouts. onRefresh and onLoadMore both
 * check and clear isLoaded, then call loadOrders. The loadOrders callback appends the returned
 * orders to items, advances page and reports through showLoadResultDefault. The overflow menu
 * flips hideVoided, which is sent with every request, and then refreshes; a detail screen
 * returning RESULT_OK also refreshes.
 */
package com.elrevex.enterprisehouse100.train.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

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
import com.elrevex.enterprisehouse100.train.adapter.TrainOrderAdapter
import com.elrevex.enterprisehouse100.train.bean.TrainOrderList
import com.elrevex.enterprisehouse100.unified.popwindow.PopWindowMore
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.shitaibo.enterprisehouse100.R

class TrainOrderListActivityKT : BaseOrderActivity<TrainOrderList>() {

    /** 是否隐藏废单 */
    private var hideVoided: Boolean = false

    override fun getItemName(): String {
        return "火车票订单"
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Shows the second right toolbar icon, whose click onClick turns into opening the search
        // screen.
        toolbarIvRight2.visibility = View.VISIBLE
    }

    override fun createAdapter(): BaseListAdapter<TrainOrderList> =
            TrainOrderAdapter(this, items)

    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            R.id.toolbar_iv_right_2 -> {
                startActivity(Intent(this, TrainOrderListSearchActivity::class.java))
            }
        }
    }

    override fun onRetry() {
        val btn = emptyLayout.layout_empty_tv_sure
        // The empty-state button serves two cases, told apart by its text: "立即下单" leads to the
        // train home screen, any other text reloads the list.
        if ("立即下单" == btn.text.toString()) {
            //跳转到Home
            ActivityStack.getInstance().finishActivity(TrainHomeActivityKT::class.java)
            startActivity(Intent(this, TrainHomeActivityKT::class.java))
            finish()
        } else {
            onRefresh()
        }
    }

    /**
     * Orders with service_order.order_type 2 that are not yet "issued" open the rob detail screen;
     * all others open the normal detail screen, including type 2 orders once issued. Both use
     * request code 100, so onActivityResult can refresh when they return.
     */
    override fun onItemSelected(order: TrainOrderList) {
        //抢票订单，未出票
        if (order.service_order.order_type == 2 && "issued" != order.state) {
            val it = Intent(this, TrainRobDetailActivityKT::class.java)
            it.putExtra("order_no", order.no)
            startActivityForResult(it, 100)
        } else {
            //火车票订单详情
            val it = Intent(this, TrainOrderDetailActivityKT::class.java)
            it.putExtra("order_no", order.no)
            startActivityForResult(it, 100)
        }
    }

    override fun getPageSize(): Int {
        // loadOrders also passes 20 to the URL, so the two values have to be changed together.
        return 20
    }

    override fun onRefresh() {
        // A false isLoaded makes the call do nothing; it is set false here before the request
        // starts, which also blocks load-more until it is set again.
        if (isLoaded) {
            isLoaded = false
            refreshLayout.isRefreshing = true
            adapter.clear()
            // page counts the pages already loaded: it goes back to 0, page 1 is requested, and a
            // successful response then raises it to 1.
            page = 0
            loadOrders(1)
        }
    }

    override fun onLoadMore() {
        if (isLoaded) {
            isLoaded = false
            // Asks for the page after the last loaded one; after two successful loads page is 2,
            // so page 3 is fetched.
            loadOrders(page + 1)
        }
    }

    /**
     * The page parameter hides the page field: the URL uses the argument, while the callback
     * updates the field through the this@ qualifier.
     */
    private fun loadOrders(page: Int) {
        val request = RequestFactory.get<ResultResponse<List<TrainOrderList>>>(
                ApiUrls.trainOrdersListUrl(1, "", page, 20, hideVoided, false)).tag(javaClass.simpleName + "_get_order_list") as GetRequest<ResultResponse<List<TrainOrderList>>>
        request.execute(object : DialogCallback<ResultResponse<List<TrainOrderList>>>(this) {
            public override fun onSuccess(response: HttpResponse<ResultResponse<List<TrainOrderList>>>) {
                val list = response.body().data
                // page only moves forward on success, so a failed load-more asks for the same page
                // again next time.
                this@TrainOrderListActivityKT.page = this@TrainOrderListActivityKT.page + 1
                // A null or empty list still counts as success: nothing is added and
                // showLoadResultDefault(true) is called.
                if (list != null && list.isNotEmpty()) {
                    items.addAll(list)
                }
                showLoadResultDefault(true)
            }

            public override fun onError(response: HttpResponse<ResultResponse<List<TrainOrderList>>>) {
                // An error whose HTTP code is 200 is reported as success; any other code is
                // reported as failure.
                showLoadResultDefault(response.code() == 200)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            onRefresh()
        }
    }

    override fun prepareMenu() {
        // The menu is rebuilt each time it is prepared, so position 0 is the hide toggle with a
        // label matching hideVoided, and position 1 is contact support.
        moreItems.clear()
        if (hideVoided) {
            moreItems.add(PopWindowMore(com.elrevex.enterprisehouse100.R.mipmap.icon_eyes_hide, "取消隐藏"))
        } else {
            moreItems.add(PopWindowMore(com.elrevex.enterprisehouse100.R.mipmap.icon_eyes_visi, "隐藏废单"))
        }
        moreItems.add(PopWindowMore(com.elrevex.enterprisehouse100.R.mipmap.icon_contact_white, "联系客服"))
    }

    override fun onMenuItemClick(position: Int) {
        // While isLoaded is false the toggle is refused with a toast; otherwise the flag flips and
        // onRefresh reloads from page 1 with the new filter.
        if (0 == position) {
            //隐藏废单
            if (!isLoaded) {
                ToastUtils.show(this, "请稍后操作")
            } else {
                hideVoided = !hideVoided
                onRefresh()
            }
        } else {
            //联系客服
            ServerContactDialog(this).show()
        }
    }
}
