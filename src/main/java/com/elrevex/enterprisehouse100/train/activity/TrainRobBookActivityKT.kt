/*
 * Collects a departure station, an arrival station, one or more departure dates, train numbers and
 * seats for a ticket-grab booking, then hands them all to TrainRobOrderActivityKT. initViews seeds
 * the fields from the launching intent, either from an approval order or from a train and optional
 * seat chosen on an earlier screen. onClick opens a picker screen for each field under request
 * codes 100 to 700. onActivityResult writes each result back into the fields and refreshes the
 * labels and tag rows. Changing or swapping a station runs releaseVelocityTracker, which empties
 * the chosen trains and seats because they belong to the old route. With no departure station, a
 * location lookup fills it through onLocationResult, falling back to a geocoder request.
 */
package com.elrevex.enterprisehouse100.train.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.RotateAnimation
import android.view.animation.TranslateAnimation

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.bean.Location.CityLocationResult
import com.elrevex.enterprisehouse100.bean.Location.Location
import com.elrevex.enterprisehouse100.dialog.TrainTipDialog
import com.elrevex.enterprisehouse100.flight.city.CityCodeHelper
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.train.bean.TrainBase
import com.elrevex.enterprisehouse100.train.bean.TrainOrderList
import com.elrevex.enterprisehouse100.train.bean.creat.RobSelect
import com.elrevex.enterprisehouse100.train.bean.trainlist.Seat
import com.elrevex.enterprisehouse100.train.bean.trainlist.Trains
import com.elrevex.enterprisehouse100.train.station.TrainStation
import com.elrevex.enterprisehouse100.train.station.TrainStationActivity
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate
import com.elrevex.enterprisehouse100.unified.calendar.CalendarPicker
import com.elrevex.enterprisehouse100.util.DateUtils
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.util.span.ClickableTextBuilder
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper
import com.elrevex.enterprisehouse100.view.tagflowlayoutview.FlowLayout
import com.elrevex.enterprisehouse100.view.tagflowlayoutview.TagAdapter
import com.elrevex.enterprisehouse100.view.tagflowlayoutview.TagFlowLayout
import kotlinx.android.synthetic.main.activity_train_rob_book.*

import java.io.Serializable

/**
 * 抢票预定界面
 */
class TrainRobBookActivityKT : BaseActivity() {
    /**
     * 已选择的车次
     */
    private var selectedTrains: ArrayList<Trains>? = null

    /**
     * 已选择的座位
     */
    private var selectedSeats: ArrayList<Seat>? = null

    /**
     * 出发站（必选）
     */
    private var fromStation: TrainStation? = null

    /**
     * 达到站（必选）
     */
    private var toStation: TrainStation? = null

    /**
     * 已选择的出发日期（必选）
     */
    private var selectedDates = ArrayList<CalendarDate>()

    /**
     * To continue the approved process of the data transmission
     */
    private var approveId = -1
    /**
     * Set and forwarded only in approval mode, that is when approveId is not -1.
     */
    private var approveItemId = ""
    /**
     * Initialized only in the approval branch of initViews, and every read is guarded by approveId
     * != -1; reading it outside that guard would throw UninitializedPropertyAccessException.
     */
    private lateinit var trainOrder: TrainOrderList

    /**
     * Comes from the launching intent or from the train picker result (request 600) and is passed
     * unchanged to the order screen.
     */
    private var queryKey: String? = null

