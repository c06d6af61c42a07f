/*
 * Shows one train grab-ticket order, loaded by its order number, and lets the user act on it: pay,
 * pick a welfare coupon, edit the remark, cancel, or ask for approval. loadOrder fetches the order
 * into the shared order field, and refreshViews then redraws every section from it. The private
 * handler polls the order again while it is waiting and ticks a payment countdown once a seat is
 * secured. Payment runs from the pay dialog through onPayTypeSelected, an optional remark step and
 * a company-rule check to ConfirmPassActivity, and onActivityResult handles each started screen's
 * result by request code. Every view lookup goes through findViewCached, and most methods
 * force-unwrap order, so they rely on a load having succeeded first.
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
import android.widget.RelativeLayout
import android.widget.TextView

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ActivityStack
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.approval.activity.ApprovalCreateNewActivity
import com.elrevex.enterprisehouse100.dialog.AdvertsDialog
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.hotel.activity.HotelBookActivity
import com.elrevex.enterprisehouse100.http.BaseBean
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.train.adapter.TrainPassengerAdapter
import com.elrevex.enterprisehouse100.train.bean.TrainBase
import com.elrevex.enterprisehouse100.train.bean.TrainCompanyRule
import com.elrevex.enterprisehouse100.train.bean.TrainOrderList
import com.elrevex.enterprisehouse100.train.bean.creat.RobSelect
import com.elrevex.enterprisehouse100.unified.dialog.CancelCallback
import com.elrevex.enterprisehouse100.unified.dialog.CancelOrderDialog
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate
import com.elrevex.enterprisehouse100.unified.pay.ChoicePayTypeDialog
import com.elrevex.enterprisehouse100.unified.pay.ConfirmPassActivity
import com.elrevex.enterprisehouse100.unified.pay.PayResultListener
import com.elrevex.enterprisehouse100.unified.popwindow.PopWindowPay
import com.elrevex.enterprisehouse100.unified.popwindow.PriceDetailPopWindow
import com.elrevex.enterprisehouse100.unified.remark.ProjectCenter
import com.elrevex.enterprisehouse100.unified.remark.RemarkActivity
import com.elrevex.enterprisehouse100.unified.welfare.WelfareActivity
import com.elrevex.enterprisehouse100.unified.welfare.WelfareBean
import com.elrevex.enterprisehouse100.util.DateUtils
import com.elrevex.enterprisehouse100.util.PreferenceUtil
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.util.span.ClickableTextBuilder
import com.elrevex.enterprisehouse100.view.MyListView
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper

import java.io.Serializable

/**
 * Takes pull-to-refresh through onRefresh and the chosen pay type through onPayTypeSelected; view
 * clicks reach onClick because initListeners registers this activity as the click listener.
 */
