/*
 * Shows the details and seat list of one train on a chosen date and lets the user change the date,
 * refresh availability and go on to book, grab tickets or change an existing ticket. onCreate
 * reads the intent extras first, then builds the toolbar, list and date label, binds the train
 * fields, and finally re-runs the station-to-station search for the current date. Every date
 * change, whether from the calendar picker or the previous/next buttons, goes through
 * onActivityResult, which checks the date, stores it in cdToday and runs the search again. A
 * search result replaces trains and the adapter's data when the same train number is found. Seat
 * clicks in the adapter come back through showSeatPriceTip and handleBook, which lead to
 * checkSeatAndNavigate.
 */
package com.elrevex.enterprisehouse100.train.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.train.adapter.SeatListAdapter
import com.elrevex.enterprisehouse100.train.bean.TrainBase
import com.elrevex.enterprisehouse100.train.bean.TrainOrderList
import com.elrevex.enterprisehouse100.train.bean.trainlist.Seat
import com.elrevex.enterprisehouse100.train.bean.trainlist.TrainServiceList
import com.elrevex.enterprisehouse100.train.bean.trainlist.Trains
import com.elrevex.enterprisehouse100.train.station.TrainStation
import com.elrevex.enterprisehouse100.train.trainscreen.SeatPriceTipDialog
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate
import com.elrevex.enterprisehouse100.unified.calendar.CalendarPicker
import com.elrevex.enterprisehouse100.util.DateUtils
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.ToolbarHelper

import java.io.Serializable

class TrainDetailActivityKT : BaseActivity() {
    private var seatPriceDialog: SeatPriceTipDialog? = null
    /**
     * Index into the order's tickets; read from the intent only when isEndorse is set, and only
     * passed on to the endorse screen.
     */
    private var position: Int = 0
    private lateinit var trains: Trains
    private lateinit var cdToday: CalendarDate
    /**
     * Starts from the intent and is replaced after each successful search, so the next screen gets
     * the key of the latest query.
     */
    private lateinit var queryKey: String
    private var isEndorse: Boolean = false
    private lateinit var order: TrainOrderList
    /**
     * -1 means no approval: the date buttons stay inactive, and the seat choice is checked against
     * the approved ticket.
     */
    private var approveId: Int = 0
    private lateinit var approveItemId: String
    /**
     * order and approveItemId stay unset unless the intent carries an approval or an endorsement.
     * Every read of order in this class is guarded by one of those two flags.
     */
    private lateinit var adapter: SeatListAdapter

