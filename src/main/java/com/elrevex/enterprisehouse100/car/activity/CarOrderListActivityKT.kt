/*
 * Shows a paged list of car orders and sends each tapped order to a detail, waiting or in-progress
 * screen according to its state. A refresh runs two chained requests, type 0 and then type 1 from
 * page 1, while load-more fetches only type 1 at the next page; the inherited isLoaded flag keeps
 * these loads from overlapping. Order actions either cancel an order, sending a second confirmed
 * request when the server reports a cost, or start payment through ConfirmPassActivity, directly
 * or through a pay-type dialog. selectedOrder carries the order being acted on across these
 * asynchronous steps, and OK results from launched screens trigger a refresh.
 */
package com.elrevex.enterprisehouse100.car.activity

import android.content.DialogInterface
import android.content.Intent
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.app.ActivityStack
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.car.adapter.CarOrderAdapter
import com.elrevex.enterprisehouse100.car.bean.CarCancel
import com.elrevex.enterprisehouse100.car.bean.order.CarOrder
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.dialog.ServerContactDialog
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest
import com.elrevex.enterprisehouse100.unified.pay.ChoicePayTypeDialog
import com.elrevex.enterprisehouse100.unified.pay.ConfirmPassActivity
import com.elrevex.enterprisehouse100.unified.pay.PayResultListener
import com.elrevex.enterprisehouse100.unified.popwindow.PopWindowMore
import com.elrevex.enterprisehouse100.util.DeviceUtils
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils

/**
 * 功能：企业用车订单列表
 */
class CarOrderListActivityKT : BaseOrderActivity<CarOrder>(), PayResultListener {
    /**
     * Sent with every list request and flipped by the first menu item; it also decides which eye
     * icon prepareMenu shows.
     */
    private var amountHidden = false
    /**
     * Set in onOrderAction and read later by openConfirmPass and by onActivityResult after payment
     * returns.
     */
    private var selectedOrder: CarOrder? = null
    /**
     * Built on first use and then reused, with only its amount updated for each later order.
     */
    private var payDialog: ChoicePayTypeDialog? = null

    /**
     * Matches the page size of 10 that loadOrders writes into the request URL.
     */
    override fun getPageSize(): Int = 10

    override fun getItemName(): String = ""

    override fun createAdapter(): BaseListAdapter<CarOrder> = CarOrderAdapter(this, items)

    /**
     * Depending on the empty layout's button text, this either closes any CarHomeActivity in the
     * stack, opens a fresh one and finishes this screen, or simply reloads the list.
     */
    override fun onRetry() {
        if ("" == emptyLayout.layout_empty_tv_sure.text.toString()) {
            ActivityStack.getInstance().finishActivity(CarHomeActivity::class.java)
            startActivity(Intent(this, CarHomeActivity::class.java))
            finish()
        } else {
            onRefresh()
        }
    }

    /**
     * Only the detail screen is started for a result (code 100), so only returning from it with
     * RESULT_OK refreshes the list.
     */
    override fun onItemSelected(order: CarOrder) {
        when (order.state) {
            "pending_pay", "completed", "timeout", "cancel" -> {
                val i = Intent(this@CarOrderListActivityKT, CarOrderDetailActivityKT::class.java)
                i.putExtra("order_no", order.no)
                startActivityForResult(i, 100)
            }
            "pending" -> {
                val intent = Intent(this, CarWaitActivity::class.java)
                // A pending order linked to a call_together_no opens the waiting screen with that
                // number in place of the order's own number.
                if (StringUtils.isEmpty(order.service_order.call_together_no)) {
                    intent.putExtra("order_no", order.no)
                } else {
                    intent.putExtra("order_no", order.service_order.call_together_no)
                }
                startActivity(intent)
            }
            "processing", "waiting", "arrived" -> {
                val intent = Intent(this, CarProcessActivity::class.java)
                intent.putExtra("order_no", order.no)
                startActivity(intent)
            }
            else -> ToastUtils.show(this, "")
        }
    }

