/*
 * Shows one car-hailing order's details and handles paying for it, using the order number passed
 * in the intent. onSureClicked fetches the order. On success, releaseVelocityTracker fills the
 * state, trip, driver and passenger sections, and onResetClicked works out the payable amount,
 * sometimes after fetchWelfare has loaded coupons and picked one. Paying opens ConfirmPassActivity
 * with request 400, either directly or through ChoicePayTypeDialog. When that returns, payHandler
 * message 0 starts pollPayStatus, which reloads the order until it is paid or 180 seconds have
 * passed. The binding code and the payment code share order, welfareList, selectedWelfare,
 * welfareEnabled and payAmount.
 */
package com.elrevex.enterprisehouse100.car.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.view.View

import com.growingio.android.sdk.agent.VdsAgent
import com.nostra13.universalimageloader.core.ImageLoader
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.activity.MyWebActivityKT
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.bean.Location.Location
import com.elrevex.enterprisehouse100.car.bean.CarDiDiCenter
import com.elrevex.enterprisehouse100.car.bean.order.CarOrder
import com.elrevex.enterprisehouse100.car.bean.order.ServiceOrder
import com.elrevex.enterprisehouse100.dialog.ServerContactDialog
import com.elrevex.enterprisehouse100.http.BaseBean
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.unified.pay.ChoicePayTypeDialog
import com.elrevex.enterprisehouse100.unified.pay.ConfirmPassActivity
import com.elrevex.enterprisehouse100.unified.pay.PayResultListener
import com.elrevex.enterprisehouse100.unified.reimburse.ReimBurseActivity
import com.elrevex.enterprisehouse100.unified.reimburse.Reimburse
import com.elrevex.enterprisehouse100.unified.welfare.WelfareActivity
import com.elrevex.enterprisehouse100.unified.welfare.WelfareBean
import com.elrevex.enterprisehouse100.util.DateUtils
import com.elrevex.enterprisehouse100.util.DeviceUtils
import com.elrevex.enterprisehouse100.util.ImageOptions
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.util.span.ClickableTextBuilder
import com.elrevex.enterprisehouse100.view.ToolbarHelper

import kotlinx.android.synthetic.main.activity_car_order_detail.*