    /**
     * The order matters: the adapter built in onSureClicked needs trains and cdToday from
     * parseIntentExtras. The request at the end re-binds the views once it returns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_train_detail)
        this.parseIntentExtras()
        this.onSureClicked()
        this.bindTrainInfo()
        this.releaseVelocityTracker()
    }

    private fun parseIntentExtras() {
        // The caller must supply extras holding a CalendarDate and a Trains, because the !! and
        // the casts throw otherwise.
        cdToday = this.getIntent().extras!!.get("CalendarDate") as CalendarDate
        trains = this.getIntent().extras!!.get("trains") as Trains
        queryKey = this.getIntent().getStringExtra("queryKey")
        approveId = this.getIntent().getIntExtra("approve_id", -1)
        isEndorse = this.getIntent().getBooleanExtra("isEndorse", false)
        // The order is read again in the endorse branch, so a caller that sends both approval and
        // endorsement extras gets the same object twice.
        if (approveId != -1) {
            order = getIntent().extras!!.get("TrainOrderList") as TrainOrderList
            approveItemId = getIntent().getStringExtra("approve_item_id")
        }
        if (this.isEndorse) {
            position = getIntent().getIntExtra("position", 0)
            order = getIntent().extras!!.get("TrainOrderList") as TrainOrderList
        }
    }

    private fun onSureClicked() {
        this.setImmerseLayout(this.findViewById(R.id.toolbar_contain) as LinearLayout)
        val helper = ToolbarHelper(this, true)
        helper.setTitleWithRightIcon("车次详情", R.mipmap.icon_back_white_2, this, R.mipmap.icon_calendar_white, this)
        helper.titleView.setTextColor(ContextCompat.getColor(this, R.color.white))
        (this.findViewById(R.id.train_detail_tv_station) as android.widget.TextView).setOnClickListener(this)
        if (this.approveId == -1) {
            (this.findViewById(R.id.train_detail_ll_before) as android.widget.LinearLayout).setOnClickListener(this)
            (this.findViewById(R.id.train_detail_ll_after) as android.widget.LinearLayout).setOnClickListener(this)
            (this.findViewById(R.id.train_detail_ll_today) as android.widget.LinearLayout).setOnClickListener(this)
            val imagaRight = helper.rightIcon
            imagaRight.visibility = View.VISIBLE
        } else {
            val imagaRight = helper.rightIcon
            imagaRight.visibility = View.GONE
        }
        // The adapter gets the seats reordered by TrainBase.getListSeatOrder, plus the sale flag
        // and the endorse mode, which decide how each row's button behaves.
        adapter = SeatListAdapter(this, TrainBase.getListSeatOrder(trains.tickets), trains.saleFlag, isEndorse)
        (this.findViewById(R.id.train_detail_lv) as android.widget.ListView).adapter = adapter
        val atvToday = this.findViewById(R.id.train_service_tv_day) as android.widget.TextView
        atvToday.text = cdToday.MM_dd + " " + DateUtils.getWeekdayName(cdToday)
        val tv = this.findViewById(R.id.train_detail_tv_attation) as android.widget.TextView
        tv.isSelected = true
        if (this.approveId != -1) {
            (this.findViewById(R.id.train_detail_ll_before) as android.widget.LinearLayout).alpha = 0.6f
            (this.findViewById(R.id.train_detail_ll_after) as android.widget.LinearLayout).alpha = 0.6f
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The calendar icon and the "today" button both open the picker; the previous/next
            // buttons shift the date by one day.
            R.id.toolbar_iv_right -> this.onResetClicked()
            R.id.toolbar_iv_left -> this.finish()
            R.id.train_detail_tv_station -> if (trains != null) {
                TrainBase.goStation(this, trains.fromStation, trains.toStation, trains.trainNo, cdToday.yyyyMMdd)
            }
            R.id.train_detail_ll_before -> this.shiftDate(-1)
            R.id.train_detail_ll_after -> this.shiftDate(1)
            R.id.train_detail_ll_today -> this.onResetClicked()
        }
    }

    /**
     * Marks the days 30 through 74 from now as "可抢" (grab-able) in the picker: the start is today
     * plus 30, and 45 steps follow, so 30 + 44 = 74. This matches the 74-day limit checked in
     * onActivityResult. Request code 100 routes the picked date back to onActivityResult.
     */
    private fun onResetClicked() {
        val dateList = HashMap<String, String>()
        val calendarToday = CalendarDate()
        calendarToday.day += 30
        for (i in 0..44) {
            dateList[calendarToday.yyyy_MM_dd] = "可抢"
            calendarToday.day++
        }
        CalendarPicker.start(this, 75, cdToday, dateList, 100)
    }