    /**
     * Clearing isLoaded makes further refreshes and load-mores no-ops until it is set again.
     */
    override fun onRefresh() {
        if (isLoaded) {
            isLoaded = false
            refreshLayout.isRefreshing = true
            page = 0
            adapter.clear()
            // Worked trace: a refresh sets page to 0, loads type 0 page 1 and then type 1 page 1,
            // and that second success raises page to 1, so the next load-more asks for type 1 page
            // 2.
            loadOrders(0, 1)
        }
    }

    override fun onLoadMore() {
        if (isLoaded) {
            isLoaded = false
            // Load-more never repeats the type 0 request; that request only runs as the first step
            // of a refresh.
            loadOrders(1, page + 1)
        }
    }

    private fun loadOrders(type: Int, page: Int) {
        val request = RequestFactory.get<ResultResponse<*>>(ApiUrls.allTaxisListUrl(type, page, 10,
                amountHidden, false)) as GetRequest<ResultResponse<*>>?
        request!!.tag(javaClass.simpleName + "_get_data")
                .execute(object : DialogCallback<ResultResponse<*>>(this, object : com.google.gson.reflect.TypeToken<ResultResponse<List<CarOrder>>>() {}.type, "") {
                    // Both branches append to items; the type 0 branch does not finish the load
                    // but chains straight into the type 1 request.
                    override fun onSuccess(response: HttpResponse<ResultResponse<*>>) {
                        //noinspection unchecked
                        val data = response.body().data as List<CarOrder>?
                        if (type == 0) {
                            if (data != null && data.isNotEmpty()) {
                                items.addAll(data)
                            }
                            // after type 0, continue with type 1 from its first page
                            this@CarOrderListActivityKT.loadOrders(1, 1)
                        } else {
                            // The page counter advances after every successful type 1 response,
                            // even one that returns no orders.
                            this@CarOrderListActivityKT.page = this@CarOrderListActivityKT.page + 1
                            if (data != null && data.isNotEmpty()) {
                                items.addAll(data)
                            }
                            this@CarOrderListActivityKT.showLoadResultDefault(true)
                        }
                    }

                    override fun onError(response: HttpResponse<ResultResponse<*>>) {
                        // The load result is reported as successful only when the failed response
                        // still carries HTTP code 200.
                        this@CarOrderListActivityKT.showLoadResultDefault(response.code() == 200)
                    }
                })
    }

    /**
     * Rebuilt on every call, so the eye icon always reflects the current amountHidden;
     * onMenuItemClick depends on the eye item being at index 0 and the contact item at index 1.
     */
    override fun prepareMenu() {
        moreItems.clear()
        if (amountHidden) {
            moreItems.add(PopWindowMore(R.mipmap.icon_eyes_hide, ""))
        } else {
            moreItems.add(PopWindowMore(R.mipmap.icon_eyes_visi, ""))
        }
        moreItems.add(PopWindowMore(R.mipmap.icon_contact_white, ""))
    }

    override fun onMenuItemClick(i: Int) {
        if (i == 0) {
            // The toggle is refused while a load is running because onRefresh would then do
            // nothing, leaving the flag out of step with the list on screen.
            if (isLoaded) {
                amountHidden = !amountHidden
                onRefresh()
            } else {
                ToastUtils.show(this, "")
            }
        } else {
            ServerContactDialog(this).show()
        }
    }
    
    fun onOrderAction(text: String, order: CarOrder){
        selectedOrder = order
        when(text){
            "" -> {
                val orderNo:String = order.no
                // Whether the order's source is "taxi" is passed as overLimit, which later decides
                // which toast showCancelResult shows.
                requestCancel(orderNo, "taxi" == order.service_order.source, false)
            }
            "" -> {
                // These four pay types go straight to password confirmation in mode 0; any other
                // pay type first opens the pay-type dialog for the order's total amount.
                if (order.pay_type == "Company" ||
                        order.pay_type == "Business" ||
                        order.pay_type == "Personal" ||
                        order.pay_type == "Credit") {
                    openConfirmPass(0)
                } else {
                    if (payDialog == null) {
                        payDialog = ChoicePayTypeDialog(this,
                                this, order.total_amount,
                                booleanArrayOf(false, true, true))
                    } else {
                        payDialog?.setAmount(order.total_amount)
                    }
                    payDialog?.show()
                }
            }
        }
    }

