/*
 * Shows one bus order fetched by number, re-polls it every ten seconds, and lets the user pay,
 * choose a coupon, add a remark, cancel, refund, claim reimbursement or go on to book a hotel.
 * loadOrder stores the server's BusOrder in order and then onResetClicked redraws every section
 * from it, so each section reads the shared order field rather than its own copy. Coupon state
 * (welfareList, selectedWelfare, welfareEnabled) and payAmount are kept across polls, and
 * releaseVelocityTracker recomputes the amount whenever the order or the chosen coupon changes.
 * Screens started for a result come back through onActivityResult under request codes 100, 200 and
 * 300, and the remark path can resume an interrupted payment.
 */
package com.elrevex.enterprisehouse100.bus.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.activity.MyWebActivityKT
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.approval.activity.ApprovalCreateNewActivity
import com.elrevex.enterprisehouse100.bean.Prompt
import com.elrevex.enterprisehouse100.bean.ServiceItem
import com.elrevex.enterprisehouse100.bus.adapter.BusPassengerAdapter
import com.elrevex.enterprisehouse100.bus.bean.BusRevenue
import com.elrevex.enterprisehouse100.bus.bean.create.BusOrder
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.hotel.activity.HotelBookActivity
import com.elrevex.enterprisehouse100.http.BaseBean
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.train.bean.TrainCompanyRule
import com.elrevex.enterprisehouse100.unified.dialog.CancelCallback
import com.elrevex.enterprisehouse100.unified.dialog.CancelOrderDialog
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate
import com.elrevex.enterprisehouse100.unified.pay.ChoicePayTypeDialog
import com.elrevex.enterprisehouse100.unified.pay.ConfirmPassActivity
import com.elrevex.enterprisehouse100.unified.pay.PayResultListener
import com.elrevex.enterprisehouse100.unified.popwindow.PriceDetailPopWindow
import com.elrevex.enterprisehouse100.unified.popwindow.PopWindowPay
import com.elrevex.enterprisehouse100.unified.reimburse.ReimBurseActivity
import com.elrevex.enterprisehouse100.unified.reimburse.Reimburse
import com.elrevex.enterprisehouse100.unified.remark.ProjectCenter
import com.elrevex.enterprisehouse100.unified.remark.RemarkActivity
import com.elrevex.enterprisehouse100.unified.welfare.WelfareActivity
import com.elrevex.enterprisehouse100.unified.welfare.WelfareBean
import com.elrevex.enterprisehouse100.reception.activity.CancelReasonDialog
import com.elrevex.enterprisehouse100.util.PreferenceUtil
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.util.span.ClickSpan
import com.elrevex.enterprisehouse100.util.span.ClickableTextBuilder
import com.elrevex.enterprisehouse100.util.span.SpanClickListener
import com.elrevex.enterprisehouse100.view.MyListView
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper

import java.util.ArrayList

/**
 * 汽车订单详情
 */
class BusOrderDetailActivityKT : BaseActivity(), PayResultListener {

    /**
     * Price breakdown popup; built on the first tap of the amount row and then reused, receiving
     * fresh items each time it is shown.
     */
    private var payPopWindow: PriceDetailPopWindow? = null
    /**
     * Null means coupons have not been fetched yet, while an empty list means the fetch returned
     * none; releaseVelocityTracker shows different labels for the two cases.
     */
    private var welfareList: MutableList<WelfareBean>? = null
    /**
     * Coupon the user will pay with; it is passed as coupon_id to the payment screen and lowers
     * payAmount in releaseVelocityTracker.
     */
    private var selectedWelfare: WelfareBean? = null
    /**
     * Amount shown in the bottom bar and handed to the pay-type dialog; loadOrder seeds it from
     * order.amount and releaseVelocityTracker then replaces it.
     */
    private var payAmount: Double = 0.toDouble()
    /**
     * Required order number from the launching intent; every request URL for this order is built
     * from it.
     */
    private lateinit var orderNo: String
    private var fromOrderList: Boolean = false
    /**
     * When true, updateButtons hides both the cancel and submit buttons whatever the order state.
     */
    private var fromApproval: Boolean = false
    /**
     * Replaced wholesale by every successful poll, so remark fields written in onActivityResult
     * last only until the next poll returns.
     */
    private var order: BusOrder? = null
    /**
     * Created once after pay types are loaded; later taps reuse it and only update the amount.
     */
    private var payDialog: ChoicePayTypeDialog? = null
    /**
     * Built on the first refund tap with its fixed reason list and reused afterwards.
     */
    private var cancelDialog: CancelReasonDialog? = null
    private var lastPayTime: Long = 0
    /**
     * Code handed back by the pay-type dialog; when non-empty it is forwarded to the payment
     * screen together with avoid_close.
     */
    private var payCode: String? = null
    /**
     * Set when payment is paused to ask for a required remark, so that returning from the remark
     * screen resumes payment instead of only updating the text.
     */
    private var pendingRemark: Boolean = false

    /**
     * Each request carries its own tag built from the class name so it can be cancelled on its own
     * through RequestFactory.
     */
    private val orderInfoTag = this.javaClass.simpleName + "_get_order_info"
    private val welfareTag = this.javaClass.simpleName + "_get_welfare"
    private val cancelOrderTag = this.javaClass.simpleName + "_cancel_order"
    private val refundTag = this.javaClass.simpleName + "_refund_order"
    private val payTypeTag = this.javaClass.simpleName + "_get_pay_type"
    private val companyRuleTag = this.javaClass.simpleName + "_company_use_rule"
    private val promptTag = this.javaClass.simpleName + "_get_prompt"

    /**
     * Cleared when the user comes back from the coupon screen without a coupon, which stops
     * loadOrder from fetching coupons again and auto-selecting the first one on every poll.
     */
    private var welfareEnabled = true

