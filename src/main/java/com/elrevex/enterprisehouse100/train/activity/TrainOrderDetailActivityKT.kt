/*
 * Shows one train ticket order, fetched by its number, and carries out the actions on it: paying,
 * cancelling, choosing a coupon, adding a remark, and refunding, rebooking or viewing a single
 * ticket. loadOrder stores the response in the shared order field, and refreshViews redraws every
 * section from it. While the order is pending or issuing, a handler message 15 runs loadOrder
 * again after 10 seconds. Coupons are fetched only while the order waits for payment, and
 * updateAmount derives payAmount from the total minus the chosen coupon. Payment flows from the
 * pay-type dialog into onPayTypeSelected, which may pass through the remark screen or a company
 * rule check before pay opens the confirm screen.
 */
package com.elrevex.enterprisehouse100.train.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.approval.activity.ApprovalCreateNewActivity
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.flight.city.CityCodeHelper
import com.elrevex.enterprisehouse100.http.BaseBean
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.train.adapter.TrainOrderTicketAdapter
import com.elrevex.enterprisehouse100.train.bean.TrainBase
import com.elrevex.enterprisehouse100.train.bean.TrainCompanyRule
import com.elrevex.enterprisehouse100.train.bean.TrainOrderList
import com.elrevex.enterprisehouse100.train.station.TrainStation
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate
import com.elrevex.enterprisehouse100.unified.dialog.CancelCallback
import com.elrevex.enterprisehouse100.unified.dialog.CancelOrderDialog
import com.elrevex.enterprisehouse100.unified.pay.ChoicePayTypeDialog
import com.elrevex.enterprisehouse100.unified.pay.ConfirmPassActivity
import com.elrevex.enterprisehouse100.unified.pay.PayResultListener
import com.elrevex.enterprisehouse100.unified.remark.ProjectCenter
import com.elrevex.enterprisehouse100.unified.remark.RemarkActivity
import com.elrevex.enterprisehouse100.unified.welfare.WelfareActivity
import com.elrevex.enterprisehouse100.unified.welfare.WelfareBean
import com.elrevex.enterprisehouse100.util.DateUtils
import com.elrevex.enterprisehouse100.util.PreferenceUtil
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper
import java.io.Serializable

/**
 * 火车票订单详情（普通、改签订单，以及已出票的抢票订单）：支付、取消、福利券、备注，
 * 每张票的退票、改签、查看原票
 */
class TrainOrderDetailActivityKT : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, PayResultListener {

    /**
     * Replaced by every successful load response, even one whose service_order is null; the views
     * are redrawn only when service_order is present.
     */
    private var order: TrainOrderList? = null
    /**
     * Taken from the "order_no" extra, or an empty string when absent; used in the order URL, the
     * coupon query and the cancel dialog.
     */
    private lateinit var orderNo: String
    /**
     * From the "isApproval" extra; when true, cancel, pay and remark editing are hidden, and the
     * flag is passed to the ticket adapter.
     */
    private var isApproval = false
    /**
     * The amount shown on screen and given to the pay dialog; updateAmount recomputes it on each
     * redraw and after each coupon change.
     */
    private var payAmount = 0.0
    /**
     * Kept from the pay dialog so the remark detour can replay onPayTypeSelected with it;
     * forwarded to the confirm screen only when non-empty.
     */
    private var payCode: String? = null
    /**
     * Both dialogs are created on the first tap and reused after that.
     */
    private var payDialog: ChoicePayTypeDialog? = null
    private var cancelDialog: CancelOrderDialog? = null
    /**
     * null means the coupons have not been fetched yet, and empty means none are available;
     * updateAmount and the coupon row tap treat the two cases differently.
     */
    private var welfareList: List<WelfareBean>? = null
    /**
     * The price of this coupon is subtracted from the total, and its id is sent as coupon_id when
     * paying.
     */
    private var selectedWelfare: WelfareBean? = null
    /**
     * 用户选过“不使用福利券”后不再自动选第一张
     */
    private var welfareEnabled = true
    /**
     * Set when company payment is blocked by a missing remark; a successful remark result resumes
     * the payment, and a cancelled one clears the flag.
     */
    private var remarkPending = false
    /**
     * Set in onDestroy so that a response arriving late does not schedule another refresh.
     */
    private var destroyed = false
    /**
     * One tag for each kind of request this screen sends.
     */
    private val orderInfoTag = javaClass.simpleName + "_get_order_info"
    private val welfareTag = javaClass.simpleName + "_get_welfare"
    private val companyRuleTag = javaClass.simpleName + "_use_company_rule"