class CarOrderDetailActivityKT : BaseActivity(), PayResultListener {
    // Read from the "order_no" extra and used in every request URL and in the payment intent.
    private var orderNo: String? = null
    // When true, a loaded order can open CarFinishActivity. pollPayStatus clears it after opening
    // that screen for a paid order, so later reloads do not open it again.
    private var fromProcess: Boolean = false
    // Stays null until the first successful fetch. While it is null, onClick handles only the back
    // button.
    private var order: CarOrder? = null
    // Null means coupons were never fetched, and empty means they were fetched and none apply.
    // Both onResetClicked and the welfare row click treat these two cases differently.
    private var welfareList: MutableList<WelfareBean>? = null
    // Its price is subtracted from payAmount, and its id is sent as coupon_id to
    // ConfirmPassActivity and as welfare_id to the picker.
    private var selectedWelfare: WelfareBean? = null
    private var payTypeDialog: ChoicePayTypeDialog? = null
    // Recomputed from the order and selectedWelfare on every onResetClicked call, then handed to
    // the pay dialog.
    private var payAmount = 0.0
    private var isApproval: Boolean = false
    // Together with DateUtils.remainingSeconds(..., 3000L), limits pay taps to one per 3 seconds.
    // A result of -1 is treated as the window having passed.
    private var lastPayClickTime: Long = 0
    // Both stay 0.0 until onLocationResult receives request type 0. openDidiCenter is only called
    // again from there once both are positive.
    private var latitude = 0.0
    private var longitude = 0.0
    // Zero means polling has not started. The first poll sets it, and after that every order
    // fetch's onFinish schedules another poll.
    private var payStartTime: Long = 0
    // Time of the last poll-triggered fetch, used to space fetches at least 5000 ms apart.
    private var lastPollTime: Long = 0
    // One tag per request kind, each prefixed with the class's simple name.
    private val orderInfoTag = javaClass.simpleName + "_get_order_info"
    private val welfareTag = javaClass.simpleName + "_get_welfare"
    private val appraiseTag = javaClass.simpleName + "_appraise"
    private val complainTag = javaClass.simpleName + "_complain"
    private val didiCenterTag = javaClass.simpleName + "_didi_center"
    // Set to false when the user leaves the coupon picker without choosing one. This stops both
    // the automatic coupon fetch and the automatic choice.
    private var welfareEnabled: Boolean = true
    // Message 0 runs pollPayStatus on the thread that created the activity. onDestroy removes any
    // pending message 0.
    private var payHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0  //轮询
                -> pollPayStatus()
                else -> {
                }
            }
        }
    }

    // The order fetch starts straight after the views are wired. That is why every click handler
    // must tolerate a null order.
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_car_order_detail)
        initViews()
        onSureClicked()
    }

    private fun initViews() {
        // The isApproval and from_process extras default to false when missing.
        orderNo = intent.getStringExtra("order_no")
        isApproval = intent.getBooleanExtra("isApproval", false)
        fromProcess = intent.getBooleanExtra("from_process", false)
        setImmerseLayout(toolbar_contain)
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))
        // The toolbar's back and contact icons report to this activity's onClick as
        // toolbar_iv_left and toolbar_iv_right.
        ToolbarHelper(this)
                .setTitleWithRightIcon(
                        "",
                        R.mipmap.icon_back_black_2, this,
                        R.mipmap.icon_contact_black, this
                )
        car_order_detail_tbv_expense.setOnClickListener(this)
        car_order_detail_tv_complain.setOnClickListener(this)
        car_order_detail_tv_appraise.setOnClickListener(this)
        car_order_detail_tv_safe.setOnClickListener(this)
        car_order_detail_iv_drive_phone.setOnClickListener(this)
        car_order_detail_rl_welfare.setOnClickListener(this)
        car_order_detail_tv_option.setOnClickListener(this)
    }

    // GETs the order detail while showing a progress dialog. pollPayStatus also calls it to
    // refresh pay_state.
    private fun onSureClicked() {
        RequestFactory.get<ResultResponse<CarOrder>>(ApiUrls.taxiDetailUrl(false, orderNo))
                .tag(orderInfoTag)
                .execute(object : DialogCallback<ResultResponse<CarOrder>>(this@CarOrderDetailActivityKT, "获取订单数据中...") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<CarOrder>>) {
                        order = response.body().data
                        // An empty result shows a toast and closes the screen.
                        if (order == null) {
                            ToastUtils.show(this@CarOrderDetailActivityKT, "")
                            finish()
                        } else {
                            // After binding, coupons are fetched automatically only for non-taxi
                            // pending_pay orders, and only while no coupon is selected and
                            // welfareEnabled is still true.
                            releaseVelocityTracker()
                            if ("taxi" != order?.service_order?.source) {
                                if ("pending_pay" == order?.state
                                        && welfareEnabled && selectedWelfare == null) {
                                    fetchWelfare(false)
                                }
                            }
                        }
                    }

                    override fun onError(response: HttpResponse<ResultResponse<CarOrder>>) {
                        ToastUtils.show(this@CarOrderDetailActivityKT, response.exception.message)
                    }

                    // Runs after success and after error alike. Once payStartTime is set, even a
                    // failed fetch leads to the next pollPayStatus check.
                    override fun onFinish() {
                        if (payStartTime != 0L) {
                            payHandler.sendEmptyMessage(0)
                        }
                    }
                })
    }

    // isLoading is true when a tap triggers the fetch and adds a loading dialog. It is false for
    // the automatic fetch after the order loads.
    private fun fetchWelfare(isLoading: Boolean) {
        if (isLoading) {
            showLoadingDialog()
        }
        RequestFactory.get<ResultResponse<MutableList<WelfareBean>>>(ApiUrls.couponsAltUrl)
                .params("", orderNo)
                .tag(welfareTag)
                .execute(object : DialogCallback<ResultResponse<MutableList<WelfareBean>>>(this@CarOrderDetailActivityKT) {
                    override fun onSuccess(t: HttpResponse<ResultResponse<MutableList<WelfareBean>>>) {
                        // The list is replaced on every success, so after any successful fetch
                        // welfareList is non-null even when there are no coupons.
                        welfareList = ArrayList()
                        t.body().data?.takeIf { it.isNotEmpty() }
                                ?.let {
                                    welfareList?.addAll(it)
                                    if (welfareEnabled) {
                                        // The selection becomes whatever WelfareBean.getFavorable
                                        // returns for the order's total_amount and the fetched
                                        // list. A null total_amount throws.
                                        selectedWelfare = WelfareBean.getFavorable(order?.total_amount
                                                ?: throw NullPointerException(), "", welfareList)
                                    }
                                } ?: run {
                            // Null or empty data clears the selection.
                            selectedWelfare = null
                        }
                        onResetClicked()
                    }

                    override fun onError(response: HttpResponse<ResultResponse<MutableList<WelfareBean>>>) {
                    }

                    // Closes the loading dialog that was opened when isLoading was true.
                    override fun onFinish() {
                        hideWaitDialog()
                    }
                })
    }

    // Sets payAmount and the coupon and amount texts. For example, a total_amount of 30.0 with an
    // 8.0 coupon gives 22.0, while a 40.0 coupon clamps the result to 0.0.
    private fun onResetClicked() {
        // An unpaid order (pending_pay, with pay_state empty or "pending") starts from
        // total_amount. Any other order starts from amount. A null value in either field throws.
        if ("pending_pay" == order?.state && (StringUtils.isEmpty(order?.pay_state)
                        || "pending" == order?.pay_state)) {
            payAmount = order?.total_amount ?: throw NullPointerException()
        } else {
            payAmount = order?.amount ?: throw NullPointerException()
        }
        if (selectedWelfare == null) {
            if ("pending_pay" == order?.state && (StringUtils.isEmpty(order?.pay_state)
                            || "pending" == order?.pay_state)) {
                // The welfare label has three cases: not fetched, fetched with none, or the count
                // of available coupons.
                if (welfareList == null) {
                    car_order_detail_tv_welfare.text = ""
                } else if (welfareList != null && welfareList?.size == 0) {
                    car_order_detail_tv_welfare.text = "无可用福利券"
                } else {
                    car_order_detail_tv_welfare.text = "${welfareList?.size}" + " 张可用福利券"
                }
                car_order_detail_tv_coupon.visibility = View.GONE
                car_order_detail_tv_amount.text = StringUtils.formatPrice(payAmount)
            } else {
                // An order that is no longer unpaid hides the coupon row and shows only the coupon
                // already stored on the order, if it has a name.
                car_order_detail_rl_welfare.visibility = View.GONE
                if (StringUtils.isNotEmpty(order?.coupon_name)) {
                    car_order_detail_tv_coupon.visibility = View.VISIBLE
                    car_order_detail_tv_coupon.text = StringUtils.formatPrice(order?.coupon_amount
                            ?: throw NullPointerException()) + ""
                } else {
                    car_order_detail_tv_coupon.visibility = View.GONE
                }
            }
        } else {
            // A selected coupon shows its price and name, and its price is taken off payAmount.
            car_order_detail_rl_welfare.visibility = View.VISIBLE
            car_order_detail_tv_coupon.visibility = View.VISIBLE
            car_order_detail_tv_coupon.text = StringUtils.formatPrice(
                    selectedWelfare?.price ?: throw NullPointerException()) + ""
            car_order_detail_tv_welfare.text = selectedWelfare?.name
            // Clamps the result at zero so the coupon can never make the payable amount negative.
            if (payAmount - (selectedWelfare?.price ?: throw NullPointerException()) <= 0) {
                payAmount = 0.0
            } else {
                payAmount -= selectedWelfare?.price ?: throw NullPointerException()
            }
        }
        // Overwrites the amount text that bindTripInfo wrote from order.amount, because
        // releaseVelocityTracker calls this method after bindTripInfo.
        car_order_detail_tv_amount.text = StringUtils.formatPrice(payAmount)
    }

    // Fills every section in this order. onResetClicked must come after bindTripInfo so that the
    // amount after the coupon is the one displayed.
    private fun releaseVelocityTracker() {
        bindStateButtons()
        bindTripInfo()
        bindDriverInfo()
        bindPassengerInfo()
        onResetClicked()
        // Opens CarFinishActivity only when the order came from the ordering process. The flag
        // passed is day_first && show_dialog, and either one being null throws.
        if (fromProcess && ("" == order?.pay_type_name || "taxi" == order?.service_order?.source)) {
            CarFinishActivity.start(this@CarOrderDetailActivityKT,
                    orderNo, (order?.service_order?.day_first ?: throw NullPointerException())
                    && (order?.show_dialog ?: throw NullPointerException()))
        }
    }

    // Fills the passenger, remark, car type, pay type, insurance, creation time and order number
    // fields.
    private fun bindPassengerInfo() {
        car_order_detail_tv_passenger.text = order?.service_order?.passenger_name + " " + order?.service_order?.passenger_phone
        car_order_detail_tv_remark.text = BaseBean.getRemark(order?.memo_category, order?.project_name, order?.memo)
        // Taxi orders show only the source name. "dida" orders do the same. Other sources show the
        // car type from level plus the source name, and a null level throws.
        if ("taxi" == order?.service_order?.source) {
            car_order_detail_tv_car_type.text = ServiceOrder.getSourceName(order?.service_order?.source)
            car_order_detail_tv_pay_type.text = ""
        } else {
            if ("dida" == order?.service_order?.source) {
                car_order_detail_tv_car_type.text = ServiceOrder.getSourceName(order?.service_order?.source)
            } else {
                car_order_detail_tv_car_type.text = ServiceOrder.getCarType(
                        order?.service_order?.level ?: throw NullPointerException()) + " " + ServiceOrder.getSourceName(order?.service_order?.source)
            }
            if (StringUtils.isNotEmpty(order?.pay_type_name)) {
                if ("Company" != order?.pay_type && "" != order?.pay_type_name
                        && "pending_pay" == order?.state) {
                    car_order_detail_tv_pay_type.text = ""
                } else {
                    car_order_detail_tv_pay_type.text = order?.pay_type_name
                }
            } else {
                car_order_detail_tv_pay_type.text = ""
            }
        }

        if ("taxi" != order?.service_order?.source) {
            if ("can" == order?.apply_invoice_state
                    || "applying" == order?.apply_invoice_state
                    || "complete" == order?.apply_invoice_state) {
                car_order_detail_tv_pay_type.text = car_order_detail_tv_pay_type.text.toString() + ""
            }
        }

        // A null insured field throws, so the server must always send it.
        if (order?.service_order?.insured ?: throw NullPointerException()) {
            car_order_detail_tv_insurance.text = order?.service_order?.insured_name
        } else {
            car_order_detail_tv_insurance.text = ""
        }
        car_order_detail_tv_creat.text = order?.created_at
        car_order_detail_tv_no.text = order?.no
    }

    // The driver card is hidden for timeout or cancel orders and whenever no driver name is
    // present.
    private fun bindDriverInfo() {
        if ("timeout" == order?.state || "cancel" == order?.state
                || StringUtils.isEmpty(order?.service_order?.driver_name)) {
            car_order_detail_rl_car_info.visibility = View.GONE
        } else {
            car_order_detail_rl_car_info.visibility = View.VISIBLE
            // The avatar is loaded only when a URL is present. Otherwise the image view keeps what
            // it already shows.
            if (StringUtils.isNotEmpty(order?.service_order?.driver_avatar)) {
                ImageLoader.getInstance()
                        .displayImage(order?.service_order?.driver_avatar,
                                car_order_detail_iv_drive_head, ImageOptions.create(R.mipmap.car_order_detail_drive_head, R.mipmap.car_order_detail_drive_head))
            }
            car_order_detail_tv_drive_name.text = order?.service_order?.driver_name
            car_order_detail_tbv_driver_card.text = order?.service_order?.driver_card
            // The car colour is put in front of the car type only when one is present.
            if (StringUtils.isNotEmpty(order?.service_order?.driver_car_color)) {
                car_order_detail_tv_drive_type.text = "${order?.service_order?.driver_car_color} ${order?.service_order?.driver_car_type}"
            } else {
                car_order_detail_tv_drive_type.text = order?.service_order?.driver_car_type
            }
        }
    }

    private fun bindTripInfo() {
        car_order_detail_tv_from.text = order?.service_order?.from
        car_order_detail_tv_to.text = order?.service_order?.to

        if ("timeout" != order?.state && "cancel" != order?.state
                || !StringUtils.isEmpty(order?.service_order?.driver_name)) {
            car_order_detail_ll_center.visibility = View.VISIBLE
            // order_and_strive_time_diff is treated as seconds. It is multiplied by 1000 for
            // getMinutesFromMillis (95 becomes 95000 ms) and passed unchanged to getSecondsPart
            // and getRandom. A null value throws.
            var minutesFromMillis = DateUtils.getMinutesFromMillis(((order?.service_order?.order_and_strive_time_diff
                    ?: throw NullPointerException()) * 1000).toLong(), false)
            var minutesPart = DateUtils.getSecondsPart(order?.service_order?.order_and_strive_time_diff
                    ?: throw NullPointerException(), false)
            var random = ServiceOrder.getRandom(order?.service_order?.order_and_strive_time_diff
                    ?: throw NullPointerException())
            // Builds one styled text. Numbers are red at size 64, the text around them is black at
            // size 36, and the random part is red at 36.
            var sb = ClickableTextBuilder.SpanBuilder()
            sb.append(ClickableTextBuilder.SpanBuilder("").setColor(0, "".length, ContextCompat.getColor(this@CarOrderDetailActivityKT, R.color.text_main_black))
                    .setSize(0, "".length, 36)
                    .build())
            // The minutes segment is left out entirely when the minute count is not positive.
            if (minutesFromMillis > 0) {
                sb.append(ClickableTextBuilder.SpanBuilder("$minutesFromMillis" + "")
                        .setColor(0, minutesFromMillis.toString().length, ContextCompat.getColor(this@CarOrderDetailActivityKT, R.color.text_red))
                        .setColor(minutesFromMillis.toString().length, (minutesFromMillis.toString() + "").length, ContextCompat.getColor(this@CarOrderDetailActivityKT, R.color.text_main_black))
                        .setSize(0, minutesFromMillis.toString().length, 64)
                        .setSize(minutesFromMillis.toString().length, (minutesFromMillis.toString() + "").length, 36).build())
            }
            sb.append(ClickableTextBuilder.SpanBuilder("$minutesPart" + "")
                    .setColor(0, minutesPart.toString().length, ContextCompat.getColor(this@CarOrderDetailActivityKT, R.color.text_red))
                    .setColor(minutesPart.toString().length, (minutesPart.toString() + "").length, ContextCompat.getColor(this@CarOrderDetailActivityKT, R.color.text_main_black))
                    .setSize(0, minutesPart.toString().length, 64)
                    .setSize(minutesPart.toString().length, (minutesPart.toString() + "").length, 36).build())
            sb.append(ClickableTextBuilder.SpanBuilder("$random" + "")
                    .setColor(0, random.length, ContextCompat.getColor(this@CarOrderDetailActivityKT, R.color.text_red))
                    .setColor(random.length, (random.toString() + "").length, ContextCompat.getColor(this@CarOrderDetailActivityKT, R.color.text_main_black))
                    .setSize(0, (random.toString() + "").length, 36)
                    .build())
            car_order_detail_tv_count.text = sb.build()
            // Shows order.amount here; onResetClicked later overwrites this text.
            car_order_detail_tv_amount.text = StringUtils.formatPrice(order?.amount
                    ?: throw NullPointerException())
            // The operation row (complain and appraise) is hidden for cancel, timeout and binvalid
            // states.
            if ("cancel" == order?.state || "timeout" == order?.state || "binvalid" == order?.state) {
                car_order_detail_ll_oprate.visibility = View.GONE
            } else {
                car_order_detail_ll_oprate.visibility = View.VISIBLE
            }
            if ("" != order?.service_order?.complaint_state) {
                car_order_detail_tv_complain.text = ""
            }
            if (StringUtils.isNotEmpty(order?.service_order?.common_level)) {
                car_order_detail_tv_appraise.text = ""
            }
        } else {
            car_order_detail_ll_center.visibility = View.GONE
        }
    }

    // Sets the state icon and name, the expense button and the pay button.
    private fun bindStateButtons() {
        if ("completed" == order?.state) {
            car_order_detail_iv_state_icon.setImageResource(R.mipmap.train_order_detail_icon_complete)
        } else if ("pending_pay" == order?.state) {
            car_order_detail_iv_state_icon.setImageResource(R.mipmap.train_order_detail_icon_wait)
        } else {
            car_order_detail_iv_state_icon.setImageResource(R.mipmap.train_order_detail_icon_hint)
        }
        car_order_detail_tv_state.text = order?.state_name
        // For non-taxi orders, the expense button depends on can_reimburse, reimburse_state and a
        // positive invoice_amount. When reimbursement is not allowed but a state exists, the state
        // text is shown. Null can_reimburse or invoice_amount throws.
        if ("taxi" != order?.service_order?.source) {
            if ((order?.can_reimburse ?: throw NullPointerException()) && StringUtils.isNotEmpty(order?.reimburse_state)
                    && "" == order?.reimburse_state && (order?.invoice_amount
                            ?: throw NullPointerException()) > 0) {
                car_order_detail_tbv_expense.visibility = View.VISIBLE
                car_order_detail_tbv_expense.text = ""
            } else if (!(order?.can_reimburse ?: throw NullPointerException())
                    && StringUtils.isNotEmpty(order?.reimburse_state) && "" != order?.reimburse_state) {
                car_order_detail_tbv_expense.visibility = View.VISIBLE
                car_order_detail_tbv_expense.text = order?.reimburse_state
            } else {
                car_order_detail_tbv_expense.visibility = View.GONE
            }
        } else {
            car_order_detail_tbv_expense.visibility = View.GONE
        }
        // The pay button uses the same unpaid test as onResetClicked, so the button and the
        // pre-coupon total appear together.
        if ("pending_pay" == order?.state && (StringUtils.isEmpty(order?.pay_state)
                        || "pending" == order?.pay_state)) {
            car_order_detail_tv_option.visibility = View.VISIBLE
            car_order_detail_tv_option.text = ""
        } else {
            car_order_detail_tv_option.visibility = View.GONE
        }
    }

    // VdsAgent.onClick records each click first. Until the order has loaded, only the back button
    // takes any action.
    override fun onClick(v: View) {
        VdsAgent.onClick(this, v)
        if (v.id == R.id.toolbar_iv_left || null != order)
            when (v.id) {
                R.id.car_order_detail_iv_drive_phone //拨打司机电话
                -> DeviceUtils.callPhoneWithRequestCode(this@CarOrderDetailActivityKT, order?.service_order?.driver_phone, 500)
                R.id.car_order_detail_rl_welfare //选择福利券
                -> {
                    // The first tap on a pending_pay order whose coupons were never fetched runs
                    // the fetch with a loading dialog instead of opening the picker.
                    if ("pending_pay" == order?.state && welfareList == null) {
                        fetchWelfare(true)
                        return
                    }
                    // Opens the coupon picker with request 200. The current selection's id is
                    // passed so the picker can show it.
                    val intent = Intent(this@CarOrderDetailActivityKT, WelfareActivity::class.java)
                    intent.putExtra("isChoice", true)
                    intent.putExtra("order_id", order?.no)
                    if (null != selectedWelfare) {
                        intent.putExtra("welfare_id", selectedWelfare?.id)
                    }
                    startActivityForResult(intent, 200)
                }
                R.id.car_order_detail_tbv_expense //智能报销
                -> {
                    // Builds a Reimburse from the order and opens ReimBurseActivity with request
                    // 300. A null invoice_amount throws.
                    val reimburse = Reimburse()
                    reimburse.no = order?.no
                    reimburse.type = ""
                    reimburse.type_content = "${order?.service_order?.from}-${order?.service_order?.to}"
                    reimburse.time = order?.service_order?.begin_charge_time
                    reimburse.cost = "" + StringUtils.formatPrice(order?.invoice_amount
                            ?: throw NullPointerException())
                    val intent = Intent(this@CarOrderDetailActivityKT, ReimBurseActivity::class.java)
                    intent.putExtra("Reimburse", reimburse)
                    startActivityForResult(intent, 300)
                }
                R.id.car_order_detail_tv_appraise //评价
                -> CarOrderAppraiseDialog(this@CarOrderDetailActivityKT, order).show()
                R.id.car_order_detail_tv_complain //投诉
                -> CarOrderComplainDialog(this@CarOrderDetailActivityKT, order).show()
                R.id.car_order_detail_tv_option //支付
                -> {
                    // Within 3 seconds of the last accepted tap, a toast shows the remaining
                    // seconds and nothing else happens.
                    if (DateUtils.remainingSeconds(lastPayClickTime, 3000L) == -1) {
                        lastPayClickTime = System.currentTimeMillis()
                        // For Company pay_type orders, depending on pay_type_name, the choice
                        // dialog is skipped and isLightColor(0) is called directly.
                        if ("" != order?.pay_type_name && "Company" == order?.pay_type
                                || "" == order?.pay_type_name) {
                            isLightColor(0)
                            return
                        }
                        // The dialog is created once and reused. Its amount is refreshed every
                        // time so that coupon changes are reflected.
                        if (payTypeDialog == null) {
                            payTypeDialog = ChoicePayTypeDialog(this@CarOrderDetailActivityKT,
                                    this@CarOrderDetailActivityKT, payAmount, booleanArrayOf(false, true, true))
                        } else {
                            payTypeDialog?.setAmount(payAmount)
                        }
                        payTypeDialog?.show()
                    } else {
                        ToastUtils.show(this@CarOrderDetailActivityKT, (DateUtils.remainingSeconds(lastPayClickTime, 3000L)).toString() + "")
                    }
                }
                R.id.car_order_detail_tv_safe //安全呼叫
                -> {
                    // For "didi" orders, the emergency centre is requested straight away with the
                    // coordinates held so far (0.0 at first), and a location request with code 600
                    // is started. onLocationResult repeats the centre request once coordinates
                    // arrive.
                    if ("didi" == order?.service_order?.source) {
                        openDidiCenter()
                        permissionRequester.locateWithCache(600, true)
                    } else {
                        startActivity(Intent(this@CarOrderDetailActivityKT, CarSafeCallActivity::class.java)
                                .putExtra("order", order))
                    }
                }
                R.id.toolbar_iv_left
                -> finish()
                R.id.toolbar_iv_right
                -> ServerContactDialog(this).show()
                else -> {
                }
            }
    }

    // Only request type 0 updates the coordinates. Any later result while both stored values are
    // positive opens the centre again.
    override fun onLocationResult(location: Location, requestType: Int) {
        super.onLocationResult(location, requestType)
        if (requestType == 0) {
            latitude = location.Latitude
            longitude = location.Longitude
        }
        if (latitude > 0 && longitude > 0) {
            openDidiCenter()
        }
    }

    // Uses the first entry whose type is emergency_help and opens its URL in MyWebActivityKT. When
    // there is none, or the data is null, it opens CarSafeCallActivity instead.
    private fun openDidiCenter() {
        RequestFactory.get<ResultResponse<List<CarDiDiCenter>>>(ApiUrls.getDidiCenter(orderNo, latitude, longitude))
                .tag(didiCenterTag)
                .execute(object : DialogCallback<ResultResponse<List<CarDiDiCenter>>>(this) {
                    override fun onSuccess(response: HttpResponse<ResultResponse<List<CarDiDiCenter>>>) {
                        var carDiDiCenter: CarDiDiCenter? = null
                        response.body().data?.let {
                            for (i in it.indices) {
                                if ("emergency_help" == it[i].type) {
                                    carDiDiCenter = it[i]
                                    break
                                }
                            }
                        }
                        carDiDiCenter?.let {
                            startActivity(Intent(
                                    this@CarOrderDetailActivityKT,
                                    MyWebActivityKT::class.java)
                                    .putExtra("hasTitle", true)
                                    .putExtra("title", it.name)
                                    .putExtra("url", it.url))
                        } ?: {
                            startActivity(Intent(this@CarOrderDetailActivityKT,
                                    CarSafeCallActivity::class.java)
                                    .putExtra("order", order))
                        }()
                    }

                    override fun onError(response: HttpResponse<ResultResponse<List<CarDiDiCenter>>>) {
                        ToastUtils.show(this@CarOrderDetailActivityKT, response.exception.message)
                    }
                })
    }

    // POSTs level and comment as the order's appraisal, then closes the screen on success.
    fun submitAppraise(level: Int, remark: String) {
        RequestFactory.post<ResultResponse<*>>(ApiUrls.getCarAppraise(orderNo))
                .tag(appraiseTag)
                .params("level", level)
                .params("comment", remark)
                .execute(object : DialogCallback<ResultResponse<*>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<*>>) {
                        ToastUtils.show(this@CarOrderDetailActivityKT, "")
                        finish()
                    }

                    override fun onError(response: HttpResponse<ResultResponse<*>>) {
                        ToastUtils.show(this@CarOrderDetailActivityKT, response.exception.message)
                    }
                })
    }

    // POSTs kind and content as a complaint about the order, then closes the screen on success.
    fun submitComplaint(item: String, remark: String) {
        RequestFactory.post<ResultResponse<*>>(ApiUrls.getCarComplain(orderNo))
                .tag(complainTag)
                .params("kind", item)
                .params("content", remark)
                .execute(object : DialogCallback<ResultResponse<*>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<*>>) {
                        ToastUtils.show(this@CarOrderDetailActivityKT, "")
                        finish()
                    }

                    override fun onError(response: HttpResponse<ResultResponse<*>>) {
                        ToastUtils.show(this@CarOrderDetailActivityKT, response.exception.message)
                    }
                })
    }

    // Handles each request code only when the result is RESULT_OK. Codes 100 and 500 repeat the
    // driver call, 200 applies the coupon choice, 300 and 400 mark this screen RESULT_OK, and 600
    // locates again.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            requestCode == 100 && resultCode == Activity.RESULT_OK -> onClick(findViewById(R.id.car_order_detail_iv_drive_phone))
            requestCode == 200 && resultCode == Activity.RESULT_OK -> {
                // The returned bean is matched by id against welfareList. If there is no match, or
                // the list is null, the previous selection stays.
                val bean = data?.extras?.get("WelfareBean") as WelfareBean?
                if (bean != null) {
                    welfareEnabled = true
                    welfareList?.forEach {
                        if (it.id == bean.id) {
                            selectedWelfare = it
                        }
                    }
                } else {
                    // Returning without a coupon turns off automatic picking and clears the
                    // selection. onResetClicked then shows the full price.
                    welfareEnabled = false
                    selectedWelfare = null
                }
                onResetClicked()
            }
            requestCode == 300 && resultCode == Activity.RESULT_OK -> {
                setResult(Activity.RESULT_OK)
                finish()
            }
            // After payment is submitted, a toast is shown and polling starts. pollPayStatus then
            // decides whether to fetch now or later.
            requestCode == 400 && resultCode == Activity.RESULT_OK -> {
                setResult(Activity.RESULT_OK)
                ToastUtils.show(this@CarOrderDetailActivityKT, "正在支付，请耐心等待")
                payHandler.sendEmptyMessage(0)
            }
            requestCode == 500 && resultCode == Activity.RESULT_OK -> onClick(findViewById(R.id.car_order_detail_iv_drive_phone))
            requestCode == 600 && resultCode == Activity.RESULT_OK -> permissionRequester.locateWithRetries(600, 5)
        }
    }

    // PayResultListener callback. A matching type starts isLightColor with pay_mode 1.
    override fun onPayTypeSelected(type: String, pass: String) {
        if ("" == type) {
            isLightColor(1)
        } else if ("" == type) {
            isLightColor(2)
        }
    }

    // Opens ConfirmPassActivity with request 400, passing the order number, pay_type 1, pay_mode
    // and the selected coupon's id. Mode 0 also adds avoid_close and pay_code.
    fun isLightColor(payMode: Int) {
        val it = Intent(this, ConfirmPassActivity::class.java)
        it.putExtra("pay_order", orderNo)
        it.putExtra("pay_type", 1)
        it.putExtra("pay_mode", payMode)
        if (null != selectedWelfare) {
            it.putExtra("coupon_id", selectedWelfare?.id)
        }
        if (payMode == 0) {
            it.putExtra("avoid_close", true)
            it.putExtra("pay_code", "")
        }
        startActivityForResult(it, 400)
    }

    // Example: just after request 400 returns, lastPollTime is 0, so the fetch runs and
    // payStartTime is set. Its onFinish sends message 0 again. If the fetch took 1200 ms, the next
    // check waits 3800 ms. After 180000 ms from payStartTime, the screen closes instead.
    private fun pollPayStatus() {
        // Checks the most recently fetched order. Once it shows pay_succeed, no further fetch is
        // scheduled. A null show_dialog throws.
        if ("pay_succeed" == order?.pay_state) {
            CarFinishActivity.start(this@CarOrderDetailActivityKT, orderNo,
                    order?.show_dialog ?: throw NullPointerException())
            fromProcess = false
        } else if (DateUtils.remainingSeconds(lastPollTime, 5000L) == -1) {
            if (payStartTime != 0L && DateUtils.remainingSeconds(payStartTime, 180000L) == -1) {
                ToastUtils.show(this@CarOrderDetailActivityKT, "正在支付中，请勿重复支付，如有疑问请联系客服")
                finish()
            } else {
                lastPollTime = System.currentTimeMillis()
                if (payStartTime == 0L) {
                    payStartTime = lastPollTime
                }
                onSureClicked()
            }
        } else {
            // The delay is whatever remains of the 5000 ms window since the last fetch.
            payHandler.sendEmptyMessageDelayed(0, lastPollTime + 5000 - System.currentTimeMillis())
        }
    }

    // Pending poll messages are removed before destruction so that a delayed message cannot run
    // pollPayStatus on a finished screen.
    override fun onDestroy() {
        payHandler.removeMessages(0)
        super.onDestroy()
    }
}