    /**
     * Copies cdToday so the current date is left alone until the new one passes the checks. It
     * then feeds a one-element list to onActivityResult, so a shifted date gets the same checks as
     * a picked one. For example, shifting back from today is turned away with the "today or later"
     * toast.
     */
    private fun shiftDate(day: Int) {
        val date = CalendarDate(cdToday.year, cdToday.month, cdToday.day)
        date.day += day
        val list = ArrayList<CalendarDate>()
        list.add(date)
        this.onActivityResult(100, Activity.RESULT_OK, Intent().putExtra("CalendarDate", list as Serializable))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            val todayCD = CalendarDate()
            // Only the first date in the returned list is used.
            val list = data?.extras!!.get("CalendarDate") as ArrayList<CalendarDate>
            val cd = list[0]
            // A CalendarDate built with no arguments stands for the current day. The toast shows
            // that a compare result of 2 here means the picked date lies before today.
            if (CalendarDate.compare(cd, todayCD) == 2) {
                ToastUtils.show(this, "只能查看当天及以后的车次")
            } else {
                // Moves the bound to 74 days from today; the second compare uses that bound to
                // turn away dates that the toast calls beyond two months.
                todayCD.day += 74
                if (CalendarDate.compare(todayCD, cd) == 2) {
                    ToastUtils.show(this, "只能查看两个月之内的车次信息")
                } else {
                    if (isEndorse) {
                        //距当前车次发车不足48小时时，不能改签到原发车日期之后的车次
                        val current = CalendarDate.parseDate(order.service_order.departure_at)!!
                        val currTime = DateUtils.parseMillis(current.yyyy_MM_dd, "yyyy-MM-dd")
                        val nowTime = System.currentTimeMillis()
                        val queryTime = DateUtils.parseMillis(cd!!.yyyy_MM_dd, "yyyy-MM-dd")
                        if (currTime - nowTime < 48 * 60 * 60 * 1000 && CalendarDate.compare(current, cd) == 2 && currTime - queryTime < 48 * 60 * 60 * 1000) {
                            ToastUtils.show(this, "距离当前车次发车时间不满48小时，无法改签发车日期之后的日期的车次。")
                            return
                        }
                    }
                    // The new date is stored only after every check passes. The label, adapter and
                    // search then follow from it.
                    cdToday = cd
                    val atvToday = this.findViewById(R.id.train_service_tv_day) as android.widget.TextView
                    atvToday.text = cdToday.MM_dd + " " + DateUtils.getDayLabel(cdToday)
                    adapter.notifyDataSetChanged()
                    this.releaseVelocityTracker()
                }
            }
        }
    }

    /**
     * Sends a GET search for the current from and to stations on cdToday's date, behind a progress
     * dialog. On success with a non-empty list, it saves the new queryKey and looks for the entry
     * with the same train number. If one is found, that entry replaces trains and the adapter's
     * seat data; if not, the old train stays. bindTrainInfo runs either way. On failure the
     * exception message is shown as a toast.
     */
    private fun releaseVelocityTracker() {
        RequestFactory.get<ResultResponse<TrainServiceList>>(ApiUrls.trainSearchUrl(trains.fromStation, trains.toStation, cdToday.yyyyMMdd))
                .tag(javaClass.simpleName + "_get_data")
                .execute(object : DialogCallback<ResultResponse<TrainServiceList>>(this@TrainDetailActivityKT, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<TrainServiceList>>) {
                        val data = response.body().data
                        if (data?.trains != null && data.trains.size > 0) {
                            this@TrainDetailActivityKT.queryKey = data.queryKey
                            val list = data.trains
                            var i = 0
                            val s = list.size
                            while (i < s) {
                                if (list[i].trainNo == trains.trainNo) {
                                    trains = list[i]
                                    val mListData = TrainBase.getListSeatOrder(trains.tickets)
                                    adapter.setData(mListData)
                                    break
                                }
                                i++
                            }
                        }
                        bindTrainInfo()
                    }

                    override fun onError(response: HttpResponse<ResultResponse<TrainServiceList>>) {
                        ToastUtils.show(this@TrainDetailActivityKT, response.exception.message)
                    }
                })
    }

    private fun bindTrainInfo() {
        if (trains != null) {
            (this.findViewById(R.id.train_detail_tv_from) as android.widget.TextView).text = trains.fromStation
            (this.findViewById(R.id.train_detail_tv_from_time) as android.widget.TextView).text = trains.fromTime
            (this.findViewById(R.id.train_detail_tv_from_date) as android.widget.TextView).text = cdToday.month_day


            (this.findViewById(R.id.train_detail_tv_togo) as android.widget.TextView).text = trains.toStation
            (this.findViewById(R.id.train_detail_tv_togo_time) as android.widget.TextView).text = trains.toTime
            //设置出发和到达日期
            if (StringUtils.isEmpty(trains.runTimeSpan) || StringUtils.isEmpty(trains.toTime) || StringUtils.isEmpty(trains.fromTime)) {
                (this.findViewById(R.id.train_detail_tv_togo_date) as android.widget.TextView).text = cdToday.month_day
            } else {
                // runTimeSpan is a count of minutes added to the departure date and time. For
                // example, 22:00 plus 180 minutes gives an arrival date one day after cdToday.
                val minuteValue = Integer.valueOf(trains.runTimeSpan)
                val arrivalDay = DateUtils.addMinutesToDate(cdToday, trains.fromTime, minuteValue!!)
                (this.findViewById(R.id.train_detail_tv_togo_date) as android.widget.TextView).text = arrivalDay!!.month_day
            }
            (this.findViewById(R.id.train_detail_tv_no) as android.widget.TextView).text = trains.trainNo
            (this.findViewById(R.id.train_detail_tv_cost) as android.widget.TextView).text = DateUtils.formatMinuteString(trains.runTimeSpan)

            //region 无票时显示该车次预售时间，并增加可抢提示
            if (StringUtils.isNotEmpty(trains.saleDateTime) && (trains.saleFlag == 2 || trains.saleFlag == 3)) {
                (this.findViewById(R.id.train_detail_tv_book_tip) as TextView).visibility = View.VISIBLE
                // saleFlag 2 shows the sale start time with "开售即抢" (grab when sale opens). Flag 3
                // shows "暂售至" (sold until) with the same time. Any other flag, or an empty
                // saleDateTime, hides the tip.
                if (trains.saleFlag == 2) {
                    (this.findViewById(R.id.train_detail_tv_book_tip) as TextView).text = DateUtils.reformatDate(trains.saleDateTime, "yyyy-MM-dd HH:mm:ss", "MM-dd HH:mm") + " 起售，开售即抢";
                } else {
                    (this.findViewById(R.id.train_detail_tv_book_tip) as TextView).text = "暂售至 " + DateUtils.reformatDate(trains.saleDateTime, "yyyy-MM-dd HH:mm:ss", "MM-dd HH:mm");
                }
            } else {
                (this.findViewById(R.id.train_detail_tv_book_tip) as TextView).visibility = View.GONE
            }
            //endregion

            adapter.setMode(trains.saleFlag)
            // The sale flag is passed to the adapter as its mode again here, because a search may
            // have replaced trains with a different flag.
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Keeps one dialog for the life of the activity. The first call creates it, and later calls
     * only update its seat and flag before showing it.
     */
    fun showSeatPriceTip(seat: Seat, King: Boolean) {
        if (seatPriceDialog == null) {
            seatPriceDialog = SeatPriceTipDialog(this, seat, King)
        } else {
            seatPriceDialog!!.update(seat, King)
        }
        seatPriceDialog!!.show()
    }

    /**
     * The two labels "去抢票" and "预约抢票" lead to the ticket-grab screen. Before that, the seats in
     * trains.tickets are reordered and setSeatAndPrice is called, so the serialized train carries
     * them. Any other label leads to normal booking, with a warning first when fewer than 10 seats
     * remain: for example, 6 seats shows the dialog, and its "我知道了" button dismisses it and
     * continues.
     */
    fun handleBook(buttonText: String, seat: Seat) {
        if ("去抢票" == buttonText || "预约抢票" == buttonText) {
            trains.tickets.seats = TrainBase.getListSeatOrder(trains.tickets)
            trains.tickets.setSeatAndPrice()

            val intent = Intent(this, TrainRobBookActivityKT::class.java)
            intent.putExtra("Trains", trains as Serializable)
            intent.putExtra("Seats", seat as Serializable)
            intent.putExtra("CalendarDate", cdToday as Serializable)
            intent.putExtra("from", TrainStation(trains.fromStation, trains.fromStationCode) as Serializable)
            intent.putExtra("togo", TrainStation(trains.toStation, trains.toStationCode) as Serializable)
            intent.putExtra("queryKey", queryKey)

            intent.putExtra("title", "新增抢票")
            startActivity(intent)
        } else {
            if (seat.seats < 10) {
                DialogUtils.showDialog(this, "余票不足十张，建议选择其他车次哦", "我知道了", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        dialog.dismiss()
                        checkSeatAndNavigate(seat)
                    }
                })
            } else {
                checkSeatAndNavigate(seat)
            }

        }
    }

    /**
     * With an approval, a seat passes when it and the approved ticket both belong to the same
     * sleeper group, matched by name in the order listed: 高级动卧, 高级软卧, 动卧, 软卧, 硬卧. Otherwise a seat
     * with a different name is refused unless its price is strictly below the approved ticket's
     * price. The approved ticket is always the first ticket of the order.
     */
    fun checkSeatAndNavigate(seat: Seat) {
        if (approveId != -1) {
            if (seat.seatName.contains("高级动卧") && order.service_order.tickets[0].seat_category_name.contains("高级动卧")) {

            } else if (seat.seatName.contains("高级软卧") && order.service_order.tickets[0].seat_category_name.contains("高级软卧")) {

            } else if (seat.seatName.contains("动卧") && order.service_order.tickets[0].seat_category_name.contains("动卧")) {

            } else if (seat.seatName.contains("软卧") && order.service_order.tickets[0].seat_category_name.contains("软卧")) {

            } else if (seat.seatName.contains("硬卧") && order.service_order.tickets[0].seat_category_name.contains("硬卧")) {

            } else {
                // 坐席与审批不同时，只允许比审批价格更低的坐席
                if (seat.seatName != order.service_order.tickets[0].seat_category_name) {
                    if (seat.seatName == order.service_order.tickets[0].seat_category_name || !(seat.price < order.service_order.tickets[0].price)) {
                        ToastUtils.show(this, "所选坐席和审批内容不符")
                        return
                    }
                }

            }

        }

        // An endorsement opens the change screen with the ticket position and the order. Otherwise
        // the order screen opens. Both get the query key, the train, the seat and the date, and an
        // approval adds its order and ids on top.
        var intent: Intent
        if (isEndorse) {
            intent = Intent(this, TrainEndorseActivityKT::class.java)
            intent.putExtra("position", position)
            intent.putExtra("TrainOrderList", order as Serializable)
        } else {
            intent = Intent(this, TrainOrderActivityKT::class.java)
        }
        intent.putExtra("queryKey", queryKey)
        intent.putExtra("trains", trains as Serializable)
        intent.putExtra("seat", seat as Serializable)
        intent.putExtra("CalendarDate", cdToday as Serializable)
        if (approveId != -1) {
            intent.putExtra("TrainOrderList", order as Serializable)
            intent.putExtra("approve_id", approveId)
            intent.putExtra("approve_item_id", approveItemId)
        }

        this.startActivity(intent)
    }
}
