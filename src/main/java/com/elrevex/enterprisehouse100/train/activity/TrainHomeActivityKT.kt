/*
 * Runs the train ticket booking home screen. The user picks departure and arrival stations, a
 * travel date and a toggle, then starts a search. Chosen stations are kept as JSON in preferences
 * under "Train_City". When no departure station was saved, it is filled from the device location,
 * using a geocoder request when the location has no city name. Searched routes are stored through
 * DbManager and shown as tappable history rows. Pickers return through onActivityResult using
 * request codes 100 (date), 200 (departure), 300 (arrival) and 500 (location retry).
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.db.DbManager
import com.elrevex.enterprisehouse100.bean.Location.CityLocationResult
import com.elrevex.enterprisehouse100.bean.Location.Location
import com.elrevex.enterprisehouse100.flight.city.CityCodeHelper
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.train.bean.TrainBase
import com.elrevex.enterprisehouse100.train.bean.TrainStationSave
import com.elrevex.enterprisehouse100.train.station.TrainStation
import com.elrevex.enterprisehouse100.train.station.TrainStationActivity
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate
import com.elrevex.enterprisehouse100.unified.calendar.CalendarPicker
import com.elrevex.enterprisehouse100.util.AnalyticsUtil
import com.elrevex.enterprisehouse100.util.DateUtils
import com.elrevex.enterprisehouse100.util.PreferenceUtil
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper

/**
 * 火车票预订主页Activity
 */
class TrainHomeActivityKT : BaseActivity() {