    /**
     * Tag attached to the geocoder request in locateCityByCoordinates, built from the class's
     * simple name, for example "TrainRobBookActivityKT_get_location_city".
     */
    private val locationTag = javaClass.simpleName + "_get_location_city"
    /**
     * The content view must be set before initViews, because the synthetic view properties it uses
     * are looked up in this layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_train_rob_book)
        initViews()
    }

    /**
     * Sets up the toolbar, then fills the station and date fields from whichever source the intent
     * provides, and finally shows them in the labels.
     */
    private fun initViews() {
        val title = intent.getStringExtra("title")
        setImmerseLayout(toolbar_contain)
        val toolbar = ToolbarHelper(this, true)
        // The activity itself is the click listener for the back icon and the right-hand text;
        // onClick handles them as toolbar_iv_left and toolbar_tv_right.
        toolbar.setTitleWithRightText(title, R.mipmap.icon_back_white_2, this, "抢票说明", this)
        toolbar.titleView.setTextColor(ContextCompat.getColor(this, R.color.white))
        toolbar.rightText.setTextColor(ContextCompat.getColor(this, R.color.white))

        // These three rows are clickable in both modes, while the station, swap and date listeners
        // below are registered only outside approval mode, so an approval booking keeps its route
        // and date.
        train_rob_book_ll_train.setOnClickListener(this)
        train_rob_book_ll_seat.setOnClickListener(this)
        train_rob_book_tbv_rob.setOnClickListener(this)

        // The default-constructed date remains only when no train was passed in outside approval
        // mode.
        var date: CalendarDate? = CalendarDate()

        approveId = intent.getIntExtra("approve_id", -1)
        if (approveId != -1) {//来自审批单的预订
            // These casts throw if the approval extras are missing, so an approve_id extra must
            // always come with approvalDetail.
            trainOrder = intent.extras.get("approvalDetail") as TrainOrderList
            approveItemId = intent.getStringExtra("approve_item_id")
            val dste = CalendarDate.parseDate(trainOrder.service_order.departure_at)
            date = dste
            val city = trainOrder.service_order.departure_city_name
            // The station code is looked up from the city name through CityCodeHelper; arrival
            // works the same way below.
            fromStation = TrainStation(trainOrder.service_order.departure_city_name, CityCodeHelper.getCityCode(city))
            val cityTo = trainOrder.service_order.arrival_city_name
            toStation = TrainStation(trainOrder.service_order.arrival_city_name, CityCodeHelper.getCityCode(cityTo))
        } else {
            train_rob_book_tv_from.setOnClickListener(this)
            train_rob_book_iv_swap.setOnClickListener(this)
            train_rob_book_tv_togo.setOnClickListener(this)
            train_rob_book_rl_date.setOnClickListener(this)
            // A Trains extra means the caller already chose a train, so it is preselected and its
            // tag row is shown straight away.
            if (intent != null && intent.extras != null && intent.hasExtra("Trains")) {
                val train = intent.extras.get("Trains") as Trains
                train.isSelect = true
                selectedTrains = ArrayList()
                selectedTrains!!.add(train)
                setupTagLayout(train_rob_book_gv_train_no, TrainBase.getRobSelect1(selectedTrains))

                // These extras are read whenever Trains is present, and each cast throws if its
                // extra is absent.
                date = intent.extras.get("CalendarDate") as CalendarDate
                fromStation = intent.extras.get("from") as TrainStation
                toStation = intent.extras.get("togo") as TrainStation
                queryKey = intent.getStringExtra("queryKey")
                // The seat is optional; without it selectedSeats stays null until the seat picker
                // returns.
                if (intent.extras != null && intent.hasExtra("Seats")) {
                    val seat = intent.extras.get("Seats") as Seat
                    selectedSeats = ArrayList()
                    selectedSeats!!.add(seat)
                    setupTagLayout(train_rob_book_gv_train_seat, TrainBase.getRobSelect2(selectedSeats))
                }
            }
        }

        // Only a missing departure station starts a location lookup; its result arrives later in
        // onLocationResult.
        if (fromStation == null) {
            permissionRequester.locateWithCache(500, true)
        }
        if (fromStation != null) {
            train_rob_book_tv_from.text = fromStation!!.name
        }
        if (toStation != null) {
            train_rob_book_tv_togo.text = toStation!!.name
        }

        // The initial date becomes the only entry of selectedDates and is marked selected, so the
        // calendar picker opens with it chosen.
        if (date != null) {
            date.isSelect = true
            selectedDates.add(date)
            train_rob_book_tv_date.text = "${date.month_day} ${DateUtils.getDayLabel(date)}"
        }
    }

