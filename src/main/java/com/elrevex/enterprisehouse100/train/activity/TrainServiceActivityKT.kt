/*
 * Shows the trains running between two stations on a chosen date, sorts them with three tabs,
 * filters them through a screen dialog, and opens detail, grab-ticket and interval screens for a
 * tapped train. onCreate reads the intent extras and binds the views. It then sends the starting
 * date through onActivityResult, which checks the date and calls requestServiceList. A successful
 * response fills allTrains and runs switchTab, which writes the sorted or filtered displayTrains
 * into the adapter and ends in refreshList. serviceList and screenDialog are both built from the
 * last response and are set back to null when the stations change. The approval and endorse modes,
 * chosen by extras, lock some controls and add extras to the detail intent.
 */
package com.elrevex.enterprisehouse100.train.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.CardView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.flight.city.CityCodeHelper
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.train.adapter.TrainListAdapter
import com.elrevex.enterprisehouse100.train.bean.TrainBase
import com.elrevex.enterprisehouse100.train.bean.TrainOrderList
import com.elrevex.enterprisehouse100.train.bean.trainlist.TrainServiceList
import com.elrevex.enterprisehouse100.train.bean.trainlist.Trains
import com.elrevex.enterprisehouse100.train.station.TrainStation
import com.elrevex.enterprisehouse100.train.trainscreen.TrainOrderBean
import com.elrevex.enterprisehouse100.train.trainscreen.TrainScreenCallback
import com.elrevex.enterprisehouse100.train.trainscreen.TrainScreenDialog
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate
import com.elrevex.enterprisehouse100.unified.calendar.CalendarPicker
import com.elrevex.enterprisehouse100.util.DateUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.EmptyLayout
import java.io.Serializable

/**
 * Implements the pull-to-refresh listener and TrainScreenCallback, so the screen dialog can report
 * a confirm tap and its filter result back here. Every view listener set to this leads into the
 * overridden onClick.
 */
class TrainServiceActivityKT : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, TrainScreenCallback {

    /**
     * Index of the active sort tab, from 0 to 2. switchTab returns before assigning it for the
     * screen tab, so it never holds 3.
     */
    private var curIndex = 0

    /**
     * Read from the "isHigh" extra only outside approval mode, so it stays -1 otherwise. It is
     * passed unchanged to TrainOrderBean.getOrder and to the TrainScreenDialog constructor.
     */
    private var isHigh = -1
    /**
     * Created on the first screen-tab tap after a response arrives. It is set back to null on
     * every station change, so its from and to choices always come from the current serviceList.
     */
    private var screenDialog: TrainScreenDialog? = null
    /**
     * Holds the last successful response. It is null before the first success and after a station
     * swap, and then the screen tab starts a request instead of opening the dialog.
     */
    private var serviceList: TrainServiceList? = null