    /**
     * Both stations start null and are set from preferences, history rows, pickers or location.
     * The swap and search actions refuse to run while either one is still null.
     */
    private var station_from: TrainStation? = null
    private var station_togo: TrainStation? = null
    /**
     * Set in initData before any click can happen. After that it is replaced only by the date
     * picker result, and it is the date sent with a search.
     */
    private lateinit var calendarDate: CalendarDate
    /**
     * Toggled by the train_home_iv_high icon. Sent to the service screen as 0 when on and -1 when
     * off.
     */
    private var isHigh = false
    private lateinit var dbManager: DbManager
    /**
     * Holds the rows returned by the most recent history query. onSureClicked refills it and
     * onResetClicked turns it into views.
     */
    private val routeHistoryList = ArrayList<TrainStationSave>()
    /**
     * Tag attached to the geocoder request in requestCityByCoordinates. It is built from the
     * class's simple name so it is unique to this screen.
     */
    private val locationTag = javaClass.simpleName + "_get_location_city"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_train_home)
        
        // Both init steps look views up with findViewById, so setContentView must run first.
        // initData also reads the stations and history, and it writes into those views.
        initView()
        initData()
    }

    /**
     * 初始化视图
     */
    private fun initView() {
        // Applies immersive layout handling to the toolbar container.
        setImmerseLayout(findViewById<LinearLayout>(R.id.toolbar_contain))
        // This activity is passed as the listener for both toolbar icons, so taps on them arrive
        // in onClick, which handles toolbar_iv_left (finish) and toolbar_iv_right (order list).
        ToolbarHelper(this, true).apply {
            setTitleWithRightIcon(
                "预订火车票",
                R.mipmap.icon_back_white_2,
                this@TrainHomeActivityKT,
                R.mipmap.icon_order_white,
                this@TrainHomeActivityKT
            )
            titleView.setTextColor(ContextCompat.getColor(this@TrainHomeActivityKT, R.color.white))
        }

        // 设置点击事件
        findViewById<TextView>(R.id.train_home_tv_from).setOnClickListener(this)
        findViewById<ImageView>(R.id.train_home_iv_swap).setOnClickListener(this)
        findViewById<TextView>(R.id.train_home_tv_togo).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.train_home_rl_date).setOnClickListener(this)
        findViewById<ImageView>(R.id.train_home_iv_tip).setOnClickListener(this)
        findViewById<ImageView>(R.id.train_home_iv_high).setOnClickListener(this)
        findViewById<TextBorderView>(R.id.train_home_tbv_search).setOnClickListener(this)
        findViewById<ImageView>(R.id.train_home_iv_his_clear).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.train_home_iv_rob_book).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.train_home_iv_rob_list).setOnClickListener(this)
        findViewById<ImageView>(R.id.train_home_iv_enable_tip).setOnClickListener(this)
    }

    /**
     * 初始化数据
     */
    private fun initData() {
        // 初始化日期
        calendarDate = CalendarDate()
        
        // 恢复之前选择的站点
        val fromJson = PreferenceUtil.getString(this, "Train_City", "City_departure")
        station_from = JsonUtils.fromJson(fromJson, TrainStation::class.java)
        // If no departure station could be restored, a location request is started. The city it
        // finds reaches onLocationResult.
        if (station_from == null) {
            permissionRequester.locateWithCache(500, true)
        }

        val togoJson = PreferenceUtil.getString(this, "Train_City", "City_Arrive")
        // The arrival station is only restored and is never filled from location, so it can stay
        // null until the user picks one.
        station_togo = JsonUtils.fromJson(togoJson, TrainStation::class.java)

        // 显示今天日期
        findViewById<TextView>(R.id.train_home_tv_date).text =
            "${calendarDate.month_day} ${DateUtils.getDayLabel(calendarDate)}"

        // 显示站点名称
        station_from?.let {
            findViewById<TextView>(R.id.train_home_tv_from).text = it.name
        }
        station_togo?.let {
            findViewById<TextView>(R.id.train_home_tv_togo).text = it.name
        }

        // 显示夜间提示
        if (TrainBase.checkNightTime()) {
            // The tip icon is made visible only when TrainBase.checkNightTime() is true. The
            // train_home_iv_enable_tip click hides it again.
            findViewById<ImageView>(R.id.train_home_iv_enable_tip).visibility = View.VISIBLE
        }

        // 初始化数据库
        dbManager = DbManager.getInstance(this)
        
        // 加载历史记录
        onSureClicked()
    }

    /**
     * 加载历史记录
     */
    private fun onSureClicked() {
        // Clearing first keeps repeated calls from piling up duplicates. This method runs again
        // after every save or clear, and it uses dbManager, which initData assigns before the
        // first call.
        routeHistoryList.clear()
        // Stored routes, ordered by save_time. The 3 and 0 arguments are passed to query
        // unchanged.
        val list = dbManager.query(
            TrainStationSave::class.java,
            null,
            null,
            "save_time",
            true,
            3,
            0
        )
        
        // A null or empty result hides the history panel with INVISIBLE, so the panel keeps its
        // layout space.
        if (list != null && list.isNotEmpty()) {
            routeHistoryList.addAll(list)
            findViewById<RelativeLayout>(R.id.train_home_rl_history).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.train_home_rl_history).visibility = View.INVISIBLE
        }
        
        // The row views are rebuilt from the list that was just loaded.
        onResetClicked()
    }

    /**
     * 重置历史记录列表
     */
    private fun onResetClicked() {
        // Old rows are removed first, so rebuilding after a save or a clear does not duplicate
        // entries.
        findViewById<LinearLayout>(R.id.train_book_ll_his).removeAllViews()
        
        // Each stored route becomes one row labelled "from_name-to_name". With two stored routes,
        // for example, two rows are added in query order.
        routeHistoryList.forEachIndexed { index, stationSave ->
            
            val itemView = LayoutInflater.from(this).inflate(R.layout.item_lv_bus_station_his, null)
            itemView.findViewById<TextView>(R.id.bus_station_his_tv_name).text = 
                "${stationSave.from_name}-${stationSave.to_name}"
            // Tapping a row only fills in the two stations. It does not save them to preferences
            // or run a search.
            itemView.setOnClickListener { setStationFromHistory(stationSave) }
            findViewById<LinearLayout>(R.id.train_book_ll_his).addView(itemView)
        }
    }

    /**
     * 选用历史记录中的出发站和到达站
     */
    private fun setStationFromHistory(stationSave: TrainStationSave) {
        // The station is rebuilt with the four-argument constructor from the stored name, code,
        // hot flag and priority fields.
        station_from = TrainStation(
            stationSave.from_name,
            stationSave.from_code,
            stationSave.from_hot,
            stationSave.from_priority
        )
        station_togo = TrainStation(
            stationSave.to_name,
            stationSave.to_code,
            stationSave.to_hot,
            stationSave.to_priority
        )
        findViewById<TextView>(R.id.train_home_tv_from).text = station_from?.name
        findViewById<TextView>(R.id.train_home_tv_togo).text = station_togo?.name
    }

    /**
     * 点击事件处理
     */
    override fun onClick(v: View) {
        // Central handler for the toolbar icons and every view registered in initView.
        when (v.id) {
            R.id.toolbar_iv_left -> finish()
            
            R.id.toolbar_iv_right -> {
                startActivity(Intent(this, TrainOrderListActivityKT::class.java))
            }
            
            // Request code 200 opens the station picker for the departure side and passes along
            // the current arrival station. The result is handled in onActivityResult.
            R.id.train_home_tv_from -> {
                startActivityForResult(
                    Intent(this, TrainStationActivity::class.java)
                        .putExtra("togo", station_togo),
                    200
                )
            }
            
            // Swapping needs both stations, so the departure station is checked first and then the
            // arrival station. Only the first missing one is reported.
            R.id.train_home_iv_swap -> {
                when {
                    station_from == null -> 
                        ToastUtils.show(this, "请选择出发城市")
                    station_togo == null -> 
                        ToastUtils.show(this, "请选择到达城市")
                    else -> swapStations()
                }
            }
            
            // Request code 300 opens the picker for the arrival side and passes along the current
            // departure station.
            R.id.train_home_tv_togo -> {
                startActivityForResult(
                    Intent(this, TrainStationActivity::class.java)
                        .putExtra("from", station_from),
                    300
                )
            }
            
            // The local calendarDate hides the field, so opening the picker leaves the chosen date
            // unchanged.
            R.id.train_home_rl_date -> {
                val dateMap = HashMap<String, String>()
                val calendarDate = CalendarDate()
                // The marked range starts 30 days after today. The loop then adds 45 consecutive
                // keys in yyyy_MM_dd form, for today+30 through today+74, as stepped by
                // CalendarDate.
                calendarDate.day += 30
                
                for (i in 0..44) {
                    dateMap[calendarDate.yyyy_MM_dd] = "可抢"
                    calendarDate.day++
                }
                
                // The local date passed here has already been advanced to today+75 by the loop.
                // The result comes back under request code 100.
                CalendarPicker.start(this, 75, calendarDate, dateMap, 100)
            }
            
            R.id.train_home_iv_tip -> {
                startActivity(Intent(this, TrainTipActivityKT::class.java))
            }
            
            R.id.train_home_iv_high -> {
                // Flips the flag and shows the matching selected or unselected icon.
                isHigh = !isHigh
                if (isHigh) {
                    findViewById<ImageView>(R.id.train_home_iv_high).setImageResource(R.mipmap.train_home_icon_select)
                } else {
                    findViewById<ImageView>(R.id.train_home_iv_high).setImageResource(R.mipmap.train_home_icon_unselect)
                }
            }
            
            // Search requires both stations. It saves the route to history, logs an analytics
            // event, then opens TrainServiceActivityKT with the date, the isHigh value (0 or -1)
            // and both stations as extras.
            R.id.train_home_tbv_search -> {
                when {
                    station_from == null -> 
                        ToastUtils.show(this, "请选择出发城市")
                    station_togo == null -> 
                        ToastUtils.show(this, "请选择到达城市")
                    else -> {
                        // 保存历史记录
                        saveHistory(station_from, station_togo)

                        // The event text is built from the two station names and the currently
                        // chosen date.
                        AnalyticsUtil.onEvent(
                            activityContext, "出发站 = " +
                                    station_from?.name + ", 到达站 = " +
                                    station_togo?.name + ", 出发日期 = " +
                                    calendarDate.yyyy_MM_dd, "TrainBookActivity_book"
                        )

                        // 跳转到服务页面
                        startActivity(
                            Intent(this, TrainServiceActivityKT::class.java)
                                .putExtra("CalendarDate", calendarDate)
                                .putExtra("isHigh", if (isHigh) 0 else -1)
                                .putExtra("from", station_from)
                                .putExtra("togo", station_togo)
                        )
                    }
                }
            }
            
            R.id.train_home_iv_his_clear -> {
                // Deletes the stored routes, then reloads them. With the table now empty, the
                // history panel is hidden.
                dbManager.deleteAll(TrainStationSave::class.java, 0)
                onSureClicked()
            }
            
            // Logs an analytics event before opening the booking screen with a "title" extra.
            R.id.train_home_iv_rob_book -> {
                AnalyticsUtil.onEvent(activityContext, "TrainBookActivity_rob_book")
                startActivity(Intent(this, TrainRobBookActivityKT::class.java)
                    .putExtra("title", "抢火车票"))
            }
            
            R.id.train_home_iv_rob_list -> {
                AnalyticsUtil.onEvent(activityContext, "TrainBookActivity_rob_list")
                startActivity(Intent(this, TrainRobListActivityKT::class.java))
            }
            
            R.id.train_home_iv_enable_tip -> {
                // GONE hides the night tip for the rest of this screen's life. initData can only
                // show it again when the activity is recreated.
                findViewById<ImageView>(R.id.train_home_iv_enable_tip).visibility = View.GONE
            }
        }
    }

    /**
     * 交换出发地和目的地
     */
    private fun swapStations() {
        // The swap icon makes one full turn around its pivot over 2000 ms. That matches the two
        // 1000 ms stages that each station label goes through below.
        val rotateAnimation = RotateAnimation(
            0f, 360f,
            findViewById<ImageView>(R.id.train_home_iv_swap).pivotX,
            findViewById<ImageView>(R.id.train_home_iv_swap).pivotY
        )
        rotateAnimation.duration = 2000
        findViewById<ImageView>(R.id.train_home_iv_swap).startAnimation(rotateAnimation)

        // Stage one for the departure label: it fades to 0.2 alpha and slides horizontally by the
        // swap icon's x minus half its width.
        val fromAnimation = AnimationSet(true).apply {
            addAnimation(AlphaAnimation(1.0f, 0.2f).apply {
                duration = 1000
            })
            addAnimation(TranslateAnimation(
                0f,
                findViewById<ImageView>(R.id.train_home_iv_swap).x - 
                findViewById<ImageView>(R.id.train_home_iv_swap).width / 2,
                0f, 0f
            ).apply {
                duration = 1000
                // fillAfter keeps the label at its translated position after this stage, until the
                // next animation starts.
                fillAfter = true
            })
            
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}
                override fun onAnimationRepeat(animation: Animation?) {}
                
                // Stage two starts from the offset where stage one ended, fades back to full alpha
                // and moves further by an amount based on the arrival label's x and width.
                override fun onAnimationEnd(animation: Animation?) {
                    val toAnimation = AnimationSet(true).apply {
                        addAnimation(AlphaAnimation(0.2f, 1.0f).apply {
                            duration = 1000
                        })
                        addAnimation(TranslateAnimation(
                            findViewById<ImageView>(R.id.train_home_iv_swap).x - 
                            findViewById<ImageView>(R.id.train_home_iv_swap).width / 2,
                            findViewById<TextView>(R.id.train_home_tv_togo).x + 
                            findViewById<TextView>(R.id.train_home_tv_togo).width / 4,
                            0f, 0f
                        ).apply {
                            duration = 1000
                            fillAfter = true
                        })
                        
                        setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation?) {}
                            override fun onAnimationRepeat(animation: Animation?) {}
                            
                            // The stations are swapped here, and only here, once the departure
                            // label's second stage has finished, about 2000 ms after the tap. The
                            // swap changes the fields and labels but does not write preferences.
                            override fun onAnimationEnd(animation: Animation?) {
                                val stationTemp = station_from
                                station_from = station_togo
                                station_togo = stationTemp
                                findViewById<TextView>(R.id.train_home_tv_from).text = station_from?.name
                                findViewById<TextView>(R.id.train_home_tv_togo).text = station_togo?.name
                            }
                        })
                    }
                    findViewById<TextView>(R.id.train_home_tv_from).startAnimation(toAnimation)
                }
            })
        }
        findViewById<TextView>(R.id.train_home_tv_from).startAnimation(fromAnimation)

        // This mirrors the departure animation for the arrival label with negated offsets. Its
        // listeners only chain the next stage and never change the stations.
        val toAnimation = AnimationSet(true).apply {
            addAnimation(AlphaAnimation(1.0f, 0.2f).apply {
                duration = 1000
            })
            addAnimation(TranslateAnimation(
                0f,
                -findViewById<ImageView>(R.id.train_home_iv_swap).x + 
                findViewById<ImageView>(R.id.train_home_iv_swap).width / 2,
                0f, 0f
            ).apply {
                duration = 1000
                fillAfter = true
            })
            
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}
                override fun onAnimationRepeat(animation: Animation?) {}
                
                override fun onAnimationEnd(animation: Animation?) {
                    // This local name hides the outer toAnimation. It is the arrival label's
                    // second stage, starting from the offset where stage one left the label.
                    val toAnimation = AnimationSet(true).apply {
                        addAnimation(AlphaAnimation(0.2f, 1.0f).apply {
                            duration = 1000
                        })
                        addAnimation(TranslateAnimation(
                            -findViewById<ImageView>(R.id.train_home_iv_swap).x + 
                            findViewById<ImageView>(R.id.train_home_iv_swap).width / 2,
                            -findViewById<TextView>(R.id.train_home_tv_togo).x - 
                            findViewById<TextView>(R.id.train_home_tv_from).width / 4,
                            0f, 0f
                        ).apply {
                            duration = 1000
                            fillAfter = true
                        })
                    }
                    findViewById<TextView>(R.id.train_home_tv_togo).startAnimation(toAnimation)
                }
            })
        }
        findViewById<TextView>(R.id.train_home_tv_togo).startAnimation(toAnimation)
    }

    /**
     * Activity结果回调
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Each branch acts only on RESULT_OK. A cancelled picker leaves the current value as it
        // is.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            val bundle = data?.extras
            // The picker returns a list under "CalendarDate", and only its first element is used
            // as the chosen date.
            val list = bundle?.get("CalendarDate") as ArrayList<*>
            calendarDate = list[0] as CalendarDate
            findViewById<TextView>(R.id.train_home_tv_date).text =
                "${calendarDate.month_day} ${DateUtils.getDayLabel(calendarDate)}"
        } else if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            val bundle = data?.extras
            // The chosen departure station is saved to preferences, so initData restores it on the
            // next launch instead of locating again.
            station_from = bundle!!.get("TrainStation") as TrainStation
            PreferenceUtil.putString(
                this,
                "Train_City",
                "City_departure",
                JsonUtils.toJson(station_from)
            )
            findViewById<TextView>(R.id.train_home_tv_from).text = station_from?.name
            // Stops the location requester that initData may have started, now that the user has
            // picked a departure station by hand.
            permissionRequester.stopUpdates()
        } else if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
            val bundle = data?.extras
            station_togo = bundle!!.get("TrainStation") as TrainStation
            PreferenceUtil.putString(
                this,
                "Train_City",
                "City_Arrive",
                JsonUtils.toJson(station_togo)
            )
            findViewById<TextView>(R.id.train_home_tv_togo).text = station_togo?.name
        } else if (requestCode == 500 && resultCode == Activity.RESULT_OK) {
            // Request code 500 repeats the same locateWithCache call that initData makes.
            permissionRequester.locateWithCache(500, true)
        }
    }

    /**
     * 保存历史记录
     */
    private fun saveHistory(station_from: TrainStation?, station_togo: TrainStation?) {
        // 存储数据
        val temp = dbManager.query(
            TrainStationSave::class.java,
            "from_name=? and to_name=?",
            arrayOf(station_from?.name, station_togo?.name)
        )
        // If the same from/to name pair is already stored, only its save_time is set to now and
        // the row is updated by id. This keeps the same route from being stored twice.
        if (temp != null && temp.size > 0) {
            temp[0].save_time = System.currentTimeMillis()
            dbManager.update(
                TrainStationSave::class.java,
                temp[0],
                "id=?",
                arrayOf(temp[0].id.toString())
            )
        } else {
            // A new route is built from the two stations and inserted as a fresh history row.
            val stationSave = TrainStationSave.getTrainStationSave(station_from, station_togo)
            dbManager.insert(stationSave)
        }

        // Reloads history so the saved or refreshed route shows up in the rows right away.
        onSureClicked()
    }

    // =================== 定位处理 ===================

    override fun onLocationResult(location: Location, state: Int) {
        // A state of 0 is treated as success. Any other state shows a toast asking the user to
        // choose the departure station by hand.
        if (state == 0) {
            // 定位成功
            var city = location.City
            if (StringUtils.isNotEmpty(city)) {
                // Every "市" and then every "县" is removed from the city name before the code
                // lookup. For example, "苏州市" becomes "苏州". The station uses the two-argument
                // constructor and is saved to preferences like a manual pick.
                if (city.contains("市")){
                    city=city.replace("市","")
                }
                if (city.contains("县")){
                    city=city.replace("县","")
                }
                station_from = TrainStation(city, CityCodeHelper.getCityCode(city))
                PreferenceUtil.putString(
                    this,
                    "Train_City",
                    "City_departure",
                    JsonUtils.toJson(station_from)
                )
                findViewById<TextView>(R.id.train_home_tv_from).text = station_from?.name
            } else {
                // When the location has no city name, the city is looked up from its coordinates
                // over the network instead.
                requestCityByCoordinates(location)
            }
        } else {
            // 定位失败
            ToastUtils.show(this, "定位失败，请手动选择出发站")
        }
    }

    private fun requestCityByCoordinates(location: Location) {
        // Longitude and latitude become strings by concatenation with "". DialogCallback receives
        // the response in this activity.
        RequestFactory.get<ResultResponse<CityLocationResult>>(ApiUrls.geocoderUrl("" + location.Longitude, "" + location.Latitude))
            .tag(locationTag).execute(object : DialogCallback<ResultResponse<CityLocationResult>>(this) {


                override fun onSuccess(response: HttpResponse<ResultResponse<CityLocationResult>>) {
                    val cityLocationResult = response.body().data
                    // Every level of the result must be non-null, and the city must be non-empty,
                    // before the city is used. Otherwise the same failure toast as
                    // onLocationResult is shown.
                    if (cityLocationResult?.result != null && cityLocationResult.result.addressComponent != null && StringUtils.isNotEmpty(
                            cityLocationResult.result.addressComponent.city
                        )
                    ) {
                        // The same "市"/"县" stripping, preference save and label update as in
                        // onLocationResult are applied to the geocoded city.
                        var city = cityLocationResult.result.addressComponent.city
                        if (city.contains("市")){
                            city=city.replace("市","")
                        }
                        if (city.contains("县")){
                            city=city.replace("县","")
                        }
                        station_from = TrainStation(city, CityCodeHelper.getCityCode(city))
                        PreferenceUtil.putString(
                            this@TrainHomeActivityKT,
                            "Train_City",
                            "City_departure",
                            JsonUtils.toJson(station_from)
                        )
                        findViewById<TextView>(R.id.train_home_tv_from).text = station_from?.name
                    } else {
                        ToastUtils.show(this@TrainHomeActivityKT, "定位失败，请手动选择出发站")
                    }
                }

                override fun onError(response: HttpResponse<ResultResponse<CityLocationResult>>) {

                }

            })
    }
}