    /**
     * Handler bound to the thread that creates the activity; message 15 is the polling tick, and
     * each loadOrder outcome posts the next one, so the loop runs until onDestroy removes it.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                15//每10s刷新订单状态
                -> loadOrder(false)
            }
        }
    }

    /**
     * The layout is set before initViews looks up views, and the first load shows the loading
     * dialog.
     */
    protected override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_bus_order_detail)
        initViews()
        showLoadingDialog()
        loadOrder(true)
    }

    /**
     * Pending ticks are removed and the in-flight order request cancelled so that no callback
     * posts a new tick after the activity is gone.
     */
    override fun onDestroy() {
        handler.removeMessages(15)
        RequestFactory.getInstance().cancelTag(orderInfoTag)
        super.onDestroy()
    }

    private fun initViews() {
        // The order number must be supplied by the caller; the two flags default to false.
        orderNo = intent.getStringExtra("order_no")
        fromApproval = intent.getBooleanExtra("isApproval", false)
        fromOrderList = intent.getBooleanExtra("isOrderList", false)
        setImmerseLayout(findViewById (R.id.toolbar_contain) as LinearLayout)
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))
        // The toolbar sends clicks back to this activity, where the left icon finishes the screen
        // and the right text opens the notice page.
        ToolbarHelper(this).setTitleWithRightText("", R.mipmap.icon_back_black_2, this, "", this)
        (findViewById (R.id.bus_order_detail_tbv_expense) as TextBorderView).setOnClickListener(this)
        (findViewById (R.id.bus_order_detail_rl_welfare) as RelativeLayout).setOnClickListener(this)
        (findViewById (R.id.bus_order_detail_rl_remark) as RelativeLayout).setOnClickListener(this)
        (findViewById (R.id.bus_order_detail_ll_amount) as LinearLayout).setOnClickListener(this)
        (findViewById (R.id.bus_order_detail_tv_delete) as TextView).setOnClickListener(this)
        (findViewById (R.id.bus_order_detail_tbv_submit) as TextBorderView).setOnClickListener(this)
        (findViewById (R.id.bus_order_detail_tbv_hotel) as TextBorderView).setOnClickListener(this)
        // Builds the tip text with the clickable support number once, when the views are first set
        // up.
        onSureClicked()
    }

    /**
     * 提示文字中的联系电话可点击拨打
     */
    private fun onSureClicked() {
        // The phone number comes from preferences and defaults to empty; setting
        // LinkMovementMethod is what lets the text view pass taps on to the span, and the
        // transparent highlight hides the tap colour.
        val phone = PreferenceUtil.getString(this, "contact_phone", "contact_phone", "")
        val s1 = "" + phone + ""
        (findViewById (R.id.bus_order_detail_tv_tip) as TextView).text = ClickableTextBuilder.SpanBuilder(s1)
                .addSpan(phone, ClickSpan(this@BusOrderDetailActivityKT,
                        ContextCompat.getColor(this@BusOrderDetailActivityKT, R.color.blue), object : SpanClickListener {
                    // Tapping the number opens the call dialog for that number.
                    override fun onSpanClick() {
                        DialogUtils.showCallDialog(this@BusOrderDetailActivityKT, "" + phone, phone, "")
                    }
                })).build()
        (findViewById (R.id.bus_order_detail_tv_tip) as TextView).movementMethod = LinkMovementMethod.getInstance()
        (findViewById (R.id.bus_order_detail_tv_tip) as TextView).highlightColor = ContextCompat.getColor(this, R.color.transparent)
    }

    /**
     * Used for both the first load and every polling tick; only the first load shows the loading
     * dialog, while onFinish hides it in both cases.
     */
    private fun loadOrder(isFirst: Boolean) {
        if (isFirst) {
            showLoadingDialog()
        }
        // The order is fetched by appending orderNo to the bus order URL, under orderInfoTag so
        // onDestroy can cancel it.
        RequestFactory.get<ResultResponse<BusOrder>>(ApiUrls.busOrderUrl + orderNo).tag(orderInfoTag).execute(object : DialogCallback<ResultResponse<BusOrder>>(this@BusOrderDetailActivityKT) {

            override fun onSuccess(response: HttpResponse<ResultResponse<BusOrder>>) {
                // A missing body or a missing service_order is treated as bad data: the user sees
                // a toast, the screen closes and no further tick is scheduled because of the early
                // return.
                order = response.body().data
                if (order != null) {
                    if (order?.service_order == null) {
                        ToastUtils.show(this@BusOrderDetailActivityKT, "订单数据有误")
                        this@BusOrderDetailActivityKT.finish()
                        return
                    }
                } else {
                    ToastUtils.show(this@BusOrderDetailActivityKT, "订单数据有误")
                    this@BusOrderDetailActivityKT.finish()
                    return
                }
                // Starts from the server amount; releaseVelocityTracker, run inside
                // onResetClicked, then adjusts it for coupons and state.
                payAmount = order?.amount!!
                // Coupons are fetched only while the order is pending and unpaid (pay_state empty
                // or pending), no coupon is chosen yet and the user has not turned coupons off.
                if (welfareEnabled && selectedWelfare == null && "pending" == order?.state && (StringUtils.isEmpty(order?.pay_state) || "pending" == order?.pay_state)) {
                    loadWelfare(false)
                }
                // Redraws every section from the freshly stored order.
                onResetClicked()
                // Schedules the next poll ten seconds after this one succeeds.
                handler.sendEmptyMessageDelayed(15, 10000)
            }

            override fun onError(response: HttpResponse<ResultResponse<BusOrder>>) {
                // A failed poll still schedules the next one, so a short network error does not
                // stop the refresh loop.
                handler.sendEmptyMessageDelayed(15, 10000)
            }

            // Runs after success or error and closes any loading dialog.
            override fun onFinish() {
                hideWaitDialog()
            }
        })
    }

    /**
     * Loads the coupons usable on this order; the isFirst flag shows the loading dialog only for a
     * fetch the user started by tapping.
     */
    private fun loadWelfare(isFirst: Boolean) {
        if (isFirst) {
            showLoadingDialog()
        }
        // Tagged with welfareTag so it can be told apart from the order request.
        RequestFactory.get<ResultResponse<List<WelfareBean>>>(ApiUrls.couponsAltUrl)
                .params("", orderNo)
                .tag(welfareTag)
                .execute(object : DialogCallback<ResultResponse<List<WelfareBean>>>(this@BusOrderDetailActivityKT) {
                    override fun onSuccess(response: HttpResponse<ResultResponse<List<WelfareBean>>>) {
                        // A fresh list replaces any earlier one, so the result is never doubled up
                        // across repeated fetches.
                        welfareList = ArrayList()
                        val data = response.body().data
                        if (data != null && data.size > 0) {
                            welfareList?.addAll(data)
                            // The first coupon returned is chosen automatically unless the user
                            // has turned coupons off; an empty result clears the choice.
                            if (welfareEnabled) {
                                selectedWelfare = if (welfareList != null) welfareList!![0] else null
                            }
                        } else {
                            selectedWelfare = null
                        }
                        // Refreshes the coupon label and the pay amount from the new list and
                        // selection.
                        releaseVelocityTracker()
                    }
                    // A failed fetch leaves welfareList as it was, null if it was never loaded.
                    override fun onError(response: HttpResponse<ResultResponse<List<WelfareBean>>>) {
                    }

                    override fun onFinish() {
                        hideWaitDialog()
                    }
                })
    }

    /**
     * Redraws the screen in a fixed order from order; releaseVelocityTracker comes after
     * updateOrderInfo because both write the coupon label and the later call wins.
     */
    private fun onResetClicked() {
        updateStateView()
        updateTripInfo()
        updatePassengers()
        updateOrderInfo()
        updateButtons()
        // Recomputes the coupon label and payAmount for the order just drawn.
        releaseVelocityTracker()
        // The hotel booking row is shown only when that service is available and the order has
        // left the pending state; it is never hidden again here.
        if (ServiceItem.containService(this, "") && "pending" != order?.state) {
            (findViewById (R.id.bus_order_detail_rl_hotel) as RelativeLayout).visibility = View.VISIBLE
        }
    }

    /**
     * Sets the coupon label and the bottom amount from the current order and coupon state, so it
     * is called after any change to either.
     */
    private fun releaseVelocityTracker() {
        if (selectedWelfare == null) {
            // While the order is pending and unpaid with nothing chosen, the label tells whether
            // coupons are unloaded, absent or available; for example three coupons give "3
            // 张可用福利券".
            if ("pending" == order?.state && (StringUtils.isEmpty(order?.pay_state) || "pending" == order?.pay_state)) {
                if (welfareList == null) {
                    (findViewById (R.id.bus_order_detail_tv_welfare) as TextView).text = ""
                } else {
                    if (welfareList?.size == 0) {
                        (findViewById (R.id.bus_order_detail_tv_welfare) as TextView).text = "无可用福利券"
                    } else {
                        (findViewById (R.id.bus_order_detail_tv_welfare) as TextView).text = "" + welfareList?.size + " 张可用福利券"
                    }
                }
                // With no coupon applied to an unpaid order, the full total_amount is charged.
                payAmount = order?.total_amount!!
            } else {
                // Once the order has left the pending state, the label shows the coupon the order
                // was paid with, if any.
                if (StringUtils.isNotEmpty(order?.coupon_name)) {//订单使用了福利券
                    (findViewById (R.id.bus_order_detail_tv_welfare) as TextView).text = order?.coupon_name
                } else {
                    (findViewById (R.id.bus_order_detail_tv_welfare) as TextView).text = ""
                }
                // For an order that is no longer pending, the server amount is shown as it stands.
                payAmount = order?.amount!!
            }
        } else {
            (findViewById (R.id.bus_order_detail_tv_welfare) as TextView).setText(selectedWelfare?.name)
            // When amount minus the coupon price is zero or less, for example amount 30 and price
            // 40 giving -10, the pay amount becomes 0.0.
            payAmount = if (order?.amount!! - selectedWelfare?.price!! <= 0) {
                0.0
            } else {
                order?.total_amount!! - selectedWelfare?.price!!
            }
        }
        (findViewById (R.id.bus_order_detail_tv_amount) as TextView).text = "" + StringUtils.formatPrice(payAmount)
    }

    /**
     * Chooses the labels and visibility of the cancel and submit buttons from the order state;
     * submitOrder and deleteOrder later pick their action by reading these labels.
     */
    private fun updateButtons() {
        if ("pending" == order?.state && (StringUtils.isEmpty(order?.pay_state) || "pending" == order?.pay_state)) {
            (findViewById (R.id.bus_order_detail_tv_delete) as TextView).visibility = View.VISIBLE
            (findViewById (R.id.bus_order_detail_tv_delete) as TextView).text = ""
        } else {
            // After payment the cancel button appears only when the server sets can_disable; a
            // null value throws here.
            if (order?.can_disable!!) {
                (findViewById (R.id.bus_order_detail_tv_delete) as TextView).visibility = View.VISIBLE
                (findViewById (R.id.bus_order_detail_tv_delete) as TextView).text = ""
            } else {
                (findViewById (R.id.bus_order_detail_tv_delete) as TextView).visibility = View.GONE
            }
        }
        // The submit button serves as the pay button for a pending unpaid order and as the refund
        // button for an issued order that can be refunded; in every other state it is hidden.
        if ("pending" == order?.state && (StringUtils.isEmpty(order?.pay_state) || "pending" == order?.pay_state)) {
            (findViewById (R.id.bus_order_detail_tbv_submit) as TextBorderView).visibility = View.VISIBLE
            (findViewById (R.id.bus_order_detail_tbv_submit) as TextBorderView).text = ""
        } else if ("issued" == order?.state) {
            // can_refund on the service order is asserted non-null here.
            if (order?.service_order?.can_refund!!) {
                (findViewById (R.id.bus_order_detail_tbv_submit) as TextBorderView).visibility = View.VISIBLE
                (findViewById (R.id.bus_order_detail_tbv_submit) as TextBorderView).text = ""
            } else {
                (findViewById (R.id.bus_order_detail_tbv_submit) as TextBorderView).visibility = View.GONE
            }
        } else {
            (findViewById (R.id.bus_order_detail_tbv_submit) as TextBorderView).visibility = View.GONE
        }
        // Applied last so that it overrides every state-based choice made above.
        if (fromApproval) {//审批中
            (findViewById (R.id.bus_order_detail_tv_delete) as TextView).visibility = View.GONE
            (findViewById (R.id.bus_order_detail_tbv_submit) as TextBorderView).visibility = View.GONE
        }
    }

    /**
     * Draws the coupon, remark, contact, creation time, number and pay-type rows; the coupon and
     * remark rows are editable only while the order is pending and unpaid.
     */
    private fun updateOrderInfo() {
        (findViewById (R.id.bus_order_detail_rl_welfare) as RelativeLayout).setOnClickListener(this)
        // An unpaid order always shows the coupon row, enabled, with its arrow icon.
        if ("pending" == order?.state && (StringUtils.isEmpty(order?.pay_state) || "pending" == order?.pay_state)) {
            (findViewById (R.id.bus_order_detail_rl_welfare) as RelativeLayout).visibility = View.VISIBLE
            (findViewById (R.id.bus_order_detail_rl_welfare) as RelativeLayout).isEnabled = true
            (findViewById (R.id.bus_order_detail_iv_welfare) as ImageView).visibility = View.VISIBLE
            // A remark can be added only while none exists; once memo is set the row is locked.
            if (StringUtils.isEmpty(order?.memo)) {
                (findViewById (R.id.bus_order_detail_rl_remark) as RelativeLayout).isEnabled = true
                (findViewById (R.id.bus_order_detail_iv_remark) as ImageView).visibility = View.VISIBLE
            } else {
                (findViewById (R.id.bus_order_detail_rl_remark) as RelativeLayout).isEnabled = false
                (findViewById (R.id.bus_order_detail_iv_remark) as ImageView).visibility = View.GONE
            }
        } else {
            (findViewById (R.id.bus_order_detail_rl_welfare) as RelativeLayout).isEnabled = false
            (findViewById (R.id.bus_order_detail_iv_welfare) as ImageView).visibility = View.GONE
            // After payment the coupon row appears only when the order used a coupon.
            if (StringUtils.isNotEmpty(order?.coupon_name)) {
                (findViewById (R.id.bus_order_detail_rl_welfare) as RelativeLayout).visibility = View.VISIBLE
                (findViewById (R.id.bus_order_detail_tv_welfare) as TextView).text = order?.coupon_name
            } else {
                (findViewById (R.id.bus_order_detail_rl_welfare) as RelativeLayout).visibility = View.GONE
                (findViewById (R.id.bus_order_detail_tv_welfare) as TextView).text = "未使用福利券"
            }
            (findViewById (R.id.bus_order_detail_rl_remark) as RelativeLayout).isEnabled = false
            (findViewById (R.id.bus_order_detail_iv_remark) as ImageView).visibility = View.GONE
        }
        (findViewById (R.id.bus_order_detail_tv_remark) as TextView).text = BaseBean.getRemark(order?.memo_category, order?.project_name, order?.memo)
        (findViewById (R.id.bus_order_detail_tv_contact) as TextView).text = order?.service_order?.contact_mobile
        (findViewById (R.id.bus_order_detail_tv_creat_time) as TextView).text = order?.created_at
        (findViewById (R.id.bus_order_detail_tv_order_no) as TextView).text = order?.no
        // The pay-type row is shown only when the server names a pay type, and a suffix is added
        // to it for each of the three invoice states.
        if (StringUtils.isNotEmpty(order?.pay_type_name)) {
            (findViewById (R.id.bus_order_detail_rl_pay_type) as RelativeLayout).visibility = View.VISIBLE
            (findViewById (R.id.bus_order_detail_tv_pay_type) as TextView).text = order?.pay_type_name
            // Invoice states can, applying and complete each add their own suffix; any other value
            // leaves the pay type name alone.
            if ("can" == order?.apply_invoice_state) {//可开票
                (findViewById (R.id.bus_order_detail_tv_pay_type) as TextView).text = (findViewById (R.id.bus_order_detail_tv_pay_type) as TextView).text.toString() + ""
            } else if ("applying" == order?.apply_invoice_state) {//申请中
                (findViewById (R.id.bus_order_detail_tv_pay_type) as TextView).text = (findViewById (R.id.bus_order_detail_tv_pay_type) as TextView).text.toString() + ""
            } else if ("complete" == order?.apply_invoice_state) {//已开票
                (findViewById (R.id.bus_order_detail_tv_pay_type) as TextView).text = (findViewById (R.id.bus_order_detail_tv_pay_type) as TextView).text.toString() + ""
            }
        }
    }

    /**
     * The passenger list needs tickets, contacts and contact_id_no on the service order; a null in
     * any of them throws.
     */
    private fun updatePassengers() {
        (findViewById (R.id.bus_order_detail_lv_passenger) as MyListView).adapter = BusPassengerAdapter(this,
                order?.service_order?.tickets!!, order?.service_order?.contacts!!, order?.service_order?.contact_id_no!!)
    }

    /**
     * Fills the departure time, the route, the refund note and the ticket number from
     * service_order.
     */
    private fun updateTripInfo() {
        if (StringUtils.isNotEmpty(order?.service_order?.departure_at)) {
            // departure_at is split on a space, with the first part parsed as a date and the
            // second shown as the time; a value without a space would make date[1] throw.
            val date = order?.service_order?.departure_at?.split(" ")!!
            val day = CalendarDate.parseDate(date[0])
            (findViewById (R.id.bus_order_detail_tv_date) as TextView).text = day.yyyy_MM_dd
            (findViewById (R.id.bus_order_detail_tv_time) as TextView).text = date[1]
        } else {
            (findViewById (R.id.bus_order_detail_tv_date) as TextView).text = ""
            (findViewById (R.id.bus_order_detail_tv_time) as TextView).text = ""
        }
        (findViewById (R.id.bus_order_detail_tv_from_city) as TextView).text = order?.service_order?.departure
        (findViewById (R.id.bus_order_detail_tv_from_station) as TextView).text = order?.service_order?.dpt_station
        (findViewById (R.id.bus_order_detail_tv_togo_city) as TextView).text = order?.service_order?.destination
        (findViewById (R.id.bus_order_detail_tv_togo_station) as TextView).text = order?.service_order?.arr_station
        // The refund note appears only for pending, issuing and issued orders.
        if ("pending" == order?.state || "issuing" == order?.state || "issued" == order?.state) {
            (findViewById (R.id.bus_order_detail_tv_refund_tip) as TextView).visibility = View.VISIBLE
            // The latest online refund time is shown only when the ticket is refundable and the
            // server gives a deadline; otherwise the note says online refund is not supported.
            if (order?.service_order?.can_refund!!) {
                if (StringUtils.isNotEmpty(order?.service_order?.refund_end_at)) {
                    (findViewById (R.id.bus_order_detail_tv_refund_tip) as TextView).text = "最晚在线退票时间：" + order?.service_order?.refund_end_at
                } else {
                    (findViewById (R.id.bus_order_detail_tv_refund_tip) as TextView).text = "该票不支持在线退票"
                }
            } else {
                (findViewById (R.id.bus_order_detail_tv_refund_tip) as TextView).text = "该票不支持在线退票"
            }
        } else {
            (findViewById (R.id.bus_order_detail_tv_refund_tip) as TextView).visibility = View.GONE
        }
        // The ticket number is read from the first ticket, so at least one ticket is expected; the
        // row is hidden until the number is filled in.
        if (StringUtils.isNotEmpty(order?.service_order?.tickets?.get(0)?.ticket_no)) {
            (findViewById (R.id.bus_order_detail_rl_ticket_no) as RelativeLayout).visibility = View.VISIBLE
            (findViewById (R.id.bus_order_detail_tv_ticket_no) as TextView).text = order?.service_order?.tickets?.get(0)?.ticket_no
        } else {
            (findViewById (R.id.bus_order_detail_rl_ticket_no) as RelativeLayout).visibility = View.GONE
        }
    }

    /**
     * Pending and issuing share the waiting icon, issued gets the complete icon, and any other
     * state gets the hint icon.
     */
    private fun updateStateView() {
        if ("pending" == order?.state) {
            (findViewById (R.id.bus_order_detail_iv_state_icon) as ImageView).setImageResource(R.mipmap.train_order_detail_icon_wait)
        } else if ("issuing" == order?.state) {//出票中
            (findViewById (R.id.bus_order_detail_iv_state_icon) as ImageView).setImageResource(R.mipmap.train_order_detail_icon_wait)
        } else if ("issued" == order?.state) {//已出票
            (findViewById (R.id.bus_order_detail_iv_state_icon) as ImageView).setImageResource(R.mipmap.train_order_detail_icon_complete)
        } else {
            (findViewById (R.id.bus_order_detail_iv_state_icon) as ImageView).setImageResource(R.mipmap.train_order_detail_icon_hint)
        }
        (findViewById (R.id.bus_order_detail_tv_state) as TextView).text = order?.state_name

        // The expense button opens reimbursement when the order can be reimbursed with a positive
        // invoice_amount; when it cannot, the button shows the reimburse_state text instead.
        if (order?.can_reimburse!! && StringUtils.isNotEmpty(order?.reimburse_state) && "" == order?.reimburse_state && order?.invoice_amount!! > 0) {
            (findViewById (R.id.bus_order_detail_tbv_expense) as TextBorderView).visibility = View.VISIBLE
            (findViewById (R.id.bus_order_detail_tbv_expense) as TextBorderView).text = ""
        } else if (!order?.can_reimburse!! && StringUtils.isNotEmpty(order?.reimburse_state) && "" != order?.reimburse_state) {
            (findViewById (R.id.bus_order_detail_tbv_expense) as TextBorderView).visibility = View.VISIBLE
            (findViewById (R.id.bus_order_detail_tbv_expense) as TextBorderView).text = order?.reimburse_state
        } else {
            (findViewById (R.id.bus_order_detail_tbv_expense) as TextBorderView).visibility = View.GONE
        }

        (findViewById (R.id.bus_order_detail_tv_state_tip) as TextView).text = ""
        // The tip is cleared on each redraw and filled only while tickets are being issued.
        if ("issuing" == order?.state) {
            (findViewById (R.id.bus_order_detail_tv_state_tip) as TextView).text = "订单完成后，次日起可申请报销或开票"
        }
    }

    /**
     * Routes every click registered in initViews and by the toolbar.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.bus_order_detail_ll_amount//显示价格
            -> {
                // Items are rebuilt on each tap so the breakdown follows the latest order and
                // coupon.
                buildPayItems()
                // The popup is created once and then handed the rebuilt items each time it is
                // shown.
                if (payPopWindow == null) {
                    payPopWindow = PriceDetailPopWindow(this, payItems)
                }
                payPopWindow?.show(payItems, findViewById (R.id.bus_order_detail_rl_bottom))
            }
            R.id.toolbar_iv_left -> finish()
            R.id.bus_order_detail_tv_delete -> deleteOrder()
            R.id.bus_order_detail_tbv_submit -> submitOrder()
            R.id.bus_order_detail_tbv_hotel -> {
                // Hotel booking goes through the prompt check only if the service is enabled;
                // otherwise a dialog is shown instead.
                if (ServiceItem.containService(this, "", true)) {
                    loadPrompt(ServiceItem(""))
                } else {
                    DialogUtils.showDialog(activityContext, "", "")
                }
            }
            R.id.bus_order_detail_tbv_expense -> openReimburse()
            R.id.bus_order_detail_rl_welfare -> {
                // In the seat_succeed state with coupons not yet loaded, the tap fetches them
                // instead of opening the chooser.
                if (order != null && "seat_succeed" == order?.state && welfareList == null) {//主动获取福利券
                    loadWelfare(true)
                } else {
                    // Opens the coupon chooser for this order, preselecting the current coupon;
                    // the result comes back under request code 200.
                    val intent = Intent(this, WelfareActivity::class.java)
                    intent.putExtra("isChoice", true)
                    intent.putExtra("order_id", order?.no)
                    if (selectedWelfare != null) {
                        intent.putExtra("welfare_id", selectedWelfare?.id)
                    }
                    startActivityForResult(intent, 200)
                }
            }
            // Opens the remark editor in type 3; the saved remark comes back under request code
            // 300.
            R.id.bus_order_detail_rl_remark -> {
                val remark = Intent(this, RemarkActivity::class.java)
                remark.putExtra("order_no", order?.no)
                remark.putExtra("title", "")
                remark.putExtra("type", 3)
                startActivityForResult(remark, 300)
            }
            // Opens the bus notice page in the in-app web view.
            R.id.toolbar_tv_right -> {
                val web = Intent(this, MyWebActivityKT::class.java)
                web.putExtra("hasTitle", true)
                web.putExtra("title", "")
                web.putExtra("url", "http://travel-portal.example/notices/bus")
                startActivity(web)
            }
        }
    }

    /**
     * 提交订单、退票
     */
    private fun submitOrder() {
        // Decides between paying and refunding by comparing the submit button's label with the
        // label updateButtons gave it for the pay case.
        if ("" == (findViewById (R.id.bus_order_detail_tbv_submit) as TextBorderView).text.toString()) {//提交订单
            // Pay types are loaded only once; a list that is null or empty produces a toast
            // instead of a dialog.
            if (payDialog == null) {
                RequestFactory.get<ResultResponse<*>>(ApiUrls.commonsPayTypesUrl(orderNo)).tag(payTypeTag).execute(object : DialogCallback<ResultResponse<*>>(this@BusOrderDetailActivityKT, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<*>>) {
                        val data = response.body().data as List<Nothing>?
                        if (data != null && data.isNotEmpty()) {
                            lastPayTime = System.currentTimeMillis()
                            payDialog = ChoicePayTypeDialog(this@BusOrderDetailActivityKT,
                                    this@BusOrderDetailActivityKT, payAmount, data)
                            val dialog : ChoicePayTypeDialog? = payDialog
                            if (dialog != null) {
                                dialog.show()
                            }
                        } else {
                            ToastUtils.show(this@BusOrderDetailActivityKT, "无可用支付方式，请联系客服")
                        }
                    }

                    override fun onError(response: HttpResponse<ResultResponse<*>>) {
                        ToastUtils.show(this@BusOrderDetailActivityKT, response.exception.message)
                    }
                })
            } else {
                // On later taps the cached dialog receives the current payAmount, since a coupon
                // change may have altered it.
                lastPayTime = System.currentTimeMillis()
                payDialog?.setAmount(payAmount)
                val dialog : ChoicePayTypeDialog? = payDialog
                if (dialog != null) {
                    dialog.show()
                }
            }
        } else {//退票
            // The reason dialog is built once; choosing a reason closes it and posts the refund.
            if (cancelDialog == null) {
                val list = ArrayList<String>()
                list.add("")
                list.add("无法准时到达车站")
                list.add("")
                list.add("")
                cancelDialog = CancelReasonDialog(this, list, false, object : CancelReasonDialog.OnCancelListener {
                    override fun onCancel(dialog: CancelReasonDialog, view: View, reason: String) {
                        dialog.dismiss()
                        // The refund goes to the order URL with /refund and the chosen reason; on
                        // success the caller gets RESULT_OK and the screen closes so it can
                        // reload.
                        RequestFactory.post<ResultResponse<*>>(ApiUrls.busOrderUrl + orderNo + "/refund").tag(refundTag).params("refund_reason", reason).execute(object : DialogCallback<ResultResponse<*>>(this@BusOrderDetailActivityKT, "") {
                            override fun onSuccess(response: HttpResponse<ResultResponse<*>>) {
                                ToastUtils.show(this@BusOrderDetailActivityKT, "")
                                this@BusOrderDetailActivityKT.setResult(Activity.RESULT_OK)
                                this@BusOrderDetailActivityKT.finish()
                            }

                            override fun onError(response: HttpResponse<ResultResponse<*>>) {
                                ToastUtils.show(this@BusOrderDetailActivityKT, response.exception.message)
                            }
                        })
                    }
                })
            }
            val dialog : CancelReasonDialog? = cancelDialog
            if (dialog != null) {
                dialog.show()
            }
        }
    }

    /**
     * 取消订单
     */
    private fun deleteOrder() {
        // Decides between the dialog path and a direct delete by comparing the cancel button's
        // label with the label updateButtons gave it for unpaid orders.
        if ("" == (findViewById (R.id.bus_order_detail_tv_delete) as TextView).text.toString()) {
            CancelOrderDialog(this, orderNo, object : CancelCallback {
                override fun onCancelled() {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }).show()
        } else {
            // Sends a DELETE for the order; on success the caller gets RESULT_OK, and on failure
            // the exception message is shown.
            RequestFactory.delete<ResultResponse<*>>(ApiUrls.busOrderUrl + orderNo).tag(cancelOrderTag).execute(object : DialogCallback<ResultResponse<*>>(this@BusOrderDetailActivityKT, "") {
                override fun onSuccess(response: HttpResponse<ResultResponse<*>>) {
                    ToastUtils.show(this@BusOrderDetailActivityKT, "订单取消成功")
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun onError(response: HttpResponse<ResultResponse<*>>) {
                    ToastUtils.show(this@BusOrderDetailActivityKT, response.exception.message)
                }
            })
        }
    }

    /**
     * 报销
     */
    private fun openReimburse() {
        // Packs the order number, route, departure time and formatted invoice amount for the
        // reimbursement screen; its result comes back under request code 100.
        val reimburse = Reimburse()
        reimburse.no = order?.no
        reimburse.type = ""
        reimburse.type_content = order?.service_order?.departure + "-" + order?.service_order?.destination
        reimburse.time = order?.service_order?.departure_at
        // invoice_amount is asserted non-null, which updateStateView's check for a positive amount
        // already relied on.
        reimburse.cost = "" + StringUtils.formatPrice(order?.invoice_amount!!)
        val intent = Intent(this@BusOrderDetailActivityKT, ReimBurseActivity::class.java)
        intent.putExtra("Reimburse", reimburse)
        startActivityForResult(intent, 100)
    }

    /**
     * 选择支付方式后的回调
     */
    override fun onPayTypeSelected(type: String, payCode1: String?) {
        // The pay code is kept so that a payment paused for a remark can be resumed with it from
        // onActivityResult.
        payCode = payCode1
        // Two pay types go straight to the payment screen with pay modes 1 and 2; any other type
        // first goes through the remark and approval checks.
        if ("" == type) {
            isLightColor(1)
        } else if ("" == type) {
            isLightColor(2)
        } else {
            // When the user's settings require a note and the order has none, payment stops until
            // a remark is written.
            if (PreferenceUtil.getBoolean(this, "EnterPrise_UserInfo", "WriteNote", false) && StringUtils.isEmpty(order?.memo)) {
                DialogUtils.showConfirmDialog(this, "", "", "", "", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }, DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    // Marks the pause so onActivityResult calls this method again once the remark
                    // returns under request code 300.
                    pendingRemark = true
                    val remark = Intent(this@BusOrderDetailActivityKT, RemarkActivity::class.java)
                    remark.putExtra("order_no", order?.no)
                    remark.putExtra("title", "")
                    remark.putExtra("type", 9)
                    startActivityForResult(remark, 300)
                })
            } else {
                // An order already linked to an approval skips the company rule check and pays in
                // mode 0.
                if (StringUtils.isNotEmpty(order?.approve_id)) {
                    isLightColor(0)
                } else {
                    checkCompanyRule()
                }
            }
        }
    }

    /**
     * 查询企业规则
     */
    private fun checkCompanyRule() {
        // Asks the server whether company rules allow this order to be booked.
        RequestFactory.get<ResultResponse<TrainCompanyRule>>(ApiUrls.busCanBookUrl(orderNo)).tag(companyRuleTag).execute(object : DialogCallback<ResultResponse<TrainCompanyRule>>(this, "") {
            override fun onSuccess(response: HttpResponse<ResultResponse<TrainCompanyRule>>) {
                val data = response.body().data
                // can_book lets payment go ahead in mode 0; a null result is treated as not
                // allowed.
                if (data != null && data.can_book) {//可提交
                    isLightColor(0)
                } else {
                    // When booking is not allowed, the confirm button opens the approval form with
                    // the order number, the type bus_order and the formatted total.
                    DialogUtils.showConfirmDialog(this@BusOrderDetailActivityKT, -1, "", "", "", "",
                            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }, DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        val approvalIntnet = Intent(this@BusOrderDetailActivityKT, ApprovalCreateNewActivity::class.java)
                        approvalIntnet.putExtra("orderNo", order?.no)
                        approvalIntnet.putExtra("orderType", "bus_order")
                        approvalIntnet.putExtra("orderPrice", StringUtils.formatPrice(order?.total_amount!!))
                        startActivity(approvalIntnet)
                    })
                }
            }

            override fun onError(response: HttpResponse<ResultResponse<TrainCompanyRule>>) {
                ToastUtils.show(this@BusOrderDetailActivityKT, response.exception.message)
            }
        })
    }

    /**
     * Starts the payment screen for this order in the given pay mode, under request code 100,
     * which onActivityResult treats as done.
     */
    fun isLightColor(id: Int) {
        val intent = Intent(this@BusOrderDetailActivityKT, ConfirmPassActivity::class.java)
        intent.putExtra("pay_order", order?.no)
        intent.putExtra("pay_type", 9)
        intent.putExtra("pay_mode", id)
        // The chosen coupon is sent by id only when one is selected.
        if (selectedWelfare != null) {
            intent.putExtra("coupon_id", selectedWelfare?.id)
        }
        // A pay code from the pay-type dialog is sent together with avoid_close.
        if (StringUtils.isNotEmpty(payCode)) {
            intent.putExtra("avoid_close", true)
            intent.putExtra("pay_code", payCode)
        }
        // Request code 100 is shared with reimbursement; either returning OK closes this screen
        // with OK.
        startActivityForResult(intent, 100)
    }

    /**
     * Reused list of rows for the price popup, cleared and refilled by buildPayItems.
     */
    private val payItems = ArrayList<PopWindowPay>()

    /**
     * Builds the rows for the price popup; refunded orders show three refund figures, and all
     * other orders show per-ticket charges followed by the coupon.
     */
    private fun buildPayItems() {
        payItems.clear()
        // A refunded order lists the actual ticket refund, the insurance refund and the total
        // refund, each asserted non-null.
        if ("refunded" == order?.state) {
            var pay = PopWindowPay("", "" + StringUtils.formatPrice(order?.service_order?.actual_refund_ticket_amount!!))
            payItems.add(pay)
            pay = PopWindowPay("", "" + StringUtils.formatPrice(order?.service_order?.refund_insurance_amount!!))
            payItems.add(pay)
            pay = PopWindowPay("", "" + StringUtils.formatPrice(order?.service_order?.refund_total_amount!!))
            payItems.add(pay)
        } else {
            var pay: PopWindowPay
            var pay1: PopWindowPay?= null
            var pay2: PopWindowPay?= null
            // Price and service fee come from the first ticket, and the ticket count is shown as
            // the quantity.
            pay = PopWindowPay("", "" + StringUtils.formatPrice(order?.service_order?.tickets!![0].price), "" + order?.service_order?.tickets!!.size)
            payItems.add(pay)
            pay = PopWindowPay("", "" + StringUtils.formatPrice(order?.service_order?.tickets!![0].service_price), "" + order?.service_order?.tickets!!.size)
            payItems.add(pay)
            var redeem: BusRevenue? = null
            var decline: BusRevenue? = null
            val revenues = order?.service_order?.tickets!![0].revenues
            // Revenue entries of type BusSpeed go to redeem and every other type to decline, with
            // the later entry of each kind winning; for example BusSpeed A, X, Y gives redeem A
            // and decline Y.
            for (i in 0 until revenues.size) {
                if ("BusSpeed" == order?.service_order?.tickets!![0].revenues[i].type) {
                    redeem = order?.service_order?.tickets!![0].revenues[i]
                } else {
                    decline = order?.service_order?.tickets!![0].revenues[i]
                }
            }
            // Each revenue row is added only when a matching entry was found.
            if (redeem != null) {
                pay1 = PopWindowPay(redeem.product_name, "" + StringUtils.formatPrice(redeem.product_price), "" + order?.service_order?.tickets!!.size)
                payItems.add(pay1)
            }
            if (decline != null) {
                pay2 = PopWindowPay(decline.product_name, "" + StringUtils.formatPrice(decline.product_price), "" + order?.service_order?.tickets!!.size)
                payItems.add(pay2)
            }
            // A pending order shows the coupon the user has chosen; otherwise the coupon already
            // recorded on the order is shown, if any.
            if ("pending" == order?.state && selectedWelfare != null) {
                pay = PopWindowPay(selectedWelfare?.name, "" + StringUtils.formatPrice(selectedWelfare?.price!!))
                payItems.add(pay)
            } else if (StringUtils.isNotEmpty(order?.coupon_name)) {
                payItems.add(PopWindowPay(order?.coupon_name, "" + StringUtils.formatPrice(order?.coupon_amount!!)))
            }
        }
    }

    /**
     * Receives the results of the payment and reimbursement screens (100), the coupon chooser
     * (200) and the remark editor (300); any other code or a cancelled result is ignored.
     */
    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A finished payment or reimbursement closes this screen and reports OK to its caller.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        } else if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            // A returned coupon turns coupons back on, while returning with none turns them off so
            // later polls do not pick one again.
            val wel = data?.extras?.get("WelfareBean") as WelfareBean?
            if (wel != null) {
                welfareEnabled = true
                if (welfareList != null) {
                    // The selection is taken from welfareList by matching id; if nothing matches
                    // or the list is null, the earlier selection is kept.
                    for (temp in welfareList!!) {
                        if (temp.id == wel.id) {
                            selectedWelfare = temp
                        }
                    }
                }
            } else {
                // Clearing both makes releaseVelocityTracker charge the full total and stops
                // automatic selection.
                welfareEnabled = false
                selectedWelfare = null
            }
            // Updates the coupon label and pay amount for the new choice.
            releaseVelocityTracker()
        } else if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
            // The remark screen returns its use, an optional project and the memo text, which are
            // written into the local order.
            val remarkUse = data?.getStringExtra("remark_use")
            var remarkAttri: ProjectCenter? = null
            val attri = data?.extras?.get("remark_attri")
            if (attri != null) {
                remarkAttri = attri as ProjectCenter
            }
            val remarkMemo = data?.getStringExtra("remark_memo")
            // The memo is overwritten even when the extra is absent; the project is changed only
            // when one was returned.
            order?.memo = remarkMemo
            order?.memo_category = remarkUse
            if (remarkAttri != null) {
                order?.project_id = remarkAttri.id
                order?.project_name = remarkAttri.name
            }
            (findViewById (R.id.bus_order_detail_tv_remark) as TextView).text = BaseBean.getRemark(order?.memo_category, order?.project_name, order?.memo)
            // Resumes the payment paused in onPayTypeSelected, with the stored pay code, after the
            // required remark is saved.
            if (pendingRemark) {
                pendingRemark = false
                onPayTypeSelected("", payCode)
            }
        }
    }

    /**
     * 查询提示信息
     */
    private fun loadPrompt(serviceItem: ServiceItem) {
        // Fetches the prompt for the hotel module; without a titled prompt the hotel booking
        // screen opens directly.
        RequestFactory.get<ResultResponse<Prompt>>(ApiUrls.promptInformationUrl).tag(promptTag).params("module_type", ServiceItem.getPromptType(serviceItem)).execute(object : DialogCallback<ResultResponse<Prompt>>(activityContext, "") {
            override fun onSuccess(response: HttpResponse<ResultResponse<Prompt>>) {
                val prompt = response.body().data
                if (prompt != null && StringUtils.isNotEmpty(prompt.title)) {
                    // With frequency only, the dialog's button opens the hotel booking screen; the
                    // other branch shows the prompt without moving on.
                    if ("only" == prompt.frequency) {//仅第一次提醒
                        DialogUtils.showDialog(activityContext, prompt.title, prompt.content, "", false, false, object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                dialog.dismiss()
                                startActivity(Intent(activityContext, HotelBookActivity::class.java))
                            }
                        })
                    } else {//总是提醒
                        DialogUtils.showDialog(activityContext, prompt.title, prompt.content,
                                "")
                    }
                } else {
                    // No prompt, or a prompt without a title, goes straight to hotel booking.
                    startActivity(Intent(activityContext, HotelBookActivity::class.java))
                }
            }

            override fun onError(response: HttpResponse<ResultResponse<Prompt>>) {
                // A failed prompt request shows the error message and does not open hotel booking.
                DialogUtils.showDialog(activityContext, response.exception.message, "")
            }
        })
    }
}