    /**
     * False while a request is in flight and true once refreshList runs after success or error.
     * onRefresh uses it to refuse a pull that would overlap a request.
     */
    private var isLoaded: Boolean = false
    private lateinit var emptyLayout: EmptyLayout
    private lateinit var selectedDate: CalendarDate
    private lateinit var fromStation: TrainStation
    private lateinit var toStation: TrainStation
    /**
     * Forwarded unchanged to the detail screen, and only in endorse mode.
     */
    private var position: Int = 0
    private var isEndorse: Boolean = false
    private lateinit var order: TrainOrderList


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_train_service)
        // Must run first, because it assigns the lateinit stations, date and order that the view
        // binding and the first query read. Without it they would throw on first access.
        onResetClicked()
        releaseVelocityTracker()
        // A zero shift sends the starting date through onActivityResult, so it gets the same range
        // checks and starts the first requestServiceList. If that date is rejected, only a toast
        // appears and no query runs.
        shiftDate(0)
    }

    /**
     * -1 marks a normal search. Any other value is approval mode, which takes the stations and
     * date from the approval order and leaves the date and direction controls unwired.
     */
    private var approveId: Int = -1
    private var approveItemId: String = ""

    /**
     * In approval mode the order comes from "approvalDetail", the date is parsed from its
     * departure_at, and the stations are built from its departure and arrival city names through
     * CityCodeHelper. Otherwise the stations, isHigh and date come straight from the extras.
     * Endorse mode then reads order again from "TrainOrderList", so that extra wins when both
     * modes apply.
     */
    private fun onResetClicked() {
        isEndorse = intent.getBooleanExtra("isEndorse", false)
        approveId = intent.getIntExtra("approve_id", -1)
        if (approveId != -1) {
            order = intent.extras.get("approvalDetail") as TrainOrderList
            approveItemId = intent.getStringExtra("approve_item_id")
            selectedDate = CalendarDate.parseDate(order.service_order.departure_at)
            fromStation = TrainStation(order.service_order.departure_city_name,
                    CityCodeHelper.getCityCode(order.service_order.departure_city_name))
            toStation = TrainStation(order.service_order.arrival_city_name,
                    CityCodeHelper.getCityCode(order.service_order.arrival_city_name))
        } else {
            fromStation = intent.extras.get("from") as TrainStation
            toStation = intent.extras.get("togo") as TrainStation
            isHigh = intent.getIntExtra("isHigh", -1)
            selectedDate = intent.extras.get("CalendarDate") as CalendarDate
        }
        if (isEndorse) {
            order = intent.extras.get("TrainOrderList") as TrainOrderList
            position = intent.getIntExtra("position", 0)
        }
    }

    /**
     * Requires fromStation and toStation to be set already. In approval mode the calendar button
     * is hidden, the previous, next, today and swap controls get no listener, and the destination
     * label gets a suffix. Endorse mode shows the station-change toggle and disables the swap
     * button.
     */
    private fun releaseVelocityTracker() {
        setImmerseLayout(findViewById<LinearLayout>(R.id.toolbar_contain))
        findViewById<TextView>(R.id.train_service_tv_from).setText(fromStation.name)
        findViewById<TextView>(R.id.train_service_tv_togo).setText(toStation.name)
        findViewById<SwipeRefreshLayout>(R.id.train_service_new_srl_refresh).setColorSchemeResources(
                R.color.text_main_blue, R.color.text_main_blue, R.color.text_main_blue)
        findViewById<SwipeRefreshLayout>(R.id.train_service_new_srl_refresh).setOnRefreshListener(
                this)
        emptyLayout = EmptyLayout(this)
        emptyLayout.setEmptyText("查询不到车次哦(⊙﹏⊙)")
        // The adapter starts with displayTrains. Later changes reach it only through setData or
        // clear.
        trainAdapter = TrainListAdapter(this, displayTrains)
        findViewById<ListView>(R.id.train_service_lv).setAdapter(trainAdapter)

        tabTexts[0] = findViewById<View>(R.id.train_service_tv_order_time) as TextView
        tabTexts[1] = findViewById<View>(R.id.train_service_tv_order_price) as TextView
        tabTexts[2] = findViewById<View>(R.id.train_service_tv_order_cost) as TextView
        tabTexts[3] = findViewById<View>(R.id.train_service_tv_order_screen) as TextView

        tabIcons[0] = findViewById<View>(R.id.train_service_iv_order_time) as ImageView
        tabIcons[1] = findViewById<View>(R.id.train_service_iv_order_price) as ImageView
        tabIcons[2] = findViewById<View>(R.id.train_service_iv_order_cost) as ImageView
        tabIcons[3] = findViewById<View>(R.id.train_service_iv_order_screen) as ImageView

        // Only the three sort tabs have up and down arrows, so these arrays hold tabCount - 1
        // entries.
        arrowUpViews[0] = findViewById<View>(R.id.train_service_iv_tab_arrow_up_0) as ImageView
        arrowUpViews[1] = findViewById<View>(R.id.train_service_iv_tab_arrow_up_1) as ImageView
        arrowUpViews[2] = findViewById<View>(R.id.train_service_iv_tab_arrow_up_2) as ImageView

        arrowDownViews[0] = findViewById<View>(R.id.train_service_iv_tab_arrow_down_0) as ImageView
        arrowDownViews[1] = findViewById<View>(R.id.train_service_iv_tab_arrow_down_1) as ImageView
        arrowDownViews[2] = findViewById<View>(R.id.train_service_iv_tab_arrow_down_2) as ImageView

        findViewById<ImageView>(R.id.toolbar_iv_left).setOnClickListener(this)
        findViewById<ImageView>(R.id.toolbar_iv_right).setOnClickListener(this)

        if (approveId == -1) {
            findViewById<LinearLayout>(R.id.train_service_ll_before).setOnClickListener(this)
            findViewById<LinearLayout>(R.id.train_service_ll_after).setOnClickListener(this)
            findViewById<CardView>(R.id.train_service_ll_today).setOnClickListener(this)
            findViewById<ImageView>(R.id.train_service_iv_change).setOnClickListener(this)
        } else {
            findViewById<ImageView>(R.id.toolbar_iv_right).setVisibility(View.GONE)
            findViewById<TextView>(R.id.train_service_tv_togo).setText(
                    findViewById<TextView>(R.id.train_service_tv_togo).text.toString() + "(改签)")
        }

        findViewById<TextView>(R.id.train_service_tv_change_station).setOnClickListener(this)
        if (isEndorse) {
            findViewById<TextView>(R.id.train_service_tv_change_station).setVisibility(
                    View.VISIBLE)
            findViewById<ImageView>(R.id.train_service_iv_change).setEnabled(false)
        }

        findViewById<LinearLayout>(R.id.train_service_rl_time).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.train_service_rl_price).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.train_service_rl_cost).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.train_service_rl_screen).setOnClickListener(this)

    }


    @Instrumented
    override fun onClick(v: View) {
        VdsAgent.onClick(this, v)
        // Tab ids map to indices as follows: time 0, price 1, cost 2, screen 3.
        when (v.id) {
            R.id.toolbar_iv_left -> finish()
            R.id.toolbar_iv_right, R.id.train_service_ll_today -> openCalendar()
            R.id.train_service_ll_before -> shiftDate(-1)
            R.id.train_service_ll_after -> shiftDate(1)
            R.id.train_service_iv_change -> {
                val temp = fromStation
                fromStation = toStation
                toStation = temp
                findViewById<TextView>(R.id.train_service_tv_from).setText(fromStation.name)
                findViewById<TextView>(R.id.train_service_tv_togo).setText(toStation.name)
                // Clearing both lists and setting serviceList and screenDialog to null drops the
                // results and filter choices for the old direction. A screen-tab tap before the
                // new response arrives then requests again rather than opening a dialog built for
                // stale stations.
                allTrains.clear()
                trainAdapter.clear()
                screenDialog = null
                serviceList = null
                showWaitDialog("查询数据中...")
                requestServiceList()
            }
            R.id.train_service_rl_screen -> switchTab(3)
            R.id.train_service_rl_price -> switchTab(1)
            R.id.train_service_rl_time -> switchTab(0)
            R.id.train_service_rl_cost -> switchTab(2)
            R.id.train_service_tv_change_station -> {
                val changeStation = findViewById<TextView>(R.id.train_service_tv_change_station)
                // Toggles between station-level and city-level endorse searches. When the label
                // holds the station-to-station wording, the stations come from the order's
                // from_station and to_station; otherwise they come from its city names. The label
                // is flipped so the next tap offers the other mode.
                if (changeStation.text.toString().contains("站站")) {
                    changeStation.text = "切换为 同城改签"
                    fromStation = TrainStation(order.service_order.from_station,
                            CityCodeHelper.getCityCode(order.service_order.from_station))
                    toStation = TrainStation(order.service_order.to_station,
                            CityCodeHelper.getCityCode(order.service_order.to_station))
                } else {
                    changeStation.text = "切换为 站站改签"
                    fromStation = TrainStation(order.service_order.departure_city_name,
                            CityCodeHelper.getCityCode(order.service_order.departure_city_name))
                    toStation = TrainStation(order.service_order.arrival_city_name,
                            CityCodeHelper.getCityCode(order.service_order.arrival_city_name))
                }
                findViewById<TextView>(R.id.train_service_tv_from).setText(fromStation.name)
                findViewById<TextView>(R.id.train_service_tv_togo).setText(
                        toStation.name + "(改签)")
                // Only the dialog is reset here. allTrains and serviceList are replaced when the
                // new response succeeds.
                screenDialog = null
                showWaitDialog("查询数据中...")
                requestServiceList()
            }
        }
    }

    private fun openCalendar() {
        // The loop runs for i = 0..44, starting at today + 30, so it tags the 45 dates from today
        // + 30 through today + 74 with the same label. The last of these is the final day of the
        // 75-day window passed to CalendarPicker.start.
        val pricesMap = java.util.HashMap<String, String>()
        val date = CalendarDate()
        date.day = date.day + 30
        for (i in 0..44) {
            val yyyyMMdd = date.yyyy_MM_dd
            pricesMap[yyyyMMdd] = "可抢"
            date.day = date.day + 1
        }
        // Request code 100 is the one onActivityResult handles.
        CalendarPicker.start(this, 75, selectedDate, pricesMap, 100)
    }

    // Delivers the shifted date through the same path as a calendar pick
    private fun shiftDate(delta: Int) {
        val year = selectedDate.year
        val month = selectedDate.month
        val day = selectedDate.day
        // A separate CalendarDate is shifted, so selectedDate changes only if onActivityResult
        // accepts the date. For example, delta -1 while today is selected is rejected by the
        // before-today check, and the shown date stays the same.
        val shiftedDate = CalendarDate(year, month, day)
        shiftedDate.day = shiftedDate.day + delta
        val list = ArrayList<CalendarDate>()
        list.add(shiftedDate)
        // The date is wrapped in a one-element list because onActivityResult reads the first item
        // of an ArrayList under "CalendarDate", the same shape the calendar picker returns.
        onActivityResult(100, RESULT_OK, Intent().putExtra("CalendarDate", list as Serializable))
    }

    /**
     * Checks run in this order: not before today, not past today + 74, then the endorse 48-hour
     * rule. Only a date that passes all of them becomes selectedDate, updates the header label and
     * starts a query. A failing date shows a toast and leaves the state unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 100 && resultCode == RESULT_OK) {
            val today = CalendarDate()
            val picked = (data!!.extras.get("CalendarDate") as ArrayList<CalendarDate>)[0]
            // A compare result of 2 with the picked date first is the case rejected with the toast
            // saying only today and later can be viewed.
            if (CalendarDate.compare(picked, today) == 2) {
                ToastUtils.show(this@TrainServiceActivityKT, "只能查看当天及以后的车次")
                return
            }
            val end = today
            // The search window is today through today + 74 days. This matches the 75 passed to
            // CalendarPicker.start.
            end.day = end.day + 74
            // By the same compare rule, a result of 2 here means the picked date lies after today
            // + 74.
            if (CalendarDate.compare(end, picked) == 2) {
                ToastUtils.show(this@TrainServiceActivityKT, "只能查看两个月之内的车次信息")
                return
            }
            if (isEndorse) {
                val departure = CalendarDate.parseDate(order.service_order.departure_at)!!
                val departureTime = DateUtils.parseMillis(departure.yyyy_MM_dd, "yyyy-MM-dd")
                val now = System.currentTimeMillis()
                val selectedTime = DateUtils.parseMillis(picked.yyyy_MM_dd, "yyyy-MM-dd")
                // 2 * 24 * 60 * 60 * 1000 is 172,800,000 ms, or 48 hours. The date is rejected
                // only when three conditions hold together: the original departure is under 48
                // hours from now, compare puts the departure before the picked date, and the
                // departure minus the picked date is under 48 hours. For example, with departure
                // tomorrow, picking the day after gives a negative difference, so it is rejected.
                if (departureTime - now < 2 * 24 * 60 * 60 * 1000 && CalendarDate.compare(departure,
                                picked) == 2 && departureTime - selectedTime < 2 * 24 * 60 * 60 * 1000) {
                    ToastUtils.show(this@TrainServiceActivityKT,
                            "距离当前车次发车时间不满48小时，无法改签发车日期之后的日期的车次。")
                    return
                }
            }
            selectedDate = picked
            findViewById<TextView>(R.id.train_service_tv_day).setText(
                    selectedDate.MM_dd + " " + DateUtils.getDayLabel(selectedDate))
            showWaitDialog("查询数据中...")
            requestServiceList()
        }
    }

    private fun requestServiceList() {
        // Cleared here and set again in refreshList, so pulls made during the request are refused
        // by onRefresh.
        isLoaded = false
        val from = fromStation.name
        val togo = toStation.name
        val url = ApiUrls.trainSearchUrl(from, togo, selectedDate.yyyyMMdd)
        RequestFactory.get<ResultResponse<TrainServiceList>>(url).tag(javaClass.simpleName + "_get_service_list").execute(
                object : DialogCallback<ResultResponse<TrainServiceList>>(this) {
                    override fun onSuccess(response: HttpResponse<ResultResponse<TrainServiceList>>) {
                        hideWaitDialog()
                        allTrains.clear()
                        serviceList = response.body().data
                        val trains = serviceList?.trains
                        // Before each train joins allTrains, its seat list is reordered by
                        // TrainBase.getListSeatOrder and then setSeatAndPrice runs on it. A null
                        // or empty trains list leaves allTrains empty, so the empty layout appears
                        // after sorting.
                        if (trains != null && trains.size > 0) {
                            for (ti in trains.indices) {
                                val current = trains[ti]
                                current?.tickets?.seats = TrainBase.getListSeatOrder(current?.tickets)
                                current?.tickets?.setSeatAndPrice()
                                allTrains.add(current!!)
                            }
                        }
                        // Flipping the direction here cancels the flip that switchTab makes when
                        // the index equals curIndex, so a reload keeps the current tab and
                        // direction. For example, tab 1 set to true becomes false here and true
                        // again inside switchTab.
                        sortChoice[curIndex] = !sortChoice[curIndex]
                        switchTab(curIndex)
                    }

                    // displayTrains is not touched on failure. refreshList only stops the spinner,
                    // marks loading as done and sets the empty layout from the current list.
                    override fun onError(response: HttpResponse<ResultResponse<TrainServiceList>>) {
                        hideWaitDialog()
                        refreshList()
                    }
                })
    }

    /**
     * For the screen tab (index 3), with no serviceList a request is sent instead. Otherwise the
     * dialog is created once and given the current tab, direction and allTrains through setSort.
     * For a sort tab, tapping the same tab flips its direction, while a different tab resets both
     * the old and new directions to false. For example, on tab 0 with true, tapping tab 2 sets
     * sortChoice[0] and sortChoice[2] to false and curIndex to 2.
     */
    private fun switchTab(index: Int) {
        if (index == tabCount - 1) {
            if (serviceList == null) {
                requestServiceList()
            } else {
                // The dialog is built once from this serviceList's froms and tos. A change of
                // stations must null it so it is rebuilt.
                if (screenDialog == null && serviceList != null) {
                    screenDialog = TrainScreenDialog(
                            this, this@TrainServiceActivityKT, serviceList?.froms,
                            serviceList?.tos,
                            displayTrains,
                            curIndex, sortChoice[curIndex], isHigh)
                }
                screenDialog?.setSort(curIndex, sortChoice[curIndex], allTrains)
            }
            return
        }
        if (index == curIndex) {
            sortChoice[index] = !sortChoice[index]
        } else {
            sortChoice[curIndex] = false
            sortChoice[index] = false
        }
        curIndex = index
        onFilterReset()
        // Without a dialog the order is computed straight from allTrains. With a dialog, its order
        // bean is updated and its filter is run again on allTrains, so the active filter choices
        // survive re-sorting.
        if (screenDialog == null) {
            displayTrains = TrainOrderBean.getOrder(allTrains, curIndex, sortChoice[curIndex],
                    isHigh)
        } else {
            screenDialog?.orderBean?.curIndex = curIndex
            screenDialog?.orderBean?.flag = sortChoice[curIndex]
            displayTrains = screenDialog?.filter(allTrains)!!
        }
        trainAdapter.setData(displayTrains)
        refreshList()
    }

    override fun onRefresh() {
        if (isLoaded) {
            requestServiceList()
        } else {
            ToastUtils.show(this, "请等待加载完成...")
        }
    }

    override fun onFilterReset() {
    }

    /**
     * The wait dialog shown here is hidden in onFilterResult.
     */
    override fun onSureClicked() {
        if (screenDialog != null) {
            screenDialog!!.dismiss()
        }
        showWaitDialog("正在筛选中...")
    }

    /**
     * The filtered list replaces displayTrains but not allTrains. A later sort-tab tap therefore
     * filters again from the full result through the dialog.
     */
    override fun onFilterResult(lists: ArrayList<Trains>) {
        ToastUtils.show(this, "筛选完成")
        hideWaitDialog()
        displayTrains = lists
        trainAdapter.setData(lists)
        refreshList()
    }

    /**
     * Every success, error, sort and filter path ends here. It sets isLoaded back to true and
     * stops the pull-to-refresh spinner.
     */
    private fun refreshList() {
        updateTabColors()
        isLoaded = true
        val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.train_service_new_srl_refresh)
        refreshLayout.isRefreshing = false
        emptyLayout.show(if (displayTrains.isEmpty()) View.VISIBLE else View.GONE)
    }

    /**
     * The active sort tab turns blue. When its direction is true the up arrow is highlighted, and
     * when false the down arrow is. The screen tab is colored separately: it is blue only when a
     * dialog exists and its isFiltered returns true.
     */
    private fun updateTabColors() {
        if (curIndex == tabCount - 1) return
        for (i in 0..2) {
            if (i == curIndex) {
                tabTexts[i]?.setTextColor(ContextCompat.getColor(this, R.color.text_blue))
                tabIcons[i]?.setImageResource(
                        blueIcons[i])
                if (sortChoice[curIndex]) {
                    arrowUpViews[i]?.setImageResource(R.mipmap.icon_triangle_up_blue)
                    arrowDownViews[i]?.setImageResource(R.mipmap.icon_triangle_down_gray)
                } else {
                    arrowUpViews[i]?.setImageResource(R.mipmap.icon_triangle_up_gray)
                    arrowDownViews[i]?.setImageResource(R.mipmap.icon_triangle_down_blue)
                }
            } else {
                tabTexts[i]?.setTextColor(
                        ContextCompat.getColor(this, R.color.text_minor_dark_gray))
                tabIcons[i]?.setImageResource(
                        grayIcons[i])
                arrowUpViews[i]?.setImageResource(R.mipmap.icon_triangle_up_gray)
                arrowDownViews[i]?.setImageResource(R.mipmap.icon_triangle_down_gray)
            }
        }
        if (screenDialog != null && screenDialog?.isFiltered()!!) {
            tabTexts[tabCount - 1]?.setTextColor(
                    ContextCompat.getColor(this, R.color.text_blue))
            tabIcons[tabCount - 1]?.setImageResource(
                    blueIcons[tabCount - 1])
        } else {
            tabTexts[tabCount - 1]?.setTextColor(
                    ContextCompat.getColor(this, R.color.text_minor_dark_gray))
            tabIcons[tabCount - 1]?.setImageResource(
                    grayIcons[tabCount - 1])
        }
    }

    /**
     * Passes the train, the queryKey from the last response and the selected date. The approval
     * and endorse modes add the order and their ids. When both modes apply, "TrainOrderList" is
     * written twice with the same order.
     */
    fun openTrainDetail(trains: Trains) {
        val detailIntent = Intent(this, TrainDetailActivityKT::class.java)
        detailIntent.putExtra("trains", trains as Serializable)
        detailIntent.putExtra("queryKey", serviceList?.queryKey)
        detailIntent.putExtra("CalendarDate", selectedDate as Serializable)
        if (approveId != -1) {
            detailIntent.putExtra("approve_id", approveId)
            detailIntent.putExtra("approve_item_id", approveItemId)
            detailIntent.putExtra("TrainOrderList", order as Serializable)
        }
        if (isEndorse) {
            detailIntent.putExtra("TrainOrderList", order as Serializable)
            detailIntent.putExtra("isEndorse", true)
            detailIntent.putExtra("position", position)
        }
        startActivity(detailIntent)
    }

    /**
     * Starts TrainRobBookActivityKT with the train, the date, both stations, the queryKey from the
     * last response and a fixed title string.
     */
    fun openRobBook(trains: Trains) {
        val robIntent = Intent(this, TrainRobBookActivityKT::class.java)
        robIntent.putExtra("Trains", trains as Serializable)
        robIntent.putExtra("CalendarDate", selectedDate as Serializable)
        robIntent.putExtra("from", fromStation as Serializable)
        robIntent.putExtra("togo", toStation as Serializable)
        robIntent.putExtra("queryKey", serviceList?.queryKey)
        robIntent.putExtra("title", "新增抢票")
        startActivity(robIntent)
    }

    /**
     * Starts TrainIntervalActivity with only the train and the selected date.
     */
    fun openInterval(trains: Trains) {
        val intervalIntent = Intent(this, TrainIntervalActivity::class.java)
        intervalIntent.putExtra("Trains", trains as Serializable)
        intervalIntent.putExtra("CalendarDate", selectedDate as Serializable)
        startActivity(intervalIntent)
    }

    /**
     * allTrains is the complete last result. displayTrains is the sorted and possibly filtered
     * list shown by the adapter.
     */
    private var allTrains = ArrayList<Trains>()
    private var displayTrains = ArrayList<Trains>()
    /**
     * Holds the direction of each sort tab, indexed like curIndex. updateTabColors shows true as a
     * highlighted up arrow.
     */
    private val sortChoice = booleanArrayOf(false, false, false)
    /**
     * Indices 0 to 2 are sort tabs and the last index, 3, opens the screen dialog. The view arrays
     * below are sized from this count.
     */
    private val tabCount = 4
    /**
     * Indexed by tab. updateTabColors uses these icons for the inactive state and the blue ones
     * for the active state.
     */
    private val grayIcons = intArrayOf(R.mipmap.train_service_icon_time_gray,
            R.mipmap.train_service_icon_pay_gray, R.mipmap.train_service_icon_cost_gray,
            R.mipmap.train_service_icon_screen_gray)
    private val blueIcons = intArrayOf(R.mipmap.train_service_icon_time_blue,
            R.mipmap.train_service_icon_pay_blue, R.mipmap.train_service_icon_cost_blue,
            R.mipmap.train_service_icon_screen_blue)
    private lateinit var trainAdapter: TrainListAdapter
    private val tabTexts = arrayOfNulls<TextView>(tabCount)
    private val tabIcons = arrayOfNulls<ImageView>(tabCount)
    private val arrowUpViews = arrayOfNulls<ImageView>(tabCount - 1)
    private val arrowDownViews = arrayOfNulls<ImageView>(tabCount - 1)
}