class TrainRobDetailActivityKT : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, PayResultListener {
    /**
     * Null until the first successful load; onClick ignores everything except the back button
     * until then, and the other methods assume it is set.
     */
    private var order: TrainOrderList? = null
    /**
     * When true (read from the isApproval extra), updateButtons hides both the cancel and pay
     * buttons whatever the order state.
     */
    private var isApproval: Boolean = false
    /**
     * Payment deadline in epoch millis; 0 means the countdown has not started, and both
     * refreshViews and releaseVelocityTracker test for that before starting it.
     */
    private var expireTime: Long = 0
    /**
     * Set when the remark screen is opened from the payment flow, so that its result resumes
     * payment with the saved payCode.
     */
    private var remarkPending: Boolean = false
    private lateinit var orderNo: String
    /**
     * Request tags, one per kind of call, each built from the class name.
     */
    private val orderInfoTag = javaClass.simpleName + "_get_order_info"
    private val welfareTag = javaClass.simpleName + "_get_welfare"
    private val cancelTag = javaClass.simpleName + "_cancel_order"
    private val companyRuleTag = javaClass.simpleName + "_use_company_rule"
    /**
     * Cleared when the welfare picker returns no coupon, which stops loadOrder and loadWelfare
     * from auto-selecting one again.
     */
    private var welfareEnabled = true
    private var selectedWelfare: WelfareBean? = null
    /**
     * Null until loadWelfare succeeds and a possibly empty list afterwards; updateAmount treats
     * null and empty differently.
     */
    private var welfareList: MutableList<WelfareBean>? = null
    private var payDialog: ChoicePayTypeDialog? = null
    /**
     * Amount handed to the pay dialog; updateAmount recomputes it.
     */
    private var payAmount: Double = 0.toDouble()
    /**
     * 上次点击提交时间
     */
    private var lastSubmitTime: Long = 0
    /**
     * Stops onRefresh from starting a second reload before loadOrder's onFinish sets this back to
     * true.
     */
    private var canRefresh = true
    private var cancelHelper: CancelOrderDialog? = null
    // message 15 reloads the order, message 30 ticks the payment countdown
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                15 ->
                    loadOrder(false, false)
                30 ->
                    releaseVelocityTracker()
            }
        }
    }
    private var payCode: String? = null
    private var priceDetailPop: PriceDetailPopWindow? = null
    private val priceItems = ArrayList<PopWindowPay>()
    /**
     * Maps view ids to the views already looked up, for findViewCached.
     */
    private val viewCache = HashMap<Int, View?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_train_rob_detail)
        // Expects the order number in the "order_no" extra; every request URL is built from it.
        orderNo = intent.getStringExtra("order_no")
        isApproval = intent.getBooleanExtra("isApproval", false)
        initListeners()
        loadOrder(true, false)
    }

    override fun onDestroy() {
        // Drops pending reload and countdown messages so neither runs after the activity is gone.
        handler.removeMessages(15)
        handler.removeMessages(30)
        super.onDestroy()
    }

    private fun initListeners() {
        setImmerseLayout(findViewCached(R.id.toolbar_contain) as LinearLayout)
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))
        ToolbarHelper(this).setTitleWithRightText("", R.mipmap.icon_back_black_2, this, "", this)
        (findViewCached(R.id.train_order_detail_rl_station) as RelativeLayout).setOnClickListener(this)
        (findViewCached(R.id.train_rob_detail_rl_welfare) as RelativeLayout).setOnClickListener(this)
        (findViewCached(R.id.train_rob_detail_rl_remark) as RelativeLayout).setOnClickListener(this)
        (findViewCached(R.id.train_rob_detail_tv_delete) as TextView).setOnClickListener(this)
        (findViewCached(R.id.train_rob_detail_tbv_submit) as TextBorderView).setOnClickListener(this)
        (findViewCached(R.id.train_rob_detail_ll_amount) as LinearLayout).setOnClickListener(this)
        (findViewCached(R.id.train_rob_detail_srl) as SwipeRefreshLayout).setColorSchemeResources(R.color.text_main_blue, R.color.text_main_blue, R.color.text_main_blue)
        (findViewCached(R.id.train_rob_detail_srl) as SwipeRefreshLayout).setOnRefreshListener(this)
    }

    override fun onClick(v: View) {
        // Until the order has loaded only the back button works; every other branch force-unwraps
        // order.
        if (v.id != R.id.toolbar_iv_left && order == null) {
            return
        }
        when (v.id) {
            R.id.toolbar_iv_left -> finish()
            R.id.toolbar_tv_right -> startActivity(Intent(this, TrainTipActivityKT::class.java))
            R.id.train_order_detail_rl_station -> {
                val fromStation = order!!.service_order.from_station
                val toStation = order!!.service_order.to_station
                val trainNo = order!!.service_order.train_no
                // Converts departure_at through CalendarDate into the yyyyMMdd form that goStation
                // receives.
                val date = CalendarDate.parseDate(order!!.service_order.departure_at).yyyyMMdd
                TrainBase.goStation(this, fromStation, toStation, trainNo, date)
            }
            // With a seat secured but no welfare list yet, this tap only loads the list behind a
            // loading dialog; the picker opens on a later tap.
            R.id.train_rob_detail_rl_welfare -> if (order!!.state == "seat_succeed" && welfareList == null) {
                loadWelfare(true)
            } else {
                val intent = Intent(this, WelfareActivity::class.java)
                intent.putExtra("isChoice", true)
                intent.putExtra("order_id", order!!.no)
                if (selectedWelfare != null) {
                    // Passes the current selection so the picker can preselect it; the result
                    // comes back under request code 300.
                    intent.putExtra("welfare_id", selectedWelfare!!.id as Serializable?)
                }

                startActivityForResult(intent, 300)
            }
            // A result of -1 from remainingSeconds is taken to mean the 3-second window since the
            // last submit has passed; otherwise the remaining value is toasted and no dialog
            // opens.
            R.id.train_rob_detail_tbv_submit -> if (DateUtils.remainingSeconds(lastSubmitTime, 3000L) == -1) {
                lastSubmitTime = System.currentTimeMillis()
                // The pay dialog is built once and reused, with only its amount refreshed, so it
                // always shows the latest payAmount.
                if (payDialog == null) {
                    payDialog = ChoicePayTypeDialog(this, this, payAmount)
                } else {
                    payDialog!!.setAmount(payAmount)
                }
                payDialog!!.show()
            } else {
                ToastUtils.show(this, "" + DateUtils.remainingSeconds(lastSubmitTime, 3000L) + "")
            }
            R.id.train_rob_detail_tv_delete -> {
                val cancel_order = findViewCached(R.id.train_rob_detail_tv_delete) as TextView
                // Chooses between deleting the grab request directly and opening the cancel-order
                // dialog, based on the button's current label.
                if ("" == cancel_order.text.toString()) {
                    onResetClicked()
                } else {
                    onSureClicked()
                }
            }
            R.id.train_rob_detail_ll_amount -> {
                // Rebuilds priceItems from the current order before each show, so the popup
                // reflects the latest amounts and coupon.
                buildPriceItems()
                if (priceDetailPop == null) {
                    priceDetailPop = PriceDetailPopWindow(this, priceItems)
                }
                if (priceDetailPop != null) {
                    priceDetailPop!!.show(priceItems, findViewById(R.id.train_rob_detail_rl_bottom))
                }
            }
            R.id.train_rob_detail_rl_remark -> {
                val remark = Intent(this, RemarkActivity::class.java)
                remark.putExtra("order_no", order!!.no)
                remark.putExtra("title", "")
                remark.putExtra("type", 3)
                // The result arrives under request code 600, where the memo fields are copied into
                // order.
                startActivityForResult(remark, 600)
            }
        }
    }

    private fun onSureClicked() {
        // The cancel dialog is created once, and later taps only pass the order number again; on
        // cancellation this screen returns RESULT_OK and closes.
        if (cancelHelper == null) {
            cancelHelper = CancelOrderDialog(this, orderNo, object : CancelCallback {
                override fun onCancelled() {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            })
        } else {
            cancelHelper!!.setOrderNo(orderNo)
        }
        cancelHelper!!.show()
    }

    /**
     * cancel the grab ticket order
     */
    private fun onResetClicked() {
        // Sends a DELETE to the order URL plus "/grab_ticket"; success toasts and closes the
        // screen, failure toasts the exception message.
        val url = "" + ApiUrls.trainOrderUrl + orderNo + "/grab_ticket"
        RequestFactory.delete<ResultResponse<*>>(url).tag(cancelTag).execute(object : DialogCallback<ResultResponse<*>>(this@TrainRobDetailActivityKT, "") {
            override fun onSuccess(response: HttpResponse<ResultResponse<*>>) {
                ToastUtils.show(this@TrainRobDetailActivityKT, "\u53d6\u6d88\u8ba2\u5355\u6210\u529f")
                finish()
            }

            override fun onError(response: HttpResponse<ResultResponse<*>>) {
                ToastUtils.show(this@TrainRobDetailActivityKT, response.exception.message)
            }
        })
    }

    override fun onRefresh() {
        if (canRefresh) {
            val mRefreshLayout = findViewCached(R.id.train_rob_detail_srl) as SwipeRefreshLayout
            mRefreshLayout.isRefreshing = true
            canRefresh = false
            // Passing fromRefresh = true keeps this reload from scheduling another poll, so
            // pulling to refresh never adds a second polling chain.
            loadOrder(false, true)
        }
    }

    private fun loadOrder(firstLoad: Boolean, fromRefresh: Boolean) {
        if (firstLoad) {
            // Only the first load shows the blocking dialog; polls and refreshes run silently.
            showLoadingDialog()
        }
        val url = ApiUrls.trainOrderUrl + orderNo
        RequestFactory.get<ResultResponse<TrainOrderList>>(url).tag(orderInfoTag).execute(object : DialogCallback<ResultResponse<TrainOrderList>>(this@TrainRobDetailActivityKT) {
            override fun onSuccess(response: HttpResponse<ResultResponse<TrainOrderList>>) {
                order = response.body().data
                if (order!!.service_order != null) {
                    refreshViews()
                    // While the order is still waiting (prepending, pending or grabing), the next
                    // poll is queued 10 s out; for example, a grabing order keeps reloading every
                    // 10 s until its state moves on.
                    if ((order!!.state == "prepending" || order!!.state == "pending" || order!!.state == "grabing") && !fromRefresh) {
                        handler.sendEmptyMessageDelayed(15, 1000 * 10L)
                    }
                    // Coupons are fetched automatically only for an unpaid prepending order, and
                    // only while auto-selection is on and nothing is chosen yet.
                    if (welfareEnabled && selectedWelfare == null && order!!.state == "prepending") {
                        if (StringUtils.isEmpty(order!!.pay_state) || order!!.pay_state == "pending") {
                            loadWelfare(false)
                        }
                    }
                } else {
                    // A response without service_order is retried sooner, after 2 s.
                    if (!fromRefresh) {
                        handler.sendEmptyMessageDelayed(15, 2 * 1000L)
                    }
                }
            }

            override fun onError(response: HttpResponse<ResultResponse<TrainOrderList>>) {
                if (!fromRefresh) {
                    // A failed request is retried after 10 s, except when it came from a pull
                    // refresh.
                    handler.sendEmptyMessageDelayed(15, 10 * 1000L)
                }
            }

            override fun onFinish() {
                // Runs after either success or error: it ends the refresh spinner, allows refresh
                // again and closes the loading dialog.
                val mRefreshLayout = findViewCached(R.id.train_rob_detail_srl) as SwipeRefreshLayout
                mRefreshLayout.isRefreshing = false
                canRefresh = true
                hideWaitDialog()
            }
        })
    }

    private fun loadWelfare(isLoading: Boolean) {
        if (isLoading) {
            showLoadingDialog()
        }
        val url = ApiUrls.couponsAltUrl
        // Queries the coupon URL with the order number as a parameter.
        RequestFactory.get<ResultResponse<List<WelfareBean>>>(url).params("", orderNo).tag(welfareTag).execute(object : DialogCallback<ResultResponse<List<WelfareBean>>>(this@TrainRobDetailActivityKT) {
            override fun onSuccess(response: HttpResponse<ResultResponse<List<WelfareBean>>>) {
                // Each success replaces the list, so from here it is non-null even when the server
                // returns no coupons.
                welfareList = ArrayList()
                val bean = response.body().data
                if (bean != null && bean.size > 0) {
                    welfareList!!.addAll(bean)
                    // Auto-selects the first coupon only when nothing is chosen and the user has
                    // not turned coupons off.
                    if (welfareEnabled && selectedWelfare == null) {
                        selectedWelfare = welfareList!![0]
                    }
                } else {
                    // With nothing available, any earlier choice is cleared so the amount falls
                    // back to the full total.
                    selectedWelfare = null
                }
                updateAmount()
            }

            // On failure welfareList stays as it was, so a list that is still null keeps the hint
            // in its not-loaded form.
            override fun onError(response: HttpResponse<ResultResponse<List<WelfareBean>>>) {

            }

            override fun onFinish() {
                hideWaitDialog()
            }
        })
    }


    /**
     * Updates the payment countdown tip and schedules the next tick.
     */
    private fun releaseVelocityTracker() {
        // Sets the deadline once, from expired_at, on the first tick for a seat_succeed order; any
        // other state stops the ticking.
        val tvState = findViewById<View>(R.id.train_rob_detail_tv_state_tip) as TextView
        if (expireTime == 0L && order!!.state == "seat_succeed") {
            expireTime = DateUtils.parseDateTimeMillis(order!!.service_order.expired_at)
        } else if (order!!.state != "seat_succeed") {
            handler.removeMessages(30)
            return
        }
        val nowMillis = System.currentTimeMillis()
        // Shows the remaining time, expireTime minus now, formatted by DateUtils.
        tvState.text = "" + DateUtils.formatMillisWithSeconds(expireTime - nowMillis, true) + "\u5185\u5b8c\u6210\u652f\u4ed8\uff0c\u8d85\u65f6\u8ba2\u5355\u5c06\u5173\u95ed"
        // Ticks again after 1 s while at least a second remains; for example, 1500 ms left
        // reschedules, while 800 ms left marks the order expired locally and redraws it without a
        // reload.
        if (expireTime - nowMillis >= 1000) {
            handler.sendEmptyMessageDelayed(30, 1000)
        } else {
            order!!.state = "expired"
            refreshViews()
        }
    }

    private fun refreshViews() {
        // An issued order is handed to TrainOrderDetailActivityKT and this screen closes, so no
        // other section is drawn.
        if (order!!.state == "issued") {
            startActivity(Intent(this, TrainOrderDetailActivityKT::class.java).putExtra("order_no", order!!.no))
            finish()
        } else {
            updateStateView()
            updateTripInfo()
            updatePassengers()
            updateAmount()
            updateRemarkAndContact()
            updateButtons()
            // Starts the countdown only once: after the first tick expireTime is non-zero, so
            // later redraws do not queue a second chain of message 30.
            if (expireTime == 0L && order!!.state == "seat_succeed") {
                releaseVelocityTracker()
            }
        }
    }

    private fun updateStateView() {
        val mTrainStateIcon = findViewCached(R.id.train_rob_detail_iv_state_icon) as ImageView
        // The three waiting states get the wait icon; every other state gets the hint icon.
        if (order!!.state == "prepending" || order!!.state == "pending" || order!!.state == "grabing") {
            mTrainStateIcon.setImageResource(R.mipmap.train_order_detail_icon_wait)
        } else {
            mTrainStateIcon.setImageResource(R.mipmap.train_order_detail_icon_hint)
        }
        val mTrainState = findViewCached(R.id.train_rob_detail_tv_state) as TextView
        mTrainState.text = order!!.state_name

        if (order!!.state == "prepending") {//待支付
            // The fixed prepending tip is written only while no countdown deadline is recorded, so
            // it never overwrites countdown text.
            if (expireTime == 0L) {
                val mTrainStateTip = findViewCached(R.id.train_rob_detail_tv_state_tip) as TextView
                mTrainStateTip.text = "\u8bf7\u5728\u4e0b\u5355\u540e20\u5206\u949f\u5185\u5b8c\u6210\u4ed8\u6b3e\uff0c\u8d85\u65f6\u5c06\u5bfc\u81f4\u8ba2\u5355\u5931\u6548"
            }
        } else if (order!!.state == "pending" || order!!.state == "grabing") {
            val mTrainStateTip = findViewCached(R.id.train_rob_detail_tv_state_tip) as TextView
            mTrainStateTip.text = "\u62a2\u7968\u6210\u529f\u540e\uff0c\u5c06\u901a\u8fc7\u77ed\u4fe1\u901a\u77e5\u60a8"
        } else if (order!!.state == "issue_failed" || order!!.state == "canceled") {//出票失败或已取消
            val mTrainStateTip = findViewCached(R.id.train_rob_detail_tv_state_tip) as TextView
            mTrainStateTip.text = "\u5982\u6709\u9000\u6b3e\uff0c\u5c06\u57285\u4e2a\u5de5\u4f5c\u65e5\u5185\u8fd4\u8fd8\u81f3\u4ed8\u6b3e\u8d26\u6237\u4e2d"
        } else {
            // The remaining states show a refund tip only when the payment succeeded; otherwise
            // the tip is cleared.
            if (StringUtils.isNotEmpty(order!!.pay_state) && order!!.pay_state == "pay_succeed") {
                val mTrainStateTip = findViewCached(R.id.train_rob_detail_tv_state_tip) as TextView
                mTrainStateTip.text = "\u9000\u6b3e\u5c06\u8fd4\u8fd8\u81f3\u4ed8\u6b3e\u8d26\u6237\u4e2d"
            } else {
                val mTrainStateTip = findViewCached(R.id.train_rob_detail_tv_state_tip) as TextView
                mTrainStateTip.text = ""
            }
        }
    }

    private fun updateTripInfo() {
        val mTrainDetailFrom = findViewCached(R.id.train_order_detail_tv_from_station) as TextView
        mTrainDetailFrom.text = order!!.service_order.from_station
        if (StringUtils.isNotEmpty(order!!.service_order.departure_at)) {
            // departure_at is split on spaces, taking part 0 as the date and part 1 as the time; a
            // value without a space would leave no part 1.
            val start_time = order!!.service_order.departure_at.split(
                    " ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val mTrainDetailFromTime = findViewCached(R.id.train_order_detail_tv_from_time) as TextView
            mTrainDetailFromTime.text = start_time[1]
            val mTrainDetailFromDate = findViewCached(R.id.train_order_detail_tv_from_date) as TextView
            mTrainDetailFromDate.text = start_time[0]
        }
        val mTrainDetailToStation = findViewCached(R.id.train_order_detail_tv_togo_station) as TextView
        mTrainDetailToStation.text = order!!.service_order.to_station
        if (StringUtils.isNotEmpty(order!!.service_order.arrival_at)) {
            val end_time = order!!.service_order.arrival_at.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val mTrainDetailToTime = findViewCached(R.id.train_order_detail_tv_togo_time) as TextView
            mTrainDetailToTime.text = end_time[1]
            val mTrainDetailToDate = findViewCached(R.id.train_order_detail_tv_togo_date) as TextView
            mTrainDetailToDate.text = end_time[0]
        }
        val mTrainDetailTrain = findViewCached(R.id.train_order_detail_tv_station) as TextView
        mTrainDetailTrain.text = order!!.service_order.train_no + ""
        // Hours and minutes of run_time_span come from DateUtils, and the hour figure is shown
        // only when it is greater than zero.
        val hour = DateUtils.getHoursOfMinutes(order!!.service_order.run_time_span, true)
        val mins = DateUtils.getSecondsPart(order!!.service_order.run_time_span, false)
        if (hour > 0) {
            val mTrainDetailTc = findViewCached(R.id.train_order_detail_tv_time_cost) as TextView
            mTrainDetailTc.text = "" + hour + "" + mins + ""
        } else {
            val mTrainDetailTc = findViewCached(R.id.train_order_detail_tv_time_cost) as TextView
            mTrainDetailTc.text = "" + mins + ""
        }
        val mTrainNo = findViewCached(R.id.train_rob_detail_train_no) as TextView
        // Both the train numbers and the seat categories go through buildSeatText, which reorders
        // those lists inside order.
        val trainShift = buildSeatText(order!!.service_order.grab_train_no)
        mTrainNo.text = trainShift
        val mTrainSeat = findViewCached(R.id.train_rob_detail_train_seat) as TextView
        val seatText = buildSeatText(order!!.service_order.grab_seat_category)
        mTrainSeat.text = seatText
    }

    /**
     * Joins the item texts with the item marked main placed first, and colours that first text.
     * The list is reordered in place and must not be empty. If no item is marked main, index 0
     * stays first; if several are marked, the last one wins.
     */
    private fun buildSeatText(robTrainsList: MutableList<RobSelect>): ClickableTextBuilder {
        var maxIndex = 0
        var i = 0
        val seatsBuffer = StringBuffer()
        for (returnTrain in robTrainsList) {
            if (returnTrain.main) {
                maxIndex = i
            }
            i++
        }
        // move the main item to the front so it gets highlighted
        val maxItem = robTrainsList[maxIndex]
        robTrainsList.removeAt(maxIndex)
        robTrainsList.add(0, maxItem)
        for (returnTrain in robTrainsList) {

            seatsBuffer.append(returnTrain.text + "")
        }
        var seatsText = seatsBuffer.toString()
        // Drops the last character of the joined text.
        seatsText = seatsText.substring(0, seatsBuffer.length - 1)
        return ClickableTextBuilder.SpanBuilder(seatsText).addSpan(robTrainsList[0].text, ContextCompat.getColor(this, R.color.text_blue)).build()
    }

    private fun updatePassengers() {
        val mTrainPassenger = findViewCached(R.id.train_rob_detail_lv_passenger) as MyListView
        // Builds a new adapter on each redraw from the current tickets.
        val mTrainPassengerAdapter = TrainPassengerAdapter(this, order!!.service_order.tickets)
        mTrainPassenger.adapter = mTrainPassengerAdapter
    }

    private fun updateAmount() {
        if (order!!.state == "prepending") {//未支付
            // The welfare row is editable only for a prepending order whose payment has not
            // started, meaning pay_state is empty or pending.
            if (StringUtils.isEmpty(order!!.pay_state) || order!!.pay_state == "pending") {
                val mRobWelfare = findViewCached(R.id.train_rob_detail_rl_welfare) as RelativeLayout
                mRobWelfare.visibility = View.VISIBLE
                mRobWelfare.isEnabled = true
                val mRobWelfareIcon = findViewCached(R.id.train_rob_detail_iv_welfare) as ImageView
                mRobWelfareIcon.visibility = View.VISIBLE
                if (selectedWelfare == null) {
                    // A null list means the coupons have not loaded yet; an empty list means none
                    // apply, so the row is disabled and its arrow hidden.
                    if (welfareList == null) {//福利未加载完
                        val mRobWelfareHint = findViewCached(R.id.train_rob_detail_tv_welfare) as TextView
                        mRobWelfareHint.text = ""
                    } else if (welfareList != null && welfareList!!.size == 0) {
                        mRobWelfare.isEnabled = false
                        mRobWelfareIcon.visibility = View.GONE
                        val mRobWelfareHint = findViewCached(R.id.train_rob_detail_tv_welfare) as TextView
                        mRobWelfareHint.text = "\u65e0\u53ef\u7528\u798f\u5229\u5238"
                    } else {
                        val mRobWelfareHint = findViewCached(R.id.train_rob_detail_tv_welfare) as TextView
                        mRobWelfareHint.text = "" + welfareList!!.size + " \u5f20\u53ef\u7528\u798f\u5229\u5238"
                    }
                    // Without a chosen coupon, the full total_amount is due.
                    payAmount = order!!.total_amount
                } else {
                    val mRobWelfareHint = findViewCached(R.id.train_rob_detail_tv_welfare) as TextView
                    mRobWelfareHint.text = "" + selectedWelfare!!.name + "" + StringUtils.formatPrice(selectedWelfare!!.price)
                    // The coupon price is subtracted and clamped at zero; for example, total 120
                    // with a 20 coupon gives 100, and total 50 with an 80 coupon gives 0.
                    if ((order!!.total_amount - selectedWelfare!!.price) <= 0) {
                        payAmount = 0.0
                    } else {
                        payAmount = order!!.total_amount - selectedWelfare!!.price
                    }
                }
            } else {
                // Once payment has begun, the coupon already applied to the order is shown
                // read-only, and amount is used instead of total_amount.
                if (StringUtils.isNotEmpty(order!!.coupon_name)) {
                    val mRobWelfare = findViewCached(R.id.train_rob_detail_rl_welfare) as RelativeLayout
                    mRobWelfare.visibility = View.VISIBLE
                    mRobWelfare.isEnabled = false
                    val mRobWelfareIcon = findViewCached(R.id.train_rob_detail_iv_welfare) as ImageView
                    if (mRobWelfareIcon.visibility == View.GONE) {
                    }
                    val mRobWelfareHint = findViewCached(R.id.train_rob_detail_tv_welfare) as TextView
                    mRobWelfareHint.text = "" + order!!.coupon_name + "" + StringUtils.formatPrice(order!!.coupon_amount)
                    payAmount = order!!.amount
                } else {
                    val mRobWelfare = findViewCached(R.id.train_rob_detail_rl_welfare) as RelativeLayout
                    mRobWelfare.visibility = View.GONE
                    payAmount = order!!.amount
                }
            }
        } else {
            // Uses the same read-only display for every state other than prepending.
            if (StringUtils.isNotEmpty(order!!.coupon_name)) {
                val mRobWelfare = findViewCached(R.id.train_rob_detail_rl_welfare) as RelativeLayout
                mRobWelfare.visibility = View.VISIBLE
                mRobWelfare.isEnabled = false
                val mRobWelfareIcon = findViewCached(R.id.train_rob_detail_iv_welfare) as ImageView
                if (mRobWelfareIcon.visibility == View.GONE) {
                }
                val mRobWelfareHint = findViewCached(R.id.train_rob_detail_tv_welfare) as TextView
                mRobWelfareHint.text = "" + order!!.coupon_name + "" + StringUtils.formatPrice(order!!.coupon_amount)
                payAmount = order!!.amount
            } else {
                val mRobWelfare = findViewCached(R.id.train_rob_detail_rl_welfare) as RelativeLayout
                mRobWelfare.visibility = View.GONE
                payAmount = order!!.amount
            }
        }
        val mRobPayAmount = findViewCached(R.id.train_rob_detail_tv_amount) as TextView
        mRobPayAmount.text = "" + StringUtils.formatPrice(payAmount)
    }

    private fun updateRemarkAndContact() {
        val mRobRemark = findViewCached(R.id.train_rob_detail_tv_remark) as TextView
        // BaseBean.getRemark builds the displayed text from the category, project name and memo.
        mRobRemark.text = BaseBean.getRemark(order!!.memo_category, order!!.project_name, order!!.memo)
        // Remark editing is allowed only for a prepending order that has no memo yet.
        if (order!!.state == "prepending") {
            if (StringUtils.isEmpty(order!!.memo)) {
                val mRobRemarkRl = findViewCached(R.id.train_rob_detail_rl_remark) as RelativeLayout
                mRobRemarkRl.isEnabled = true
                val mRobRemarkIcon = findViewCached(R.id.train_rob_detail_iv_remark) as ImageView
                mRobRemarkIcon.visibility = View.VISIBLE
            } else {
                val mRobRemarkRl = findViewCached(R.id.train_rob_detail_rl_remark) as RelativeLayout
                mRobRemarkRl.isEnabled = false
                val mRobRemarkIcon = findViewCached(R.id.train_rob_detail_iv_remark) as ImageView
                mRobRemarkIcon.visibility = View.GONE
            }
        } else {
            val mRobRemarkRl = findViewCached(R.id.train_rob_detail_rl_remark) as RelativeLayout
            mRobRemarkRl.isEnabled = false
            val mRobRemarkIcon = findViewCached(R.id.train_rob_detail_iv_remark) as ImageView
            mRobRemarkIcon.visibility = View.GONE
        }
        val mRoborderContact = findViewCached(R.id.train_rob_detail_tv_order_contact) as TextView
        mRoborderContact.text = "" + order!!.service_order.contacts + " " + order!!
                .service_order.contact_mobile
        val mRoborderTime = findViewCached(R.id.train_rob_detail_tv_order_time) as TextView
        mRoborderTime.text = order!!.created_at
        val mRoborderNo = findViewCached(R.id.train_rob_detail_tv_order_no) as TextView
        mRoborderNo.text = order!!.no
    }

    private fun updateButtons() {
        var showCancel = false
        // Cancel shows for the four still-open states, or in any state where the server sets
        // can_disable.
        if (order!!.state == "prepending" || order!!.state == "not_started" || order!!.state == "pending" || order!!.state == "grabing") {
            showCancel = true
            val mCancel = findViewCached(R.id.train_rob_detail_tv_delete) as TextView
            mCancel.visibility = View.VISIBLE
            mCancel.text = ""
        } else {
            if (order!!.can_disable) {
                showCancel = true
                val mCancel = findViewCached(R.id.train_rob_detail_tv_delete) as TextView
                mCancel.visibility = View.VISIBLE
                mCancel.text = ""
            }
        }

        if (!showCancel) {
            val mCancel = findViewCached(R.id.train_rob_detail_tv_delete) as TextView
            mCancel.visibility = View.GONE
        }
        var showPay = false
        // Pay shows only for prepending with pay_state empty or pending, the same condition that
        // enables the welfare row.
        if (order!!.state == "prepending") {
            if (StringUtils.isNotEmpty(order!!.pay_state) && order!!.pay_state != "pending") {
                showPay = false
            } else {
                showPay = true
                val mPay = findViewCached(R.id.train_rob_detail_tbv_submit) as TextBorderView
                mPay.visibility = View.VISIBLE
                mPay.text = ""
            }
        }
        if (!showPay) {
            val mPay = findViewCached(R.id.train_rob_detail_tbv_submit) as TextBorderView
            mPay.visibility = View.GONE
        }
        // Approval mode hides both actions last, overriding the settings above.
        if (isApproval) {
            val mCancel = findViewCached(R.id.train_rob_detail_tv_delete) as TextView
            mCancel.visibility = View.GONE
            val mPay = findViewCached(R.id.train_rob_detail_tbv_submit) as TextBorderView
            mPay.visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 100 means a child screen finished the flow, so this one reports success and
        // closes too.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        } else if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            if(order!!.show_dialog){
                val dialog = AdvertsDialog(this, R.layout.hotel_dialog_go, intArrayOf(R.id.hotel_tiaozhuan, R.id.hotel_guanbi,R.id.hotel_button))
                dialog.show()
                dialog.setOnCenterItemClickListener(object : AdvertsDialog.OnCenterItemClickListener {
                    override fun onCenterItemClick(mAdvertsDialog: AdvertsDialog?, v: View?) {
                        when (v!!.id) {
                            R.id.hotel_guanbi -> {
                                mAdvertsDialog!!.dismiss()
                                finish()
                            }
                            R.id.hotel_button -> {
                                // Opens hotel booking and finishes the train order list and train
                                // home screens held in ActivityStack before closing this one.
                                startActivity(Intent(this@TrainRobDetailActivityKT,HotelBookActivity::class.java))
                                ActivityStack.getInstance().finishActivity(TrainOrderListActivityKT::class.java)
                                ActivityStack.getInstance().finishActivity(TrainHomeActivityKT::class.java)
                                finish()
                            }
                        }
                    }
                })
            }else{
                finish()
            }
        } else if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
            // A returned coupon is matched by id against welfareList, so selectedWelfare refers to
            // the loaded instance; if the list is null or has no match, the earlier selection
            // stays.
            val welfare = data?.extras?.get("WelfareBean") as WelfareBean?
            if (welfare != null) {
                welfareEnabled = true
                if (welfareList != null) {
                    for (w in welfareList!!) {
                        if (w.id == welfare.id) {
                            selectedWelfare = w
                        }
                    }
                }
            } else {
                // No coupon returned means the user chose none, which also turns off
                // auto-selection.
                welfareEnabled = false
                selectedWelfare = null
            }
            updateAmount()
        }else if (requestCode == 600 && resultCode == Activity.RESULT_OK) {
            val remarkUse = data?.getStringExtra("remark_use")
            val projectCenter = data?.extras?.get("remark_attri") as ProjectCenter?
            val remarkMemo = data?.getStringExtra("remark_memo")
            // The remark result changes only the local order; the project fields change only when
            // a project was returned.
            order!!.memo = remarkMemo
            order!!.memo_category = remarkUse
            if(projectCenter!=null){
                order!!.project_id = projectCenter.id
                order!!.project_name = projectCenter.name
            }
            updateRemarkAndContact()
            // If the remark screen was opened from the payment flow, payment resumes with the
            // saved code by re-entering onPayTypeSelected, and the memo check now passes.
            if(remarkPending){
                remarkPending = false
                onPayTypeSelected("",payCode)
            }
        }
    }

    /**
     * Implements PayResultListener and is also re-entered after a remark; the code is kept for
     * isLightColor and for that resume.
     */
    override fun onPayTypeSelected(str: String?, code: String?) {

        payCode = code
        // Two labels go straight to confirmation in modes 1 and 2, bypassing the remark and rule
        // checks.
        if ("" == str) {
            isLightColor(1)
        } else if ("" == str) {
            isLightColor(2)
        } else {
            // When the stored WriteNote preference is on, an order without a memo needs a remark
            // first; the flow stops here and resumes from onActivityResult.
            if (PreferenceUtil.getBoolean(this, "EnterPrise_UserInfo", "WriteNote", false)) {
                if (StringUtils.isEmpty(order!!.memo)) {
                    showRemarkDialog()
                    return
                }
            }
            // An order that already has an approval id skips the company rule check.
            if (StringUtils.isNotEmpty(order!!.approve_id)) {
                isLightColor(0)
            } else {
                checkCompanyRule()
            }
        }
    }

    private fun showRemarkDialog() {
        DialogUtils.showConfirmDialog(this, "", "", "", "",
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() },
                DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            // Marks the remark as part of payment, so request 600 continues with
            // onPayTypeSelected.
            remarkPending = true
            val remark = Intent(this, RemarkActivity::class.java)
            remark.putExtra("order_no", order!!.no)
            remark.putExtra("title", "")
            remark.putExtra("type", 3)
            startActivityForResult(remark, 600)
        })
    }


    private fun checkCompanyRule() {
        // Joins the grab seat category names with commas; for example, names A and B give "A,B".
        var grabSeats = ""
        for (i in 0 until order!!.service_order.grab_seat_category.size) {
            if (i == 0) {
                grabSeats = order!!.service_order.grab_seat_category[i].name
            } else {
                grabSeats = grabSeats + "," + order!!.service_order.grab_seat_category[i].name
            }
        }
        // Sends the first character of train_no as the grade parameter.
        val flight_grade = order!!.service_order.train_no.substring(0, 1)
        val url = ApiUrls.trainCanBookUrl(order!!.no, grabSeats, flight_grade)
        RequestFactory.get<ResultResponse<TrainCompanyRule>>(url).tag(companyRuleTag).execute(object : DialogCallback<ResultResponse<TrainCompanyRule>>(this, "") {
            override fun onSuccess(response: HttpResponse<ResultResponse<TrainCompanyRule>>) {
                val companyRule = response.body().data
                // approve_id is checked again when the response arrives; without one, only a
                // can_book rule lets payment continue, and otherwise approval is offered.
                if (!StringUtils.isNotEmpty(order!!.approve_id)) {
                    if (companyRule != null && companyRule.can_book) {
                        isLightColor(0)
                    } else {
                        showApprovalDialog()
                    }
                } else {
                    isLightColor(0)
                }
            }

            override fun onError(response: HttpResponse<ResultResponse<TrainCompanyRule>>) {
                val errorMsg = response.exception.message!!
                if (errorMsg.contains("")) {
                    if (StringUtils.isEmpty(order!!.approve_id)) {
                        showApprovalDialog()
                    } else {
                        isLightColor(0)
                    }
                } else {
                    ToastUtils.show(this@TrainRobDetailActivityKT, response.exception.message)
                }
            }
        })
    }

    /**
     * 显示审批弹框提示
     */
    private fun showApprovalDialog() {
        // Confirming closes the train home, grab booking, grab list and order list screens, then
        // opens approval creation for this order with its formatted total_amount and closes this
        // screen.
        DialogUtils.showConfirmDialog(this, -1, "", "", "", "",
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() },
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    ActivityStack.getInstance().finishActivity(TrainHomeActivityKT::class.java)
                    ActivityStack.getInstance().finishActivity(TrainRobBookActivityKT::class.java)
                    ActivityStack.getInstance().finishActivity(TrainRobListActivityKT::class.java)
                    ActivityStack.getInstance().finishActivity(TrainOrderListActivityKT::class.java)
                    val intent = Intent(this, ApprovalCreateNewActivity::class.java)
                    intent.putExtra("orderNo", order!!.no)
                    intent.putExtra("orderType", "train_order_rob")
                    intent.putExtra("orderPrice", StringUtils.formatPrice(order!!.total_amount))
                    startActivity(intent)
                    finish()
                })
    }


    /**
     * Starts ConfirmPassActivity for this order with pay_type 3, the given mode and the chosen
     * coupon id, if any. A non-empty payCode also adds avoid_close and the code, and the result
     * returns as request 200.
     */
    fun isLightColor(mode: Int) {
        val lightColor = Intent(this, ConfirmPassActivity::class.java)
        lightColor.putExtra("pay_order", order!!.no)
        lightColor.putExtra("pay_type", 3)
        lightColor.putExtra("pay_mode", mode)
        if (selectedWelfare != null) {
            lightColor.putExtra("coupon_id", selectedWelfare!!.id as Serializable?)
        }
        if (StringUtils.isNotEmpty(payCode)) {
            lightColor.putExtra("avoid_close", true)
            lightColor.putExtra("pay_code", payCode)
        }
        startActivityForResult(lightColor, 200)
    }

    private fun buildPriceItems() {
        // Rebuilt from scratch on each popup open, in a fixed order: order amount, per-ticket
        // charge, insurance, service fee, applied coupon, chosen coupon.
        priceItems.clear()
        var showStr = "" + StringUtils.formatPrice(order!!.order_amount)
        var payItem = PopWindowPay("", showStr)
        priceItems.add(payItem)

        // Adds a fixed 30.0 per ticket; for example, 3 tickets give 90.0.
        showStr = "" + StringUtils.formatPrice(30.0 * order!!.service_order.tickets.size)
        payItem = PopWindowPay("", showStr)
        priceItems.add(payItem)

        // Insurance is read from the first ticket and multiplied by the ticket count, so 20.0 for
        // 2 tickets gives 40.0; tickets must not be empty.
        if (order!!.service_order.tickets[0].insurance != null) {
            val insurance_price = order!!.service_order.tickets[0].insurance.price
            val totalInsurance = insurance_price * order!!.service_order.tickets.size
            showStr = "" + StringUtils.formatPrice(totalInsurance)
            payItem = PopWindowPay("",
                    showStr)
            priceItems.add(payItem)
        }
        // The service fee line appears only when the fee is positive.
        if (order!!.service_amount > 0) {//服务费
            showStr = "" + StringUtils.formatPrice(order!!.service_amount)
            payItem = PopWindowPay("", showStr)
            priceItems.add(payItem)
        }
        if (StringUtils.isNotEmpty(order!!.coupon_name)) {//优惠券
            showStr = "" + StringUtils.formatPrice(order!!.coupon_amount)
            payItem = PopWindowPay("",showStr)
            priceItems.add(payItem)
        }

        if (selectedWelfare != null) {//选中了福利
            showStr = "" + StringUtils.formatPrice(selectedWelfare!!.price)
            payItem = PopWindowPay("", showStr)
            priceItems.add(payItem)
        }
    }

    /**
     * Looks a view up once and caches it by id; a null result is stored too, but being null it
     * triggers a fresh lookup next time.
     */
    fun findViewCached(id: Int): View? {
        var viewById: View? = viewCache[id]
        if (viewById == null) {
            viewById = findViewById(id)
            viewCache.put(id, viewById)
        }
        return viewById
    }
}