    /**
     * The first call passes confirmed=false. If the server returns a non-zero cost, for example
     * 5.0, a dialog shows the formatted cost, and accepting it sends the same request again with
     * confirmed=true, which then shows the result whatever the cost is. A null body or a cost of
     * 0.0 shows the result at once.
     */
    private fun requestCancel(orderNo: String, overLimit: Boolean, confirmed: Boolean) {
        val request = (RequestFactory.get<ResultResponse<CarCancel>>(ApiUrls.taxiCancelUrl(orderNo, "", confirmed))
                as GetRequest<ResultResponse<CarCancel>>).tag(javaClass.simpleName + "_cancel_order")
        // The device IP and device id fall back to the literal "unknown" when they are empty.
        request!!.params("device_ip", if (StringUtils.isEmpty(DeviceUtils.getLocalIpAddress()))
            "unknown"
        else
            DeviceUtils.getLocalIpAddress())
                .params("device_uuid", if (StringUtils.isEmpty(DeviceUtils.getDeviceId(this)))
                    "unknown"
                else
                    DeviceUtils.getDeviceId(this))
        request.execute(object : DialogCallback<ResultResponse<CarCancel>>(this, "") {
            override fun onSuccess(response: HttpResponse<ResultResponse<CarCancel>>) {
                val cancel = response.body().data
                if (cancel == null || cancel.cost == 0.0) {
                    this@CarOrderListActivityKT.showCancelResult(overLimit)
                } else {
                    if (confirmed) {
                        this@CarOrderListActivityKT.showCancelResult(overLimit)
                    } else {
                        DialogUtils.showConfirmDialog(this@CarOrderListActivityKT, ""
                                + StringUtils.formatPrice(cancel.cost) + "", "", "",
                                DialogInterface.OnClickListener { dialog, which ->
                                    dialog.dismiss()
                                    this@CarOrderListActivityKT.requestCancel(orderNo, overLimit, true)
                                }, CancelClickNoOp)
                    }
                }
            }

            override fun onError(response: HttpResponse<ResultResponse<CarCancel>>) {
                // A failed cancel only shows the exception message; the list is not refreshed.
                ToastUtils.show(this@CarOrderListActivityKT, response.exception.message)
            }
        })
    }

    /**
     * Passed as the dialog's second listener so that choosing it does nothing further and no
     * cancel request is sent.
     */
    private object CancelClickNoOp : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }

    private fun showCancelResult(overLimit: Boolean) {
        if (overLimit) {
            ToastUtils.show(this, "\u5982\u8fd1\u671f\u53d6\u6d88\u6b21\u6570\u8d85\u8fc73\u6b21\uff0c\u5c06\u7981\u7528\u51fa\u79df\u8f66\u670d\u52a124\u5c0f\u65f6")
        } else {
            ToastUtils.show(this, "\u53d6\u6d88\u8ba2\u5355\u6210\u529f")
        }
        // Refreshing after either toast reloads the list so the cancelled order's new state
        // appears.
        this.onRefresh()
    }

    override fun onPayTypeSelected(type: String, pass: String) {
        if ("" == type) {
            openConfirmPass(1)
        } else if ("" == type) {
            openConfirmPass(2)
        }
    }

    /**
     * pay_type is always 1; mode 0, the direct path for company-style pay types, also sets
     * avoid_close and pay_code. The result returns under request code 300.
     */
    fun openConfirmPass(mode: Int) {
        val intent = Intent(this, ConfirmPassActivity::class.java)
        intent.putExtra("pay_order", selectedOrder?.no)
        intent.putExtra("pay_type", 1)
        intent.putExtra("pay_mode", mode)
        if (mode == 0) {
            intent.putExtra("avoid_close", true)
            intent.putExtra("pay_code", "")
        }
        startActivityForResult(intent, 300)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            requestCode == 100 && resultCode == RESULT_OK -> this.onRefresh()
            requestCode == 200 && resultCode == RESULT_OK -> this.onRefresh()
            requestCode == 300 && resultCode == RESULT_OK -> {
                // show_dialog is forced non-null with !!, so a missing selectedOrder or
                // show_dialog throws here instead of opening the finish screen.
                CarFinishActivity.start(this, selectedOrder?.no,
                        selectedOrder?.show_dialog!!)
                onRefresh()
            }
        }
    }
}
