/*
 * Lists the user's hotel orders ten per page on top of a base order-list screen, reloading from
 * page 1 every time it resumes. The overflow menu either toggles a flag that is sent as
 * without_discard and triggers a refresh, or opens a contact dialog. isLoaded acts as a gate:
 * refresh and load-more start a request only when it is true, and they set it to false first so
 * that requests don't overlap. Selecting an order opens its details with request code 100, and an
 * OK result from that screen closes this list too.
 */
package com.elrevex.enterprisehouse100.hotel.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.app.ActivityStack
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.dialog.ServerContactDialog
import com.elrevex.enterprisehouse100.hotel.adapter.HotelOrderListAdapter
import com.elrevex.enterprisehouse100.hotel.bean.creat.HotelOrder
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate
import com.elrevex.enterprisehouse100.unified.popwindow.PopWindowMore
import com.elrevex.enterprisehouse100.util.ToastUtils

class HotelOrderListActivity : BaseOrderActivity<HotelOrder>() {

    private var orderCancelCode: Int = -1
    /**
     * Sent with each request as without_discard; it also decides which label the first menu item
     * shows.
     */
    private var hideDiscarded = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orderCancelCode = intent.getIntExtra("order_cancel", -1)
    }

    public override fun prepareMenu() {
        // Rebuilt each time so the first item matches the current hideDiscarded value;
        // onMenuItemClick relies on that item being at position 0.
        moreItems.clear()
        if (hideDiscarded) {
            moreItems.add(PopWindowMore(R.mipmap.icon_eyes_hide, "取消隐藏"))
        } else {
            moreItems.add(PopWindowMore(R.mipmap.icon_eyes_visi, "隐藏废单"))
        }
        moreItems.add(PopWindowMore(R.mipmap.icon_contact_white, "联系客服"))
    }

    override fun onMenuItemClick(index: Int) {
        if (index == 0) {
            // Toggling while a load is still running is refused with a toast.
            if(!isLoaded){
                ToastUtils.show(this,"请稍后操作")
            }else {
                hideDiscarded = !hideDiscarded
                onRefresh()
            }
        } else {
            ServerContactDialog(this).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one and the return from an order's detail
        // screen.
        onRefresh()
    }

    private fun requestOrders(page: Int) {
        // The page number follows the base URL directly, then a fixed size of 10,
        // in_processing=false and hideDiscarded as true or false.
        RequestFactory.get<ResultResponse<List<HotelOrder>>>(ApiUrls.HOTEL_ORDERS_PAGE_URL + page + "&per_page=10&in_processing=false&without_discard=" + hideDiscarded)
                .tag(javaClass.simpleName + "_hotel_order_list")
                .execute(object : DialogCallback<ResultResponse<List<HotelOrder>>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<List<HotelOrder>>>) {
                        var list = response.body().data
                        // page is 0 only after onRefresh, so a first page replaces the list and
                        // later pages append to it.
                        if (this@HotelOrderListActivity.page == 0) items.clear()
                        // Counts the pages received: after a refresh the first success sets page
                        // to 1, so the next onLoadMore requests page 2.
                        this@HotelOrderListActivity.page = this@HotelOrderListActivity.page + 1
                        if (list != null && list.isNotEmpty()) {
                            items.addAll(list)
                        }
                        // Reported as success even when the page is null or empty; nothing is
                        // added in that case.
                        showLoadResultDefault(true)
                    }

                    override fun onError(response: HttpResponse<ResultResponse<List<HotelOrder>>>) {
                        // An error whose HTTP code is still 200 is reported to the base screen as
                        // a success.
                        showLoadResultDefault(response.code() == 200)
                    }
                })
    }

    public override fun onItemSelected(order: HotelOrder) {
        var intent = Intent(this, HotelOrderInfoActivity::class.java)
        intent.putExtra("order_no", order.no)
        intent.putExtra("start_calendar", CalendarDate.parseDate(order.service_order.arrival_date))
        intent.putExtra("end_calendar", CalendarDate.parseDate(order.service_order.departure_date))
        startActivityForResult(intent, 100)
    }

    public override fun getItemName(): String {
        return "酒店订单"
    }

    public override fun createAdapter(): BaseListAdapter<HotelOrder> {
        return HotelOrderListAdapter(this, items)
    }

    public override fun onRetry() {
        // Decided by the empty view's button label: with the label compared here, it pops the
        // stack to HotelBookActivity, starts a new one and closes this list; any other label just
        // reloads.
        if ("立即下单" == emptyLayout.layout_empty_tv_sure.text.toString()) {
            ActivityStack.getInstance().popTo(HotelBookActivity::class.java)
            startActivity(Intent(this, HotelBookActivity::class.java))
            finish()
        } else {
            onRefresh()
        }
    }

    override fun getPageSize(): Int {
        return 10;
    }

    override fun onRefresh() {
        if (isLoaded) {
            isLoaded = false
            refreshLayout.isRefreshing = true
            adapter.clear()
            page = 0
            // page is reset to 0 so that onSuccess clears the items; a refresh always asks for
            // page 1.
            requestOrders(1)
        }
    }

    override fun onLoadMore() {
        if (isLoaded) {
            isLoaded = false
            requestOrders(page + 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 100 is the request code used by onItemSelected.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }
}