    /**
     * Each picker is opened with a request code that onActivityResult matches to update the
     * matching field.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.toolbar_iv_left -> finish()
            R.id.toolbar_tv_right -> {
                //抢票说明
                TrainTipDialog(this).show()
            }
            // The current arrival station is passed along to the picker, and the chosen departure
            // returns under request 300.
            R.id.train_rob_book_tv_from -> {
                startActivityForResult(Intent(this, TrainStationActivity::class.java).putExtra("togo", toStation), 300)
            }
            R.id.train_rob_book_iv_swap -> {
                //互换出发站和到达站
                if (fromStation == null) {
                    ToastUtils.show(this, "请选择出发城市")
                    return
                }
                if (toStation == null) {
                    ToastUtils.show(this, "请选择到达城市")
                    return
                }

                // The stations are exchanged only when the animation started here ends, not at
                // once.
                onResetClicked()
            }
            R.id.train_rob_book_tv_togo -> {
                // Mirrors the departure picker: the departure station goes along, and the arrival
                // returns under request 400.
                startActivityForResult(Intent(this, TrainStationActivity::class.java).putExtra("from", fromStation), 400)
            }
            R.id.train_rob_book_rl_date -> {//日期选择
                // Opens with the current selectedDates, and the result returns under request 100.
                CalendarPicker.start(this, 70, 2, 6, selectedDates, 100)
            }
            R.id.train_rob_book_ll_train -> {
                if (fromStation == null) {
                    ToastUtils.show(this, "请选择出发城市")
                    return
                }
                if (toStation == null) {
                    ToastUtils.show(this, "请选择到达城市")
                    return
                }
                if (selectedDates == null) {
                    ToastUtils.show(this, "请选择出发日期")
                    return
                }
                // Only the first selected date goes to the train list, together with the route and
                // any trains already chosen; results return under request 600.
                startActivityForResult(Intent(this, TrainRobServerActivity::class.java)
                        .putExtra("CalendarDate", selectedDates[0])
                        .putExtra("from", fromStation)
                        .putExtra("togo", toStation)
                        .putExtra("trains", selectedTrains)
                        , 600)
            }
            R.id.train_rob_book_ll_seat -> {//座席选择
                if (selectedTrains == null) {
                    ToastUtils.show(this, "请先选择车次")
                    return
                }

                // The seat screen receives the chosen trains and seats, plus the approval order in
                // approval mode; results return under request 700.
                val intent = Intent(this, TrainRobSeatActivity::class.java)
                intent.putExtra("Trains", selectedTrains as Serializable?)
                intent.putExtra("seats", selectedSeats as Serializable?)
                if (approveId != -1) {
                    intent.putExtra("TrainOrderList", trainOrder as Serializable)
                }
                startActivityForResult(intent, 700)
            }
            R.id.train_rob_book_tbv_rob -> {
                // An order needs at least one train and one seat. A list emptied by
                // releaseVelocityTracker is non-null but fails the size check.
                if (selectedTrains == null || selectedTrains!!.size == 0) {
                    ToastUtils.show(this, "请先选择车次")
                    return
                }

                if (selectedSeats == null || selectedSeats!!.size == 0) {
                    ToastUtils.show(this, "请先选择坐席")
                    return
                }

                onSureClicked()
            }
        }
    }

    /**
     * 确认下单
     */
    private fun onSureClicked() {
        // A lone train or seat is forced to selected before it is sent to the order screen.
        if (selectedTrains != null && selectedTrains!!.size == 1 && selectedTrains!![0] != null) {
            selectedTrains!![0]!!.isSelect = true
        }
        if (selectedSeats != null && selectedSeats!!.size == 1 && selectedSeats!![0] != null) {
            selectedSeats!![0]!!.isSelect = true
        }

        //启动抢票下单
        val intent = Intent(this, TrainRobOrderActivityKT::class.java)
        intent.putExtra("queryKey", queryKey)
        intent.putExtra("Trains", selectedTrains as Serializable?)
        intent.putExtra("Seats", selectedSeats as Serializable?)
        // The whole date list is sent, so several dates chosen under request 200 all reach the
        // order.
        intent.putExtra("CalendarDate", selectedDates as Serializable)
        intent.putExtra("TrainStation_From", fromStation as Serializable?)
        intent.putExtra("TrainStation_Togo", toStation as Serializable?)
        // Approval data is forwarded only in approval mode, matching how it was read in initViews.
        if (approveId != -1) {
            intent.putExtra("approve_id", approveId)
            intent.putExtra("approve_item_id", approveItemId)
            intent.putExtra("approvalDetail", trainOrder as Serializable)
        }
        startActivity(intent)
    }

