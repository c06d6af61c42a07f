/*
 * Shows bus schedules for one date between two cities, lets the user move the date and filter the
 * list, and verifies a chosen schedule before opening the order screen. onCreate reads the Intent
 * through onResetClicked, wires the views in onSureClicked, then calls shiftDate(0). Every date
 * change, from the arrows, today card or calendar picker, goes through onActivityResult's range
 * check and then reloads via releaseVelocityTracker. Loaded schedules, minus those in
 * excludedServices, are kept in services and passed through BusScreenDialog's filter before
 * reaching the adapter. refreshListState ends each load or filter pass, closing the wait dialog
 * and setting dataLoaded so pull-to-refresh works again.
 */
package com.elrevex.enterprisehouse100.bus.activity

import android.annotation.SuppressLint
import android.app.Activity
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
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.bus.adapter.BusServiceAdapter
import com.elrevex.enterprisehouse100.bus.bean.BusCity
import com.elrevex.enterprisehouse100.bus.bean.BusService
import com.elrevex.enterprisehouse100.bus.bean.ScheduleVerify
import com.elrevex.enterprisehouse100.bus.bean.create.BusOrder
import com.elrevex.enterprisehouse100.bus.screen.BusScreenCallback
import com.elrevex.enterprisehouse100.bus.screen.BusScreenDialog
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate
import com.elrevex.enterprisehouse100.unified.calendar.CalendarPicker
import com.elrevex.enterprisehouse100.util.DateUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.EmptyLayout
import java.io.Serializable

/**
 * Describe:汽车选车
 */
