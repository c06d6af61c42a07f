/*
 * Shows a ticket change request for one ticket of an existing train order, with the newly chosen
 * train in the top block and the originally booked train in the bottom block, and submits the
 * change. onCreate calls parseIntent first, because the lateinit fields it fills are read by every
 * later method and click handler. Confirming the fee dialog either posts the change at once when
 * the order has an approve_id, or first asks the server whether company rules allow the new train
 * and seat. A successful post finishes the related train screens tracked by ActivityStack and
 * opens a new order list. Tapping either block opens that train's timetable.
 */
package com.elrevex.enterprisehouse100.train.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ActivityStack
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.train.bean.Login12306
import com.elrevex.enterprisehouse100.train.bean.TrainBase
import com.elrevex.enterprisehouse100.train.bean.TrainCompanyRule
import com.elrevex.enterprisehouse100.train.bean.TrainOrderList
import com.elrevex.enterprisehouse100.train.bean.creat.Tickets
import com.elrevex.enterprisehouse100.train.bean.trainlist.Seat
import com.elrevex.enterprisehouse100.train.bean.trainlist.Trains
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate
import com.elrevex.enterprisehouse100.util.DateUtils
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper

/**
 * 改签申请
 */
class TrainEndorseActivityKT : BaseActivity(){
    /**
     * Index into trainOrder.service_order.tickets that picks the passenger ticket being changed;
     * it is 0 when the intent has no "position" extra.
     */
    private var position: Int = 0
    private lateinit var seat: Seat
    private lateinit var trains: Trains
    /**
     * Passed through unchanged as the query_key parameter in commitEndorse.
     */
    private lateinit var queryKey: String
    /**
     * Departure date of the new train; it feeds the top block's dates, the train_at parameter and
     * the top timetable lookup.
     */
    private lateinit var calendarDate: CalendarDate
    private lateinit var trainOrder: TrainOrderList
    private lateinit var ticket: Tickets