    /**
     * The swap icon spins 360 degrees over 2000 ms while both labels fade to 0.2 alpha and slide
     * toward each other in two 1000 ms phases. The station fields are exchanged only at the end of
     * the departure label's second phase, about 2000 ms after the tap.
     */
    private fun onResetClicked() {
        val rotate = RotateAnimation(0f, 360f,
                train_rob_book_iv_swap.pivotX, train_rob_book_iv_swap.pivotY)
        rotate.duration = 2000
        train_rob_book_iv_swap.startAnimation(rotate)

        //互换
        var animation = AnimationSet(true)
        val alpha = AlphaAnimation(1f, 0.2f)
        alpha.duration = 1000
        animation.addAnimation(alpha)
        // Slides the departure label right by the icon's x minus half its width. For example, x =
        // 300 and width = 40 give 280 px. fillAfter keeps the label there until the next phase
        // starts.
        val trans = TranslateAnimation(0f, train_rob_book_iv_swap.x - train_rob_book_iv_swap.width / 2, 0f, 0f)
        trans.duration = 1000
        trans.fillAfter = true
        animation.addAnimation(trans)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(p0: Animation?) {
                animation = AnimationSet(true)
                val a = AlphaAnimation(0.2f, 1f)
                a.duration = 1000
                animation.addAnimation(a)
                // The second phase starts from that 280 px offset and ends at the arrival label's
                // x plus a quarter of its width. For example, x = 500 and width = 200 give 550 px.
                val t = TranslateAnimation(train_rob_book_iv_swap.x - train_rob_book_iv_swap.width / 2, train_rob_book_tv_togo.x + train_rob_book_tv_togo.width / 4, 0f, 0f)
                t.duration = 1000
                t.fillAfter = true
                animation.addAnimation(t)
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(p0: Animation?) {
                    }

                    // The swap happens here, so both fields still hold the old route while the
                    // animation plays.
                    override fun onAnimationEnd(p0: Animation?) {
                        //交换反转后的出发地目的，再更新显示
                        val tempStation = fromStation
                        fromStation = toStation
                        toStation = tempStation

                        train_rob_book_tv_from.text = fromStation?.name
                        train_rob_book_tv_togo.text = toStation?.name
                        // Trains and seats chosen for the old direction are cleared.
                        releaseVelocityTracker()
                    }

                    override fun onAnimationRepeat(p0: Animation?) {
                    }
                })