class BusServiceActivityKT : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, BusScreenCallback {
    private var calendarDate: CalendarDate? = null//出发日期
    private var fromCity: BusCity? = null//出发地
    private var toCity: BusCity? = null//目的地
    private var adapter: BusServiceAdapter? = null//车次列表适配器
    private var selectedService: BusService? = null//用户选中的车次
    /**
     * False while a schedule request is in flight; onRefresh ignores pulls until refreshListState
     * sets it back to true.
     */
    private var dataLoaded: Boolean = false//数据加载完毕
    /**
     * Fixed per-class tag attached to every schedule list request.
     */
    private val serviceListTag = BusServiceActivityKT::class.java.simpleName + "_get_service_list"
    private var services: MutableList<BusService> = arrayListOf() //车次列表
    private val checkTicketTag = BusServiceActivityKT::class.java.simpleName + "_check_ticket"
    /**
     * -1 means the normal flow; any other value locks the date and is forwarded to the order
     * screen.
     */
    private var approveId = -1//审批单号
    private var approveItemId = ""// 审批单号
    private var approvalOrder: BusOrder? = null//审批单详情
    private var screenDialog: BusScreenDialog? = null//筛选对话框
    private var emptyLayout: EmptyLayout? = null//内容空视图
    /**
     * Schedules whose verification failed with HTTP code 200, matched by CoachNo and DepartureDate
     * and skipped on every later load while this Activity lives.
     */
    private val excludedServices: MutableList<BusService> = arrayListOf() // 剔除掉库存失效的车次

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bus_service)

        // Order matters: onSureClicked reads fromCity, toCity and approveId, which onResetClicked
        // fills from the Intent.
        onResetClicked()
        onSureClicked()
        // A shift of zero sends the Intent's date through the same check and request path as later
        // changes, giving the first load.
        shiftDate(0)
    }

    /**
     * 初始化界面控件,添加设置监听器
     */
    private fun onSureClicked() {
        setImmerseLayout(findViewById<View>(R.id.toolbar_contain) as LinearLayout)
        (findViewById<View>(R.id.bus_service_tv_from) as TextView).text = fromCity?.Name
        (findViewById<View>(R.id.bus_service_tv_togo) as TextView).text = toCity?.Name

        val refreshLayout = findViewById<View>(R.id.bus_service_srl_refresh) as SwipeRefreshLayout
        refreshLayout.setColorSchemeResources(R.color.text_main_blue, R.color.text_main_blue, R.color.text_main_blue)
        refreshLayout.setOnRefreshListener(this)

        emptyLayout = EmptyLayout(this)
        emptyLayout?.setEmptyText("查询不到车次哦(⊙\ufe4f⊙)")

        // Starts empty; releaseVelocityTracker fills it after each request.
        adapter = BusServiceAdapter(this, ArrayList<BusService>())
        (findViewById<View>(R.id.bus_service_lv) as ListView).adapter = adapter

        (findViewById<View>(R.id.toolbar_iv_left) as ImageView).setOnClickListener(this)
        (findViewById<View>(R.id.toolbar_iv_right) as ImageView).setOnClickListener(this)

        // Only outside the approval flow do the previous, next and today buttons get listeners;
        // for approvals the calendar icon is hidden as well, so the date from the Intent stays
        // fixed.
        if (approveId == -1) {//非审批单数据
            (findViewById<View>(R.id.bus_service_ll_before) as LinearLayout).setOnClickListener(this)
            (findViewById<View>(R.id.bus_service_ll_after) as LinearLayout).setOnClickListener(this)
            (findViewById<View>(R.id.bus_service_ll_today) as CardView).setOnClickListener(this)
        } else {//审批单不允许改变日期
            (findViewById<View>(R.id.toolbar_iv_right) as ImageView).visibility = View.GONE
        }

        //筛选
        (findViewById<View>(R.id.bus_service_rl_station_start) as LinearLayout).setOnClickListener(this)
        (findViewById<View>(R.id.bus_service_rl_station_end) as LinearLayout).setOnClickListener(this)
        (findViewById<View>(R.id.bus_service_rl_time) as LinearLayout).setOnClickListener(this)

    }

    /**
     * 读取Intent传递的审批单,日期,出发地,目的地等
     */
    private fun onResetClicked() {

        // -1 is the default when the extra is absent.
        approveId = intent.getIntExtra("approve_id", -1)//审批单号
        if (approveId != -1) { //判断是否审批单数据
            approveItemId = intent.getStringExtra("approve_item_id")
            approvalOrder = intent.extras!!.get("approvalDetail") as BusOrder
        }

        // These three extras are expected; the casts are to non-null types, so a missing one
        // throws here.
        calendarDate = intent.extras!!.get("CalendarDate") as CalendarDate
        //出发城市
        fromCity = intent.extras!!.get("from") as BusCity
        //目的城市
        toCity = intent.extras!!.get("togo") as BusCity

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.bus_service_ll_before -> shiftDate(-1)
            R.id.bus_service_ll_after -> shiftDate(1)
            // Both open the picker with request code 100, the same code shiftDate uses, so picker
            // results reach the same check in onActivityResult.
            R.id.bus_service_ll_today,//选择日历控件
            R.id.toolbar_iv_right -> CalendarPicker.start(this, 30, calendarDate, 100)
            R.id.toolbar_iv_left -> finish()
            //筛选
            R.id.bus_service_rl_station_start -> showScreenTab(0)//上车点
            R.id.bus_service_rl_station_end -> showScreenTab(1)//下车点
            R.id.bus_service_rl_time -> showScreenTab(2)//发车时间
        }
    }

    /**
     * 前移一天和后移一天,请求汽车列表
     */
    private fun shiftDate(shift: Int) {
        // Copies the current date so the shifted value only replaces calendarDate if
        // onActivityResult accepts it; a rejected shift keeps the old date and list.
        val calendarDate = CalendarDate(calendarDate!!.year, calendarDate!!.month, calendarDate!!.day)
        // Only day changes; year and month are copied as they are, e.g. day 10 with shift -1 gives
        // day 9.
        calendarDate.day += shift
        val calendarDates = ArrayList<CalendarDate>()
        calendarDates.add(calendarDate)
        // Calls onActivityResult directly with a one-element list shaped like the picker's result,
        // so arrow changes reuse its validation and reload.
        onActivityResult(100, Activity.RESULT_OK, Intent().putExtra("CalendarDate", calendarDates as Serializable))
    }

    /**
     * 返回结果,最早不能早于当天,最晚不能晚于29天后
     */
    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            val currentDate = CalendarDate()
            // Only the first date in the returned list is used.
            val selectedDate = (data?.extras!!.get("CalendarDate") as ArrayList<CalendarDate>)[0]
            // Per the method's doc, a result of 2 for (selected, today) rejects dates before today
            // with a toast, leaving the previous date in place.
            if (CalendarDate.compare(selectedDate, currentDate) == 2) {
                ToastUtils.show(this, "\u53ea\u80fd\u67e5\u770b\u5f53\u5929\u53ca\u4ee5\u540e\u7684\u8f66\u6b21")
            } else {
                // Today plus 29 days is the upper bound, e.g. day 1 gives day 30; the same
                // comparison with arguments swapped rejects anything later.
                currentDate.day += 29
                if (CalendarDate.compare(currentDate, selectedDate) == 2) {
                    ToastUtils.show(this, "\u53ea\u80fd\u67e5\u770b\u4e00\u4e2a\u6708\u4e4b\u5185\u7684\u8f66\u6b21\u4fe1\u606f")
                } else {
                    // Unlike onRefresh, this path starts a reload whatever dataLoaded is.
                    this.calendarDate = selectedDate
                    (findViewById<View>(R.id.bus_service_tv_day) as TextView).text = calendarDate?.MM_dd + " " + DateUtils.getDayLabel(calendarDate)
                    showWaitDialog("查询数据中...")
                    releaseVelocityTracker()
                }
            }
        }
    }

    /**
     * When a load is still running, its own end in refreshListState stops the spinner.
     */
    override fun onRefresh() {
        //加载完成才可刷新
        if (dataLoaded)
            releaseVelocityTracker()
        else
            ToastUtils.show(this, "请等待加载完成...")
    }

    //刷新界面,请求数据
    private fun releaseVelocityTracker() {
        // Both lists are emptied before the request, so a failed request ends with an empty list
        // and the empty view.
        services.clear()
        adapter!!.clear()

        dataLoaded = false

        // The request takes the date as yyyy_MM_dd plus both city names.
        val startDate = calendarDate?.yyyy_MM_dd
        RequestFactory.get<ResultResponse<List<BusService>>>(ApiUrls.busSchedulesUrl(startDate, fromCity?.Name, toCity?.Name))
                .tag(serviceListTag).execute(object : DialogCallback<ResultResponse<List<BusService>>>(this) {

            override fun onSuccess(response: HttpResponse<ResultResponse<List<BusService>>>) {
                val data = response.body().data//车次记录
                if (data != null && data.isNotEmpty()) {
                    // The labelled loop lets a match in the inner scan skip straight to the next
                    // schedule; both CoachNo and DepartureDate must match. E.g. with coach A
                    // excluded for a date, a response of A and B on that date adds only B.
                    outer@ for (i in data.indices) {
                        //去除掉已经选购过又被库存抢占成功的车次剔除
                        for (excluded in excludedServices) {
                            if (excluded.CoachNo == data[i].CoachNo && excluded.DepartureDate == data[i].DepartureDate)
                                continue@outer//直接执行下一次循环
                        }
                        services.add(data[i])
                    }
                }
                //筛选对话框为空初始化参数值
                if (screenDialog == null)
                    //上车站点/下车站点/发车时间
                    screenDialog = BusScreenDialog(this@BusServiceActivityKT, this@BusServiceActivityKT, services)
                else
                //筛选
                    screenDialog?.updateData(services)
                //未过滤掉全部车辆更新状态
                if (services.size > 0) {
                    // The dialog is created with this Activity as context and callback on the
                    // first successful load and updated on later ones; its current filter is then
                    // applied to the new list. When nothing survives exclusion the adapter stays
                    // empty from the earlier clear.
                    val list = screenDialog?.filter(services) //筛选
                    adapter!!.setData(list)
                }
                refreshListState()
            }

            // Errors still run refreshListState so the wait dialog closes and refresh is allowed
            // again.
            override fun onError(response: HttpResponse<ResultResponse<List<BusService>>>) {
                refreshListState()
            }
        })
    }

    //界面更新设置空视图
    private fun refreshListState() {
        // Shared end step for list loads and filter results.
        hideWaitDialog()
        dataLoaded = true
        (findViewById<View>(R.id.bus_service_srl_refresh) as SwipeRefreshLayout).isRefreshing = false
        // The empty view follows the adapter's count after filtering, not the size of services.
        adapter!!.notifyDataSetChanged()
        //数据为空显示,否则隐藏
        emptyLayout!!.show(if (adapter!!.count == 0) View.VISIBLE else View.GONE)
    }

    /*****
     * @param index 点击Item位置
     * 0:上车点 1:下车点 2:发车时间
     */
    private fun showScreenTab(index: Int) {
        // Filter tabs need the dialog, which exists only after the first successful load.
        if (screenDialog == null)
            ToastUtils.show(this, "暂未获取到可筛选数据...")
        else
            screenDialog?.showTab(index)
    }

    /**
     * Called back by the dialog when filtering starts; the wait dialog shown here is hidden later
     * by refreshListState in onScreenResult.
     */
    override fun showScreenLoading() {
        screenDialog?.dismiss()
        showWaitDialog("筛选数据中...")
    }

    /**
     * The adapter gets the filtered list while services keeps the unfiltered one for the next
     * filter pass.
     */
    override fun onScreenResult(filtered: List<BusService>) {
        screenDialog?.dismiss()
        ToastUtils.show(this, "筛选完成")
        (findViewById<View>(R.id.bus_service_srl_refresh) as SwipeRefreshLayout).isRefreshing = false
        //修改上车点/下车点/发车时间获取筛选条件,添加显示
        updateFilterIcons()
        //刷新界面
        adapter!!.setData(filtered)
        refreshListState()
    }

    //修改上车点/下车点/发车时间获取筛选条件,添加筛选条件显示
    private fun updateFilterIcons() {
        if (screenDialog == null)
            return
        // Each of the three filter groups turns its icon and label blue when it holds at least one
        // choice, and gray when it is null or empty.
        val optional = screenDialog?.getScreenBean()
        if (optional?.departure != null && optional.departure.size > 0) {
            (findViewById<View>(R.id.bus_service_iv_station_start) as ImageView).setImageResource(R.mipmap.bus_service_icon_start_blue)
            (findViewById<View>(R.id.bus_service_tv_order_time) as TextView).setTextColor(ContextCompat.getColor(this, R.color.text_main_blue))
        } else {
            (findViewById<View>(R.id.bus_service_iv_station_start) as ImageView).setImageResource(R.mipmap.bus_service_icon_start_gray)
            (findViewById<View>(R.id.bus_service_tv_order_time) as TextView).setTextColor(ContextCompat.getColor(this, R.color.text_minor_dark))
        }

        if (optional?.arrival != null && optional.arrival.size > 0) {
            (findViewById<View>(R.id.bus_service_iv_station_end) as ImageView).setImageResource(R.mipmap.bus_service_icon_end_blue)
            (findViewById<View>(R.id.bus_service_tv_station_end) as TextView).setTextColor(ContextCompat.getColor(this, R.color.text_main_blue))
        } else {
            (findViewById<View>(R.id.bus_service_iv_station_end) as ImageView).setImageResource(R.mipmap.bus_service_icon_end_gray)
            (findViewById<View>(R.id.bus_service_tv_station_end) as TextView).setTextColor(ContextCompat.getColor(this, R.color.text_minor_dark))
        }

        if (optional?.start != null && optional.start.size > 0) {
            (findViewById<View>(R.id.bus_service_iv_time) as ImageView).setImageResource(R.mipmap.bus_service_icon_time_blue)
            (findViewById<View>(R.id.bus_service_tv_time) as TextView).setTextColor(ContextCompat.getColor(this, R.color.text_main_blue))
        } else {
            (findViewById<View>(R.id.bus_service_iv_time) as ImageView).setImageResource(R.mipmap.bus_service_icon_time_gray)
            (findViewById<View>(R.id.bus_service_tv_time) as TextView).setTextColor(ContextCompat.getColor(this, R.color.text_minor_dark))
        }
    }

    //点击车次进入预定页面
    fun selectService(service: BusService) {
        // The schedule must be stored first, because verifySchedule and startOrderActivity both
        // read selectedService.
        selectedService = service
        verifySchedule()
    }

    private fun verifySchedule() {
        // Date and time are joined with a space into one value for the verify request.
        val date = selectedService?.DepartureDate + " " + selectedService?.DepartureTime
        val departure = selectedService?.Departure
        val destination = selectedService?.Destination
        val dptStationId = selectedService?.DptStation
        val arrStationId = selectedService?.ArrStation
        val busNumber = selectedService?.ScheduleNo
        val ticketPrice = selectedService?.TicketPrice.toString() + ""

        RequestFactory.get<ResultResponse<ScheduleVerify>>(ApiUrls.busScheduleVerifyUrl(date, departure, destination, dptStationId, arrStationId, busNumber, ticketPrice))
                .tag(checkTicketTag).execute(object : DialogCallback<ResultResponse<ScheduleVerify>>(this, "") {
            override fun onSuccess(response: HttpResponse<ResultResponse<ScheduleVerify>>) {
                val data = response.body().data
                // Only a non-null body with is_success opens the order screen; otherwise a toast
                // shows and a reload is asked for, which onRefresh skips if a load is still
                // running.
                if (data != null && data.is_success)
                    startOrderActivity(data)
                else {
                    ToastUtils.show(this@BusServiceActivityKT, "该班次暂不可预订")
                    onRefresh()
                }
            }

            override fun onError(response: HttpResponse<ResultResponse<ScheduleVerify>>) {
                // An error with HTTP code 200 marks the schedule so later loads leave it out; only
                // CoachNo and DepartureDate are copied because those are the fields the exclusion
                // loop compares.
                if (response.code() == 200) {
                    //为库存抢占失败的车次添加标志,以便于筛选后刷新车次时剔除该车次
                    val item = BusService()
                    item.DepartureDate = selectedService?.DepartureDate
                    item.CoachNo = selectedService?.CoachNo
                    excludedServices.add(item)
                }
                // Every error shows the exception message and asks for a reload.
                ToastUtils.show(this@BusServiceActivityKT, response.exception.message)
                onRefresh()
            }
        })
    }

    //跳转订单界面
    private fun startOrderActivity(scheduleVerify: ScheduleVerify) {
        // Outside the approval flow approvalOrder is null, approveId is -1 and approveItemId is
        // empty, and these values are passed on as they are.
        val intent = Intent(this, BusOrderActivityKT::class.java)
        intent.putExtra("BusService", selectedService as Serializable?)
        intent.putExtra("ScheduleVerify", scheduleVerify as Serializable)
        intent.putExtra("approvalDetail", approvalOrder as Serializable?)//申请单流程
        intent.putExtra("approve_id", approveId)
        intent.putExtra("approve_item_id", approveItemId)
        startActivity(intent)
    }
}