    /**
     * setContentView must come before the findViewById calls, and parseIntent before both helpers,
     * since reading an unset lateinit field throws UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_train_endorse)
        parseIntent()
        onSureClicked()
        onResetClicked()
    }

    private fun parseIntent() {
        // The extras!! and the casts throw if the launching intent lacks a key or holds another
        // type under it; there is no fallback.
        calendarDate = intent.extras!!["CalendarDate"] as CalendarDate
        queryKey = intent.getStringExtra("queryKey")
        trains = intent.extras!!["trains"] as Trains
        seat = intent.extras!!["seat"] as Seat
        position = intent.getIntExtra("position", 0)
        trainOrder = intent.extras!!["TrainOrderList"] as TrainOrderList
        // Throws IndexOutOfBoundsException if position is outside the order's tickets list.
        ticket = trainOrder.service_order.tickets[position]
    }

    /**
     * Sets up the immersive toolbar titled with the new train number, such as "G1234（改签）", and
     * makes this activity the click listener of the submit button and both timetable blocks, so
     * their taps arrive in onClick.
     */
    private fun onSureClicked() {
        setImmerseLayout(findViewById<LinearLayout>(R.id.toolbar_contain))
        val toolbarHelper = ToolbarHelper(this, true)
        toolbarHelper.setTitleWithLeftIcon("${trains.trainNo}（改签）", R.mipmap.icon_back_white_2, this)
        toolbarHelper.titleView.setTextColor(ContextCompat.getColor(this, R.color.white))
        findViewById<TextBorderView>(R.id.train_endorse_tbv_submit).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.train_endorse_rl_station_top).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.train_endorse_rl_station_bot).setOnClickListener(this)
    }

    /**
     * Fills the top block from trains, seat and calendarDate and the bottom block from the
     * original service order; both blocks show the same passenger from ticket.
     */
    private fun onResetClicked() {
        findViewById<TextView>(R.id.train_endorse_tv_from_station_top).text = trains.fromStation
        findViewById<TextView>(R.id.train_endorse_tv_from_time_top).text = trains.fromTime
        findViewById<TextView>(R.id.train_endorse_tv_from_date_top).text = calendarDate.yyyy_MM_dd
        findViewById<TextView>(R.id.train_endorse_tv_togo_station_top).text = trains.toStation
        findViewById<TextView>(R.id.train_endorse_tv_togo_time_top).text = trains.toTime
        // The arrival date is computed only when all three fields are non-empty: runTimeSpan
        // minutes are added to the departure date at fromTime, so fromTime "22:00" with
        // runTimeSpan "600" lands at 08:00 on the next calendar day. Otherwise the departure day
        // is shown.
        if (!StringUtils.isEmpty(trains.runTimeSpan) && !StringUtils.isEmpty(trains.toTime) && !StringUtils.isEmpty(trains.fromTime)) {
            // 增加路程时间日期
            val date = DateUtils.addMinutesToDate(calendarDate, trains.fromTime, Integer.valueOf(trains.runTimeSpan))
            findViewById<TextView>(R.id.train_endorse_tv_togo_date_top).text = date!!.MM_dd
        } else {
            findViewById<TextView>(R.id.train_endorse_tv_togo_date_top).text = calendarDate.MM_dd
        }
        findViewById<TextView>(R.id.train_endorse_tv_station_top).text = "${trains.trainNo}时刻表"
        findViewById<TextView>(R.id.train_endorse_tv_time_cost_top).text = DateUtils.formatMinuteString(trains.runTimeSpan)
        findViewById<TextView>(R.id.train_endorse_tv_seat_top).text = seat.seatName
        findViewById<TextView>(R.id.train_endorse_tv_passenger_top).text = ticket.passenger.name

        findViewById<TextView>(R.id.train_endorse_tv_from_station_bot).text = trainOrder.service_order.from_station
        var departureDates: Array<String>? = null
        var toGoDates: Array<String>? = null
        // departure_at and arrival_at are split on spaces with trailing empty pieces dropped, so a
        // value shaped like "D 08:30" gives the two parts date and time.
        if (StringUtils.isNotEmpty(trainOrder.service_order.departure_at)) {
            departureDates = trainOrder.service_order.departure_at.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        }
        if (StringUtils.isNotEmpty(trainOrder.service_order.arrival_at)) {
            toGoDates = trainOrder.service_order.arrival_at.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        }
        // Views are filled only when exactly two parts result; any other shape leaves the layout's
        // own text in place.
        if (departureDates != null && departureDates.size == 2) {
            findViewById<TextView>(R.id.train_endorse_tv_from_time_bot).text = departureDates[1]
            findViewById<TextView>(R.id.train_endorse_tv_from_date_bot).text = departureDates[0]
        }
        findViewById<TextView>(R.id.train_endorse_tv_togo_station_bot).text = trainOrder.service_order.to_station
        if (toGoDates != null && toGoDates.size == 2) {
            findViewById<TextView>(R.id.train_endorse_tv_togo_time_bot).text = toGoDates[1]
            findViewById<TextView>(R.id.train_endorse_tv_togo_date_bot).text = toGoDates[0]
        }
        findViewById<TextView>(R.id.train_endorse_tv_station_bot).text = "${trainOrder.service_order.train_no}时刻表"
        findViewById<TextView>(R.id.train_endorse_tv_time_cost_bot).text = DateUtils.formatMinuteString(trainOrder.service_order.run_time_span)
        // The bottom seat text comes from the ticket's seat_category_name, while the top uses the
        // chosen seat's seatName.
        findViewById<TextView>(R.id.train_endorse_tv_seat_bot).text = ticket.seat_category_name
        findViewById<TextView>(R.id.train_endorse_tv_passenger_bot).text = ticket.passenger.name
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.toolbar_iv_left -> finish()
            // The change goes ahead only from the dialog button's callback, which dismisses the
            // dialog before either branch runs.
            R.id.train_endorse_tbv_submit ->
                DialogUtils.showDialog(this@TrainEndorseActivityKT, "改签需支付改签新票票价及改签手续费，原票实付价格将在改签成功后退还至原账户", "我知道了",
                        DialogInterface.OnClickListener { di, i ->
                            // 1 判断是否免审批
                            di.dismiss()
                            // A non-empty approve_id skips the rule check and posts directly; an
                            // empty one goes through releaseVelocityTracker, which posts only when
                            // the server reports can_book.
                            if (StringUtils.isNotEmpty(trainOrder.approve_id)) {
                                // 需要审批，提交申请
                                commitEndorse()
                            } else {
                                // 1 判断是否符合规则
                                // 符合规则，提交申请
                                releaseVelocityTracker()
                            }
                        })
            R.id.train_endorse_rl_station_top -> { // 本次出行列车时刻表
                val top_from_station = trains.fromStation
                val top_to_station = trains.toStation
                val top_train_no = trains.trainNo
                // Both timetable branches pass the date as yyyyMMdd; the top one uses the new
                // travel date.
                val top_train_date = calendarDate.yyyyMMdd
                goStation(top_from_station, top_to_station, top_train_no, top_train_date)
            }
            R.id.train_endorse_rl_station_bot -> { // 改签前列车时刻表
                // The original train's date is parsed from the full departure_at value of the
                // order.
                val train_date = CalendarDate.parseDate(trainOrder.service_order.departure_at).yyyyMMdd
                val from_station = trainOrder.service_order.from_station
                val to_station = trainOrder.service_order.to_station
                val train_no = trainOrder.service_order.train_no
                goStation(from_station, to_station, train_no, train_date)
            }
        }
    }

    /**
     * Delegates to TrainBase.goStation with this activity as the context.
     */
    private fun goStation(fromStation: String, toStation: String, trainNo: String, trainDate: String) {
        TrainBase.goStation(this, fromStation, toStation, trainNo, trainDate)
    }

    //检查用票规则
    private fun releaseVelocityTracker() {
        // Asks the server whether the new seat code and train type are allowed for order number
        // no; only a positive answer leads to commitEndorse.
        val no = trainOrder.no
        // The same Seat.getSeatCode conversion feeds seat_class in commitEndorse, so the seat
        // checked here matches the seat submitted.
        var seatStr: String = Seat.getSeatCode(seat.seatName)
        val trainNo = trains.trainNo
        // Only the first character of the new train number is sent, e.g. "G1234" gives "G".
        // An empty trainNo throws StringIndexOutOfBoundsException.
        val trainStr = trainNo.substring(0, 1)
        val getRequest = RequestFactory.get<ResultResponse<TrainCompanyRule>>(ApiUrls.trainCanBookUrl(no, seatStr, trainStr))
        // Tags are the class name plus a suffix, which tells the rule check and the submit request
        // apart.
        getRequest.tag(javaClass.simpleName + "_company_use_rule")
                .execute(object : DialogCallback<ResultResponse<TrainCompanyRule>>(this, "") {
                    public override fun onSuccess(response: HttpResponse<ResultResponse<TrainCompanyRule>>) {
                        val can_book = response.body().data
                        // Null data is handled like can_book false: a toast is shown and nothing
                        // is submitted.
                        if (can_book != null && can_book.can_book) {
                            //符合规则，提交申请
                            commitEndorse()
                        } else {
                            ToastUtils.show(this@TrainEndorseActivityKT, "当前火车票不符合企业订票规则")
                        }
                    }

                    override fun onError(response: HttpResponse<ResultResponse<TrainCompanyRule>>) {
                        // Only the exception message is shown; the screen stays open, so the user
                        // can submit again.
                        ToastUtils.show(this@TrainEndorseActivityKT, response.exception.message)
                    }
                })
    }

    // 提交改签申请
    private fun commitEndorse() {
        // The URL is built from the order number and the chosen ticket's id, and the parameters
        // describe the new train, stations, date and seat.
        val orderNo = trainOrder.no
        val orderId = ticket.id
        val url = ApiUrls.promotionServiceOrderUrl(orderNo, orderId)
        val postRequest = RequestFactory.post<ResultResponse<Login12306>>(url)
        postRequest.tag(this@TrainEndorseActivityKT.javaClass.simpleName + "_commit_endorse")
                .params("query_key", queryKey)// 列车出行记录的query_key
                .params("from_station", trains.fromStationCode)// 改签后出发车站
                .params("to_station", trains.toStationCode)// 改签后到达车站
                .params("train_no", trains.trainNo)// 改签后车次
                .params("train_at", calendarDate.yyyyMMdd)// 改签后出发日期，yyyyMMdd
                .params("seat_class", Seat.getSeatCode(seat.seatName))// 改签后舱位
                .execute(object : DialogCallback<ResultResponse<Login12306>>(this@TrainEndorseActivityKT, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<Login12306>>) {
                        // Finishes any order list, order detail, service and train detail screens
                        // tracked by ActivityStack, then starts a new order list and finishes this
                        // screen, so the flow ends on the new list.
                        ActivityStack.getInstance().finishActivity(TrainOrderListActivityKT::class.java)
                        ActivityStack.getInstance().finishActivity(TrainOrderDetailActivityKT::class.java)
                        ActivityStack.getInstance().finishActivity(TrainServiceActivityKT::class.java)
                        ActivityStack.getInstance().finishActivity(TrainDetailActivityKT::class.java)
                        val intent = Intent(this@TrainEndorseActivityKT, TrainOrderListActivityKT::class.java)
                        startActivity(intent)
                        finish()
                    }

                    override fun onError(response: HttpResponse<ResultResponse<Login12306>>) {
                        // On failure the order screens stay as they were and only the exception
                        // message is shown.
                        ToastUtils.show(this@TrainEndorseActivityKT, response.exception.message)
                    }
                })
    }
}