    /**
     * 出票中的订单每 10 秒刷新一次
     */
    private val handler = object : Handler() {
        // A message with what 15 triggers a reload. loadOrder removes any pending 15 first, so at
        // most one refresh is queued at a time.
        override fun handleMessage(msg: Message) {
            if (msg.what == 15) loadOrder()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_train_order_detail)
        // A missing extra gives an empty string, so the request goes to ApiUrls.trainOrderUrl with
        // nothing appended.
        orderNo = intent.getStringExtra("order_no") ?: ""
        isApproval = intent.getBooleanExtra("isApproval", false)
        // The views must be wired before loadOrder runs, because its callback writes into them.
        initViews()
        loadOrder()
    }

    override fun onDestroy() {
        destroyed = true
        // Drops any queued refresh so no reload fires after the activity is gone.
        handler.removeMessages(15)
        super.onDestroy()
    }

    private fun initViews() {
        setImmerseLayout(findViewById<LinearLayout>(R.id.toolbar_contain))
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))
        ToolbarHelper(this).setTitleWithRightText("订单详情", R.mipmap.icon_back_black_2, this, "预订须知", this)
        findViewById<RelativeLayout>(R.id.train_order_detail_rl_station).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.train_order_detail_rl_welfare).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.train_order_detail_rl_remark).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.train_order_detail_ll_amount).setOnClickListener(this)
        findViewById<TextView>(R.id.train_order_detail_tv_cancel).setOnClickListener(this)
        findViewById<TextBorderView>(R.id.train_order_detail_tbv_pay).setOnClickListener(this)
        val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.train_order_detail_srl)
        refreshLayout.setColorSchemeResources(R.color.text_main_blue, R.color.text_main_blue, R.color.text_main_blue)
        refreshLayout.setOnRefreshListener(this)
    }

    override fun onRefresh() {
        loadOrder()
    }

    private fun loadOrder() {
        // Clears a queued refresh so that a pull to refresh or a reload after a result does not
        // leave two timers running.
        handler.removeMessages(15)
        RequestFactory.get<ResultResponse<TrainOrderList>>(ApiUrls.trainOrderUrl + orderNo).tag(orderInfoTag)
                .execute(object : DialogCallback<ResultResponse<TrainOrderList>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<TrainOrderList>>) {
                        order = response.body().data
                        // Without service_order nothing is redrawn, polling stops and coupons are
                        // not fetched.
                        if (order?.service_order != null) {
                            refreshViews()
                            // Polling repeats while the order stays pending or issuing; for
                            // example, an issuing order reloads at about 10 s, 20 s and so on
                            // until its state changes or the activity is destroyed.
                            if (!destroyed && (order!!.state == "pending" || order!!.state == "issuing")) {
                                handler.sendEmptyMessageDelayed(15, 10 * 1000L)
                            }
                            // Fetches coupons at most once through this path, because welfareList
                            // stays non-null after the first response, success or error. The fetch
                            // is skipped once the user has chosen no coupon.
                            if (isWaitingPay() && welfareEnabled && welfareList == null) {
                                loadWelfare()
                            }
                        }
                    }

                    override fun onError(response: HttpResponse<ResultResponse<TrainOrderList>>) {
                        ToastUtils.show(this@TrainOrderDetailActivityKT, response.exception.message)
                    }

                    override fun onFinish() {
                        // Runs on both success and error, so the pull-to-refresh spinner always
                        // stops.
                        findViewById<SwipeRefreshLayout>(R.id.train_order_detail_srl).isRefreshing = false
                    }
                })
    }

    /**
     * 待支付且尚未付款
     */
    private fun isWaitingPay(): Boolean {
        // For example, state "prepending" with pay_state null, empty or "pending" gives true,
        // while "prepending" with any other pay_state gives false. Callers must have a non-null
        // order.
        return order!!.state == "prepending" && (StringUtils.isEmpty(order!!.pay_state) || order!!.pay_state == "pending")
    }

    private fun loadWelfare() {
        RequestFactory.get<ResultResponse<List<WelfareBean>>>(ApiUrls.couponsAltUrl + "?no=" + orderNo).tag(welfareTag)
                .execute(object : DialogCallback<ResultResponse<List<WelfareBean>>>(this) {
                    override fun onSuccess(response: HttpResponse<ResultResponse<List<WelfareBean>>>) {
                        // null data is stored as an empty list, so welfareList is never null after
                        // a response.
                        welfareList = response.body().data ?: ArrayList()
                        // Picks the first coupon automatically only if the user has not opted out
                        // and no coupon is chosen yet.
                        if (welfareEnabled && selectedWelfare == null && welfareList!!.isNotEmpty()) {
                            selectedWelfare = welfareList!![0]
                        }
                        updateAmount()
                    }

                    override fun onError(response: HttpResponse<ResultResponse<List<WelfareBean>>>) {
                        // An error also stores an empty list, so the row shows that no coupons are
                        // available and is disabled, and loadOrder will not fetch again.
                        welfareList = ArrayList()
                        updateAmount()
                    }
                })
    }

    /**
     * Called only after a load whose service_order is present; each update reads order directly.
     */
    private fun refreshViews() {
        updateState()
        updateTrip()
        updateTickets()
        updateAmount()
        updateRemarkAndContact()
        updateButtons()
    }

    private fun updateState() {
        val order = order!!
        val icon = findViewById<ImageView>(R.id.train_order_detail_iv_state)
        val tip = findViewById<TextView>(R.id.train_order_detail_tv_state_tip)
        // The heading uses the server's state_name, while the icon and tip below are chosen from
        // the state code.
        findViewById<TextView>(R.id.train_order_detail_tv_state).text = order.state_name
        when (order.state) {
            "prepending" -> {
                icon.setImageResource(R.mipmap.train_order_detail_icon_wait)
                tip.text = if (StringUtils.isNotEmpty(order.service_order.expired_at))
                    "请在" + order.service_order.expired_at + "前完成支付，超时订单将自动取消"
                else
                    "请尽快完成支付，超时订单将自动取消"
            }
            "pending", "issuing" -> {
                icon.setImageResource(R.mipmap.train_order_detail_icon_wait)
                tip.text = "正在为您出票，出票结果将以短信通知您"
            }
            "issued" -> {
                icon.setImageResource(R.mipmap.train_order_detail_icon_complete)
                tip.text = "请携带乘车人有效证件乘车，订单完成后次日起可申请报销或开票"
            }
            else -> {
                icon.setImageResource(R.mipmap.train_order_detail_icon_hint)
                // For any other state, the refund notice is shown only when pay_state is
                // "pay_succeed"; otherwise the tip is blank.
                tip.text = if (StringUtils.isNotEmpty(order.pay_state) && order.pay_state == "pay_succeed")
                    "如有退款，将在5个工作日内返还至付款账户中" else ""
            }
        }
    }

    private fun updateTrip() {
        val serviceOrder = order!!.service_order
        findViewById<TextView>(R.id.train_order_detail_tv_from_station).text = serviceOrder.from_station
        findViewById<TextView>(R.id.train_order_detail_tv_togo_station).text = serviceOrder.to_station
        // departure_at、arrival_at 为 "yyyy-MM-dd HH:mm"
        val departure = (serviceOrder.departure_at ?: "").split(" ")
        if (departure.size == 2) {
            findViewById<TextView>(R.id.train_order_detail_tv_from_date).text = departure[0]
            findViewById<TextView>(R.id.train_order_detail_tv_from_time).text = departure[1]
        }
        val arrival = (serviceOrder.arrival_at ?: "").split(" ")
        if (arrival.size == 2) {
            findViewById<TextView>(R.id.train_order_detail_tv_togo_date).text = arrival[0]
            findViewById<TextView>(R.id.train_order_detail_tv_togo_time).text = arrival[1]
        }
        findViewById<TextView>(R.id.train_order_detail_tv_station).text = serviceOrder.train_no + "时刻表"
        findViewById<TextView>(R.id.train_order_detail_tv_time_cost).text = DateUtils.formatMinuteString(serviceOrder.run_time_span)
    }

    private fun updateTickets() {
        val listView = findViewById<ListView>(R.id.train_order_detail_lv_ticket)
        // A new adapter is built on every refresh, holding this activity, the order and
        // isApproval. The public ticket methods below take a position into service_order.tickets.
        listView.adapter = TrainOrderTicketAdapter(this, order!!.service_order.tickets, order!!, isApproval)
    }

    /**
     * 待支付时可选福利券，应付 = 总额 - 福利券，不低于 0
     */
    private fun updateAmount() {
        val order = order!!
        val welfareLayout = findViewById<RelativeLayout>(R.id.train_order_detail_rl_welfare)
        val welfareText = findViewById<TextView>(R.id.train_order_detail_tv_welfare)
        val welfareIcon = findViewById<ImageView>(R.id.train_order_detail_iv_welfare)
        if (isWaitingPay()) {
            welfareLayout.visibility = View.VISIBLE
            // The row stays tappable while the list is unknown, where a tap starts a fetch, or
            // non-empty; it is disabled only when the list is known to be empty.
            welfareLayout.isEnabled = welfareList == null || welfareList!!.isNotEmpty()
            welfareIcon.visibility = if (welfareLayout.isEnabled) View.VISIBLE else View.GONE
            if (selectedWelfare != null) {
                welfareText.text = selectedWelfare!!.name + " -¥" + StringUtils.formatPrice(selectedWelfare!!.price)
                // Never drops below zero; for example, a total of 120.0 with a coupon of 20.0
                // gives 100.0, and with a coupon of 150.0 gives 0.0.
                payAmount = Math.max(0.0, order.total_amount - selectedWelfare!!.price)
            } else {
                // With no coupon chosen, the label is blank before the fetch, "no coupons" for an
                // empty list, and otherwise the number of usable coupons.
                welfareText.text = when {
                    welfareList == null -> ""
                    welfareList!!.isEmpty() -> "无可用福利券"
                    else -> "" + welfareList!!.size + " 张可用福利券"
                }
                payAmount = order.total_amount
            }
        } else {
            welfareIcon.visibility = View.GONE
            welfareLayout.isEnabled = false
            // Once the order is past waiting for payment, the row can only show the coupon already
            // stored on the order and cannot be tapped.
            if (StringUtils.isNotEmpty(order.coupon_name)) {
                welfareLayout.visibility = View.VISIBLE
                welfareText.text = order.coupon_name + " -¥" + StringUtils.formatPrice(order.coupon_amount)
            } else {
                welfareLayout.visibility = View.GONE
            }
            // Past the payment stage, the shown amount is order.amount and not total_amount.
            payAmount = order.amount
        }
        findViewById<TextView>(R.id.train_order_detail_tv_amount).text = "¥" + StringUtils.formatPrice(payAmount)
        // Keeps an open pay dialog showing the same amount as the screen.
        payDialog?.setAmount(payAmount)
    }

    private fun updateRemarkAndContact() {
        val order = order!!
        findViewById<TextView>(R.id.train_order_detail_tv_remark).text = BaseBean.getRemark(order.memo_category, order.project_name, order.memo)
        // 待支付且未填写备注时可补填
        val editable = order.state == "prepending" && StringUtils.isEmpty(order.memo) && !isApproval
        findViewById<RelativeLayout>(R.id.train_order_detail_rl_remark).isEnabled = editable
        findViewById<ImageView>(R.id.train_order_detail_iv_remark).visibility = if (editable) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.train_order_detail_tv_contact).text = order.service_order.contacts + " " + order.service_order.contact_mobile
        findViewById<TextView>(R.id.train_order_detail_tv_order_no).text = order.no
        findViewById<TextView>(R.id.train_order_detail_tv_order_time).text = order.created_at
    }

    private fun updateButtons() {
        // Cancel is shown while the order waits for payment or is "pending"; pay is shown only
        // while it waits for payment. Both are hidden in approval mode.
        val waitingPay = isWaitingPay() && !isApproval
        val canCancel = !isApproval && (waitingPay || order!!.state == "pending")
        findViewById<TextView>(R.id.train_order_detail_tv_cancel).visibility = if (canCancel) View.VISIBLE else View.GONE
        findViewById<TextBorderView>(R.id.train_order_detail_tbv_pay).visibility = if (waitingPay) View.VISIBLE else View.GONE
    }

    override fun onClick(v: View) {
        // The toolbar back and tips buttons work before the order loads; every other tap is
        // ignored until order is set.
        if (v.id != R.id.toolbar_iv_left && v.id != R.id.toolbar_tv_right && order == null) {
            return
        }
        when (v.id) {
            R.id.toolbar_iv_left -> finish()
            R.id.toolbar_tv_right -> startActivity(Intent(this, TrainTipActivityKT::class.java))
            R.id.train_order_detail_rl_station -> {
                val serviceOrder = order!!.service_order
                TrainBase.goStation(this, serviceOrder.from_station, serviceOrder.to_station, serviceOrder.train_no,
                        CalendarDate.parseDate(serviceOrder.departure_at).yyyyMMdd)
            }
            R.id.train_order_detail_ll_amount -> startActivity(Intent(this, TrainPayTipActivity::class.java)
                    .putExtra("TrainOrderList", order as Serializable))
            R.id.train_order_detail_rl_welfare -> {
                // A tap before coupons are known starts the fetch instead of opening the chooser.
                // The current selection is passed so the chooser can mark it.
                if (welfareList == null) {
                    loadWelfare()
                } else {
                    val intent = Intent(this, WelfareActivity::class.java)
                    intent.putExtra("isChoice", true)
                    intent.putExtra("order_id", order!!.no)
                    if (selectedWelfare != null) {
                        intent.putExtra("welfare_id", selectedWelfare!!.id)
                    }
                    // Request 300; the chosen coupon comes back through onActivityResult.
                    startActivityForResult(intent, 300)
                }
            }
            R.id.train_order_detail_rl_remark -> openRemark()
            R.id.train_order_detail_tv_cancel -> {
                if (cancelDialog == null) {
                    cancelDialog = CancelOrderDialog(this, orderNo, object : CancelCallback {
                        // After a cancellation, the result is marked OK for the caller and the
                        // order is reloaded to show its new state.
                        override fun onCancelled() {
                            setResult(Activity.RESULT_OK)
                            loadOrder()
                        }
                    })
                }
                cancelDialog!!.show()
            }
            R.id.train_order_detail_tbv_pay -> {
                if (payDialog == null) {
                    // This activity is both the context and the listener, so the chosen pay type
                    // arrives in onPayTypeSelected. A reused dialog gets the current amount first.
                    payDialog = ChoicePayTypeDialog(this, this, payAmount)
                } else {
                    payDialog!!.setAmount(payAmount)
                }
                payDialog!!.show()
            }
        }
    }

    private fun openRemark() {
        val remark = Intent(this, RemarkActivity::class.java)
        remark.putExtra("order_no", order!!.no)
        remark.putExtra("title", "火车票备注")
        remark.putExtra("type", 3)
        // Request 600; the result fills the remark fields and may resume a pending company
        // payment.
        startActivityForResult(remark, 600)
    }

    /**
     * 查看原票（改签订单）或查看改签（已改签的票）
     */
    fun showTicketDetail(position: Int) {
        // position indexes service_order.tickets. For order_type 1 with an origin_ticket, the
        // original seat and price are shown in a dialog; every other case opens the order list.
        val ticket = order!!.service_order.tickets[position]
        if (order!!.service_order.order_type == 1 && ticket.origin_ticket != null) {
            val origin = ticket.origin_ticket
            DialogUtils.showDialog(this, "原车票：" + origin.seat_category_name + " ¥" + StringUtils.formatPrice(origin.price) +
                    (if (StringUtils.isNotEmpty(origin.seat_no)) "\n座位号：" + origin.seat_no else ""))
        } else {
            // 改签生成新的订单，在订单列表中查看
            startActivity(Intent(this, TrainOrderListActivityKT::class.java))
        }
    }

    /**
     * 改签：按原行程的出发、到达城市和日期查询车次
     */
    fun endorseTicket(position: Int) {
        // Runs the time checks before opening the train search in rebooking mode with the order
        // and ticket position.
        if (!checkTicketOperable("改签")) return
        val serviceOrder = order!!.service_order
        val intent = Intent(this, TrainServiceActivityKT::class.java)
        intent.putExtra("isEndorse", true)
        intent.putExtra("position", position)
        intent.putExtra("TrainOrderList", order as Serializable)
        // The departure and arrival cities are turned into stations using codes looked up by city
        // name.
        intent.putExtra("from", TrainStation(serviceOrder.departure_city_name, CityCodeHelper.getCityCode(serviceOrder.departure_city_name)) as Serializable)
        intent.putExtra("togo", TrainStation(serviceOrder.arrival_city_name, CityCodeHelper.getCityCode(serviceOrder.arrival_city_name)) as Serializable)
        intent.putExtra("CalendarDate", CalendarDate.parseDate(serviceOrder.departure_at) as Serializable)
        startActivity(intent)
    }

    fun refundTicket(position: Int) {
        // Runs the same time checks as rebooking; the refund screen is started as request 400 so
        // that success triggers a reload.
        if (!checkTicketOperable("退票")) return
        val intent = Intent(this, TrainRefundActivity::class.java)
        intent.putExtra("TrainOrderList", order as Serializable)
        intent.putExtra("curIndex", position)
        startActivityForResult(intent, 400)
    }

    /**
     * 网上退改签时间为 6:00-22:50，且需在发车 40 分钟前办理
     */
    private fun checkTicketOperable(action: String): Boolean {
        // Blocked whenever TrainBase.checkNightTime() returns true.
        if (TrainBase.checkNightTime()) {
            DialogUtils.showDialog(this, "网上" + action + "时间为6:00-22:50，其他时间请到车站窗口办理")
            return false
        }
        // 2,400,000 ms is 40 minutes; any status other than 2 from this check blocks the action,
        // and the message names the action.
        if (DateUtils.checkTimeStatus(order!!.service_order.departure_at, "yyyy-MM-dd HH:mm", 2400000) != 2) {
            DialogUtils.showDialog(this, "距离发车已不足40分钟，请携带乘车人有效证件到车站窗口办理" + action)
            return false
        }
        return true
    }

    override fun onPayTypeSelected(payType: String?, payCode: String?) {
        this.payCode = payCode
        // Compares the label strings from the dialog; any label other than the two shown is
        // handled as company payment.
        if ("支付宝支付" == payType) {
            pay(1)
        } else if ("微信支付" == payType) {
            pay(2)
        } else {
            // 企业支付：要求填写备注时先填备注
            if (PreferenceUtil.getBoolean(this, "EnterPrise_UserInfo", "WriteNote", false) && StringUtils.isEmpty(order!!.memo)) {
                ToastUtils.show(this, "请先填写备注信息")
                remarkPending = true
                openRemark()
            } else if (StringUtils.isNotEmpty(order!!.approve_id)) {
                pay(0)
            } else {
                checkCompanyRule()
            }
        }
    }

    /**
     * 未审批的企业支付先校验企业用票规则，不符合时提示发起审批
     */
    private fun checkCompanyRule() {
        val serviceOrder = order!!.service_order
        // The seat code comes from the first ticket only, or is empty when there are no tickets;
        // the first character of train_no is sent as the third argument.
        val seatCode = if (serviceOrder.tickets.isNotEmpty()) TrainBase.getSeatCode(serviceOrder.tickets[0].seat_category_name) else ""
        val url = ApiUrls.trainCanBookUrl(order!!.no, seatCode, serviceOrder.train_no.substring(0, 1))
        RequestFactory.get<ResultResponse<TrainCompanyRule>>(url).tag(companyRuleTag)
                .execute(object : DialogCallback<ResultResponse<TrainCompanyRule>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<TrainCompanyRule>>) {
                        val rule = response.body().data
                        // Null data or can_book false both lead to the approval prompt; an error
                        // only shows a toast.
                        if (rule != null && rule.can_book) {
                            pay(0)
                        } else {
                            showApprovalDialog()
                        }
                    }

                    override fun onError(response: HttpResponse<ResultResponse<TrainCompanyRule>>) {
                        ToastUtils.show(this@TrainOrderDetailActivityKT, response.exception.message)
                    }
                })
    }

    private fun showApprovalDialog() {
        DialogUtils.showConfirmDialog(this, -1, "提示", "当前车票不符合企业订票规则，需提交审批后才能企业支付", "取消", "提交审批",
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() },
                DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    // Confirming opens a new approval for this order with its total amount, then
                    // closes this screen.
                    val intent = Intent(this, ApprovalCreateNewActivity::class.java)
                    intent.putExtra("orderNo", order!!.no)
                    intent.putExtra("orderType", "train_order")
                    intent.putExtra("orderPrice", StringUtils.formatPrice(order!!.total_amount))
                    startActivity(intent)
                    finish()
                })
    }

    /**
     * @param mode 0 企业支付，1 支付宝，2 微信
     */
    private fun pay(mode: Int) {
        val intent = Intent(this, ConfirmPassActivity::class.java)
        intent.putExtra("pay_order", order!!.no)
        // pay_type is always 3 here; mode chooses among company, Alipay and WeChat payment.
        intent.putExtra("pay_type", 3)
        intent.putExtra("pay_mode", mode)
        // Adds the chosen coupon, if any, to the payment request.
        if (selectedWelfare != null) {
            intent.putExtra("coupon_id", selectedWelfare!!.id)
        }
        if (StringUtils.isNotEmpty(payCode)) {
            // A non-empty pay code is forwarded together with the avoid_close flag.
            intent.putExtra("avoid_close", true)
            intent.putExtra("pay_code", payCode)
        }
        // Request 200; a successful result marks the result OK and reloads the order.
        startActivityForResult(intent, 200)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Non-OK results change nothing except for the remark request, where a cancelled remark
        // drops the pending company payment.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == 600) remarkPending = false
            return
        }
        when (requestCode) {
            200, 400 -> {
                // 支付或退票成功后刷新订单
                setResult(Activity.RESULT_OK)
                loadOrder()
            }
            300 -> {
                // Picking no coupon turns welfareEnabled off, so later fetches will not choose the
                // first coupon automatically. The selection is matched by id against the loaded
                // list and becomes null if no entry matches.
                val welfare = data?.extras?.get("WelfareBean") as WelfareBean?
                welfareEnabled = welfare != null
                selectedWelfare = welfareList?.firstOrNull { welfare != null && it.id == welfare.id }
                updateAmount()
            }
            600 -> {
                // Copies the remark fields from the result into the in-memory order without
                // reloading it.
                val order = order ?: return
                order.memo_category = data?.getStringExtra("remark_use")
                order.memo = data?.getStringExtra("remark_memo")
                val projectCenter = data?.extras?.get("remark_attri") as ProjectCenter?
                if (projectCenter != null) {
                    order.project_id = projectCenter.id
                    order.project_name = projectCenter.name
                }
                updateRemarkAndContact()
                // Retries company payment with the kept pay code. Because the memo is now filled,
                // the remark check can pass, and the flow moves on to approval or the rule check.
                if (remarkPending) {
                    remarkPending = false
                    onPayTypeSelected("企业支付", payCode)
                }
            }
        }
    }
}