                train_rob_book_tv_from.startAnimation(animation)
            }

            override fun onAnimationRepeat(p0: Animation?) {
            }

            override fun onAnimationStart(p0: Animation?) {
            }
        })
        train_rob_book_tv_from.startAnimation(animation)


        //互换
        animation = AnimationSet(true)
        val alpha1 = AlphaAnimation(1f, 0.2f)
        alpha1.duration = 1000
        animation.addAnimation(alpha1)
        // Mirror of the departure label's first phase, moving left by the same distance.
        val trans1 = TranslateAnimation(0f, -train_rob_book_iv_swap.x + train_rob_book_iv_swap.width / 2, 0f, 0f)
        trans1.duration = 1000
        trans1.fillAfter = true
        animation.addAnimation(trans1)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(p0: Animation?) {
                animation = AnimationSet(true)
                val a = AlphaAnimation(0.2f, 1f)
                a.duration = 1000
                animation.addAnimation(a)
                // The arrival label ends at the negated arrival x minus a quarter of the departure
                // label's width. This set has no listener, because the departure side performs the
                // swap.
                val t = TranslateAnimation(-train_rob_book_iv_swap.x + train_rob_book_iv_swap.width / 2, -train_rob_book_tv_togo.x - train_rob_book_tv_from.width / 4, 0f, 0f)
                t.duration = 1000
                t.fillAfter = true
                animation.addAnimation(t)
                train_rob_book_tv_togo.startAnimation(animation)
            }

            override fun onAnimationRepeat(p0: Animation?) {
            }

            override fun onAnimationStart(p0: Animation?) {
            }
        })

        train_rob_book_tv_togo.startAnimation(animation)
    }

    /**
     * Each request code maps to one picker; results other than RESULT_OK are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            requestCode == 100 && resultCode == Activity.RESULT_OK -> {//抢票日期
                // A missing or mistyped result returns without changing anything.
                val selectedDates = data?.extras?.get("CalendarDate") as? ArrayList<CalendarDate> ?: return
                selectedDates[0].isSelect = true

                // Several dates go to TrainRobDateActivityKT first, and the field is left
                // unchanged until that screen answers under 200; a single date replaces the list
                // at once.
                if (selectedDates.size > 1) {
                    //需要跳转到选择日期界面
                    startActivityForResult(Intent(this, TrainRobDateActivityKT::class.java)
                            .putExtra("CalendarDate", selectedDates as Serializable), 200)
                } else {
                    this.selectedDates = ArrayList()
                    this.selectedDates.add(selectedDates[0])

                    train_rob_book_tv_date.text = "${this.selectedDates[0].month_day} ${DateUtils.getDayLabel(this.selectedDates[0])}"
                }
            }
            requestCode == 200 && resultCode == Activity.RESULT_OK -> {//抢票日期->日期选择
                // The date screen's list replaces the field entirely.
                this.selectedDates = data?.extras?.get("CalendarDate") as? ArrayList<CalendarDate> ?: return
                if (this.selectedDates.size > 1) {
                    // Dates A and B build "A，B，", the substring drops the trailing separator to
                    // give "A，B", and then only the range from 0 to the first "，" (the first date)
                    // is coloured text_blue.
                    val builder = StringBuffer()
                    for (date in this.selectedDates) {
                        builder.append("${date.MM_dd}，")
                    }
                    val spanText = builder.toString().substring(0, builder.length - 1)
                    val clickableTextBuilder = ClickableTextBuilder.SpanBuilder(spanText)
                    clickableTextBuilder.setColor(0, spanText.indexOf("，"), ContextCompat.getColor(this, R.color.text_blue))
                    train_rob_book_tv_date.text = clickableTextBuilder.build()
                } else {
                    train_rob_book_tv_date.text = "${this.selectedDates[0].month_day} ${DateUtils.getDayLabel(this.selectedDates[0])}"
                }
            }
            requestCode == 300 && resultCode == Activity.RESULT_OK -> {
                // onLocationResult also writes fromStation, so location updates are stopped here
                // before the manual choice is stored.
                permissionRequester.stopUpdates()

                val selectedStation = data?.extras!!.get("TrainStation") as TrainStation
                train_rob_book_tv_from.text = selectedStation.name
                // Trains and seats are cleared only when an earlier station is replaced by one
                // with a different name; a first-time choice keeps them.
                if (fromStation != null && fromStation?.name != selectedStation.name) {//切换了出发城市
                    releaseVelocityTracker()
                }
                fromStation = selectedStation
            }
            requestCode == 400 && resultCode == Activity.RESULT_OK -> {
                val selectedStation = data?.extras!!.get("TrainStation") as TrainStation
                train_rob_book_tv_togo.text = selectedStation.name
                // Same rule as for the departure station, applied to the arrival side.
                if (toStation != null && toStation?.name != selectedStation.name) {//切换了达到城市
                    releaseVelocityTracker()
                }
                toStation = selectedStation
            }
            requestCode == 500 && resultCode == Activity.RESULT_OK -> {
                permissionRequester.locateWithCache(500, true)
            }
            // New trains invalidate earlier seats, so any existing seat list is emptied and
            // redrawn; a null seat list is left alone.
            requestCode == 600 && resultCode == Activity.RESULT_OK -> {//抢票车次选择
                // These casts throw if the picker returns RESULT_OK without a Trains extra; the
                // seat branch below likewise assumes a Seats extra.
                selectedTrains = data?.extras!!.get("Trains") as ArrayList<Trains>
                queryKey = data?.getStringExtra("queryKey")

                setupTagLayout(train_rob_book_gv_train_no, TrainBase.getRobSelect1(selectedTrains))

                if (selectedSeats != null) {
                    selectedSeats!!.clear()
                    setupTagLayout(train_rob_book_gv_train_seat, TrainBase.getRobSelect2(selectedSeats))
                }
            }
            requestCode == 700 && resultCode == Activity.RESULT_OK -> {//抢票座席选择
                selectedSeats = data?.extras!!.get("Seats") as ArrayList<Seat>
                setupTagLayout(train_rob_book_gv_train_seat, TrainBase.getRobSelect2(selectedSeats))
            }
        }
    }

    /**
     * Clears the lists in place rather than nulling them, so later checks see an empty list, and
     * redraws both tag rows. It is called after a swap or a changed station.
     */
    private fun releaseVelocityTracker() {
        if (selectedTrains != null) {
            selectedTrains!!.clear()
            setupTagLayout(train_rob_book_gv_train_no, TrainBase.getRobSelect1(selectedTrains))
        }

        if (selectedSeats != null) {
            selectedSeats!!.clear()
            setupTagLayout(train_rob_book_gv_train_seat, TrainBase.getRobSelect2(selectedSeats))
        }

    }

    /**
     * Replaces the adapter on every call, so each redraw fully reflects the given list, which may
     * be empty. Tags flagged main get the text_blue background and the others lightsteelblue.
     */
    private fun setupTagLayout(layout: TagFlowLayout, robSelects: List<RobSelect>) {
        layout.adapter = object : TagAdapter<RobSelect>(robSelects) {
            override fun getView(parent: FlowLayout, position: Int, item: RobSelect): View {
                val view = LayoutInflater.from(this@TrainRobBookActivityKT).inflate(R.layout.item_lv_train_rob_select, layout, false)
                val tagView = view.findViewById<View>(R.id.train_rob_select_tv_name) as TextBorderView
                if (item.main) {//主标签
                    tagView.setBackgroundColor(ContextCompat.getColor(this@TrainRobBookActivityKT, R.color.text_blue))
                } else {
                    tagView.setBackgroundColor(ContextCompat.getColor(this@TrainRobBookActivityKT, R.color.lightsteelblue))
                }
                tagView.text = item.text
                return view
            }
        }
        // Tag clicks and selections trigger nothing here; the lists change only through the train
        // and seat pickers.
        layout.setOnTagClickListener { _, _, _ -> true }
        layout.setOnSelectListener { }
    }

    /**
     * Code 0 means success. A non-empty city name has every 市 and 县 character removed before the
     * station code is looked up; an empty name falls back to the geocoder request.
     */
    override fun onLocationResult(location: Location, code: Int) {
        if (code == 0) {
            var cityName = location.City
            if (StringUtils.isNotEmpty(cityName)) {
                if (cityName.contains("市")) {
                    cityName = cityName.replace("市", "")
                }
                if (cityName.contains("县")) {
                    cityName = cityName.replace("县", "")
                }
                fromStation = TrainStation(cityName, CityCodeHelper.getCityCode(cityName))
                train_rob_book_tv_from.text = fromStation?.name
            } else {
                // The city name is missing, so coordinates are sent to the geocoder instead.
                locateCityByCoordinates(location)
            }
        } else {
            ToastUtils.show(this, "定位失败，请手动选择出发站")
        }
    }

    /**
     * 请求地址接口，根据定位信息获取城市
     */
    private fun locateCityByCoordinates(location: Location) {
        // Longitude and latitude are turned into strings by concatenating them with an empty
        // string before building the geocoder URL.
        val url = ApiUrls.geocoderUrl("" + location.Longitude, "" + location.Latitude)
        RequestFactory.get<ResultResponse<CityLocationResult>>(url)
                .tag(locationTag)
                .execute(object : DialogCallback<ResultResponse<CityLocationResult>>(this) {
                    override fun onSuccess(response: HttpResponse<ResultResponse<CityLocationResult>>) {
                        val result = response.body().data
                        // Every link of the result chain must be non-null and the city non-empty;
                        // any gap ends in the same failure toast and leaves fromStation unset.
                        if (result != null && result.result != null && result.result.addressComponent != null &&
                                StringUtils.isNotEmpty(result.result.addressComponent.city)) {

                            // Applies the same removal of 市 and 县 as onLocationResult, so both
                            // paths produce names in the same form for CityCodeHelper.
                            var cityName = result.result.addressComponent.city
                            if (cityName.contains("市")) {//去掉大陆的省市区划县信息
                                cityName = cityName.replace("市", "")
                            }
                            if (cityName.contains("县")) {//去掉大陆的省市区划县信息
                                cityName = cityName.replace("县", "")
                            }
                            fromStation = TrainStation(cityName, CityCodeHelper.getCityCode(cityName))
                            train_rob_book_tv_from.text = fromStation?.name
                        } else {
                            ToastUtils.show(this@TrainRobBookActivityKT, "定位失败，请手动选择出发站")
                        }
                    }

                    // A failed request shows the same toast, and the user must pick the departure
                    // station by hand.
                    override fun onError(response: HttpResponse<ResultResponse<CityLocationResult>>) {
                        ToastUtils.show(this@TrainRobBookActivityKT, "定位失败，请手动选择出发站")
                    }
                })
    }
}
