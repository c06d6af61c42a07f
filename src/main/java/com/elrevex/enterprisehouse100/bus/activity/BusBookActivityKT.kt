/*
 * Drives the bus ticket booking screen: the user picks a departure city, a destination city and a
 * travel date, and a search hands them to the service list screen. The approve_id extra sets the
 * mode. With -1 the cities are editable and are filled from history or from the device location.
 * Otherwise the date and cities come from the BusOrder passed in, and the city, date and swap
 * views get no tap handlers. City lookups search the server list held in cities; findCityByName
 * posts each match to handler, which writes fromCity or toCity and, in approval mode, chains the
 * destination request.
 */
package com.elrevex.enterprisehouse100.bus.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.text.method.LinkMovementMethod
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
import com.elrevex.enterprisehouse100.bus.bean.BusCity
import com.elrevex.enterprisehouse100.bus.bean.BusCitySave
import com.elrevex.enterprisehouse100.bus.bean.create.BusOrder
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate
import com.elrevex.enterprisehouse100.unified.calendar.CalendarPicker
import com.elrevex.enterprisehouse100.util.DateUtils
import com.elrevex.enterprisehouse100.util.PreferenceUtil
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.util.span.ClickSpan
import com.elrevex.enterprisehouse100.util.span.ClickableTextBuilder
import com.elrevex.enterprisehouse100.util.span.SpanClickListener
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper


class BusBookActivityKT : BaseActivity() {
    private lateinit var toolbarLayout: ToolbarHelper
    private var fromCity: BusCity? = null
    private var toCity: BusCity? = null
    private lateinit var calendarDate: CalendarDate
    private lateinit var dbManager: DbManager
    private var busOrder: BusOrder? = null
    /**
     * Recent routes loaded by onResetClicked; only filled when approveId is -1, so approval mode
     * always falls through to the server request in onCreate.
     */
    private val citySaves = ArrayList<BusCitySave>()
    /**
     * -1 marks a normal booking; any other value from the intent switches to approval mode and is
     * forwarded unchanged with the search.
     */
    private var approveId = -1
    private var approveItemId = ""
    /**
     * Tag for city list requests, so choosing a departure by hand in onActivityResult can cancel
     * one still pending.
     */
    private val busCityTag = javaClass.simpleName + "_get_bus_city"
    /**
     * Holds only the list from the latest successful city request; findCityByName searches it by
     * exact name.
     */
    private val cities = ArrayList<BusCity>()
    private val cityInfoTag = javaClass.simpleName + "_get_city_info"

    /**
     * Receives matches from findCityByName: what 10 is a located departure, 15 an approved
     * departure and 20 an approved destination. A null obj means no match and leaves the screen as
     * it was.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.obj != null) {
                val busCity = msg.obj as BusCity
                if (busCity != null) {
                    when (msg.what) {
                        10 -> {
                            //定位
                            fromCity = busCity
                            findViewById<TextView>(R.id.bus_book_tv_from).setText(fromCity?.Name)
                        }
                        15 -> {
                            //查询已审批(出发地)
                            fromCity = busCity
                            findViewById<TextView>(R.id.bus_book_tv_from).setText(fromCity?.Name)

                            // The destination list depends on the departure, so the type 2 request
                            // is sent only once the departure is known; its success then looks up
                            // the approved destination with flag 20.
                            requestCityList(2, fromCity?.Name!!, fromCity?.CityCode.toString() + "")
                        }
                        20 -> {
                            //查询已审批（目的地)
                            toCity = busCity
                            findViewById<TextView>(R.id.bus_book_tv_togo).setText(toCity?.Name)
                        }
                    }
                }
            }
        }
    }

    /**
     * Order matters: initToolbar must run before onSureClicked, whose approval branch hides
     * toolbarLayout's right icon, and onSureClicked must run before the history check because it
     * creates dbManager and loads citySaves.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bus_book)
        initToolbar()
        onSureClicked()
        initTipText()
        // With saved routes the first history row fills both cities and no server or location
        // lookup happens; otherwise the type 1 city list is fetched, and its success starts
        // location or the approval lookup.
        if (citySaves.isNotEmpty()) {
            fillCitiesFromSave(citySaves[0])
        } else {
            requestCityList(1,"","")
        }
    }

    private fun initToolbar(){
        setImmerseLayout(findViewById<LinearLayout>(R.id.toolbar_contain))
        toolbarLayout = ToolbarHelper(this,true)
        toolbarLayout.setTitleWithRightIcon("预订汽车票",R.mipmap.icon_back_white_2,this,R.mipmap.icon_order_white,this)
        toolbarLayout.titleView.setTextColor(ContextCompat.getColor(this, R.color.white))
        findViewById<TextBorderView>(R.id.bus_book_tbv_search).setOnClickListener(this)
        findViewById<ImageView>(R.id.bus_book_iv_his_clear).setOnClickListener(this)
    }

    /**
     * Reads the approval extras whenever extras exist, then picks the mode: a normal booking gets
     * a new CalendarDate and tap handlers for cities, date and swap, while approval parses the
     * order's departure_at and leaves those views without handlers.
     */
    private fun onSureClicked() {
        if (intent!=null && intent.extras != null) {
            busOrder = intent.extras!!.get("approvalDetail") as BusOrder
            approveId = intent.getIntExtra("approve_id", -1)
            approveItemId = intent.getStringExtra("approve_item_id")
        }
        if (approveId == -1) {//非审批
            calendarDate = CalendarDate()
            findViewById<TextView>(R.id.bus_book_tv_from).setOnClickListener(this)
            findViewById<TextView>(R.id.bus_book_tv_togo).setOnClickListener(this)
            findViewById<RelativeLayout>(R.id.bus_book_rl_date).setOnClickListener(this)
            findViewById<ImageView>(R.id.bus_book_iv_swap).setOnClickListener(this)
        } else {//审批
            calendarDate = CalendarDate.parseDate(busOrder?.service_order?.departure_at)
            toolbarLayout.rightIcon.visibility = View.GONE
        }

        // Both modes show the date as month_day followed by the day label from DateUtils.
        findViewById<TextView>(R.id.bus_book_tv_date).setText(calendarDate.month_day + " " + DateUtils.getDayLabel(calendarDate))
        dbManager = DbManager.getInstance(this)
        // History is only loaded for normal bookings, since approval fixes the route.
        if (approveId == -1) {
            onResetClicked()
        }
    }

    private fun onResetClicked() {
        citySaves.clear()
        // Asks DbManager for BusCitySave rows with save_time as the ordering column and 3 as the
        // row count; an empty result hides the section with INVISIBLE, which keeps its layout
        // space.
        val temp = dbManager.query(BusCitySave::class.java, null, null, "save_time", true, 3, 0)
        if (temp != null && temp.size > 0) {
            citySaves.addAll(temp)
            findViewById<RelativeLayout>(R.id.bus_book_rl_history).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.bus_book_rl_history).visibility = View.INVISIBLE
        }
        // Rows must be rebuilt after citySaves changes, since the views are not bound to the list.
        releaseVelocityTracker()
    }

    /**
     * Clears old rows first so repeated calls after each search or clear don't duplicate entries;
     * each row shows "from-to" and tapping it fills both cities from that save.
     */
    private fun releaseVelocityTracker() {
        findViewById<LinearLayout>(R.id.bus_book_ll_his).removeAllViews()
        for (busCitySave in citySaves) {
            val temp = LayoutInflater.from(this).inflate(R.layout.item_lv_bus_station_his, null)
            (temp.findViewById<View>(R.id.bus_station_his_tv_name) as TextView).text = busCitySave.from_Name + "-" + busCitySave.to_Name
            temp.setOnClickListener { fillCitiesFromSave(busCitySave) }
            findViewById<LinearLayout>(R.id.bus_book_ll_his).addView(temp)
        }
    }

    private fun initTipText() {
        // The phone number comes from preferences, falling back to the placeholder default, and
        // becomes a blue clickable span that opens a call dialog.
        val phoneNum = PreferenceUtil.getString(this, "contact_phone", "contact_phone", "000-00000000")
        val tipText = "1.汽车票支付方式默认为个人支付方式，如需开通企业支付，请拨打客热线申请开通权限：" + phoneNum +
                "\n2.部分线路会加收平台服务费\n3.出票成功后申请退票，服务费不予退还，如有疑问请咨询客服"
        findViewById<TextView>(R.id.bus_book_tv_tip).text = ClickableTextBuilder.SpanBuilder(tipText)
                .addSpan(phoneNum, ClickSpan(
                        this, ContextCompat.getColor(this, R.color.blue),
                        object : SpanClickListener {
                    override fun onSpanClick() {
                        DialogUtils.showCallDialog(this@BusBookActivityKT, "客服电话:$phoneNum", phoneNum, "联系客服")
                    }
                }))
                .build()
        // LinkMovementMethod is needed for the span to receive taps; the transparent highlight
        // hides the pressed-state color.
        findViewById<TextView>(R.id.bus_book_tv_tip).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.bus_book_tv_tip).highlightColor = ContextCompat.getColor(this, R.color.transparent)
    }

    /**
     * Rebuilds BusCity objects from the from_ and to_ columns of a saved route, so one history
     * entry restores both cities and labels at once.
     */
    private fun fillCitiesFromSave(busCitySave: BusCitySave) {
        fromCity = BusCity(busCitySave.from_CityCode, busCitySave.from_Name, busCitySave.from_EnName, busCitySave.from_ShortEnName, busCitySave.from_FirstEnName, busCitySave.from_IsHot)
        toCity = BusCity(busCitySave.to_CityCode, busCitySave.to_Name, busCitySave.to_EnName, busCitySave.to_ShortEnName, busCitySave.to_FirstEnName, busCitySave.to_IsHot)
        findViewById<TextView>(R.id.bus_book_tv_from).text = fromCity?.Name
        findViewById<TextView>(R.id.bus_book_tv_togo).text = toCity?.Name
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.bus_book_iv_his_clear -> {
                // Deletes every BusCitySave row, then reloads, which empties the list and hides
                // the history section.
                dbManager.deleteAll(BusCitySave::class.java, 0)
                onResetClicked()
            }
            R.id.bus_book_tv_from -> {
                val intent = Intent(this, BusCityActivity::class.java)
                intent.putExtra("city_type", 1)
                startActivityForResult(intent, 200)
            }
            R.id.bus_book_tv_togo -> {
                // The destination picker receives the departure as "from" with city_type 2, so it
                // is blocked until a departure exists.
                if (fromCity == null) {
                    DialogUtils.showDialog(this, "请先选择出发站")
                } else {
                    val intent = Intent(this, BusCityActivity::class.java)
                    intent.putExtra("city_type", 2)
                    intent.putExtra("from", fromCity)
                    startActivityForResult(intent, 300)
                }
            }
            R.id.bus_book_rl_date -> {
                // Request code 100 matches the date branch of onActivityResult.
                CalendarPicker.start(this, 30, calendarDate, 100)
            }
            R.id.bus_book_iv_swap -> {
                if (fromCity == null) {
                    ToastUtils.show(this, "请选择出发城市")
                    return
                }
                if (toCity == null) {
                    ToastUtils.show(this, "请选择到达城市")
                    return
                }
                // The cities are swapped only when the departure label's animation chain ends,
                // about 2 seconds later, not at the tap.
                playSwapAnimation()
            }
            R.id.bus_book_tbv_search -> {
                if (fromCity == null) {
                    ToastUtils.show(this, "请选择出发城市")
                    return
                }
                if (toCity == null) {
                    ToastUtils.show(this, "请选择到达城市")
                    return
                }
                // Writes history before leaving, then forwards all booking state, including the
                // approval extras and busOrder, to the service list.
                saveHistory(fromCity, toCity)
                val intent = Intent(this, BusServiceActivityKT::class.java)
                intent.putExtra("from", fromCity)
                intent.putExtra("togo", toCity)
                intent.putExtra("CalendarDate", calendarDate)
                intent.putExtra("approvalDetail", busOrder)
                intent.putExtra("approve_id", approveId)
                intent.putExtra("approve_item_id", approveItemId)
                startActivity(intent)
            }
            R.id.toolbar_iv_right -> {
                startActivity(Intent(this,BusOrderListActivityKT::class.java))
            }
            R.id.toolbar_iv_left -> {
                finish()
            }
        }
    }

    /**
     * Matches an existing row by from_name and to_name; if one is found only its save_time is
     * refreshed through an update by id, else a new row is built from both cities, so repeating a
     * search does not add a second row for the same pair. Normal mode then redraws the history.
     */
    private fun saveHistory(fromCity: BusCity?, togo: BusCity?) {
        var list = dbManager.query(BusCitySave::class.java, "from_name=? and to_name=?", arrayOf(fromCity?.Name, togo?.Name))
        if (list != null && list.size > 0) {
            list[0].save_time = System.currentTimeMillis()
            dbManager.update(BusCitySave::class.java, list[0], "id=?", arrayOf(list[0].id.toString() + ""))
        } else {
            dbManager.insert(BusCitySave.getBusStationSave(fromCity, togo))
        }
        if (approveId == -1) {
            onResetClicked()
        }
    }

    /**
     * Rotates the swap icon for 2000 ms while the two labels run mirrored two-stage slides of 1000
     * ms each: stage one fades a label to 0.2 alpha and moves it toward the icon, and stage two,
     * started from its listener, fades it back and carries it toward the other label. fillAfter
     * keeps each translation in place between stages.
     */
    private fun playSwapAnimation() {
        val animation = RotateAnimation(0f, 360f, findViewById<ImageView>(R.id.bus_book_iv_swap).pivotX, findViewById<ImageView>(R.id.bus_book_iv_swap).pivotY)
        animation.duration = 2000
        findViewById<ImageView>(R.id.bus_book_iv_swap).startAnimation(animation)
        //出发站移向中间
        var animationSet = AnimationSet(true)
        var alphaAnimation = AlphaAnimation(1f, 0.2f)
        alphaAnimation.duration = 1000
        animationSet.addAnimation(alphaAnimation)
        // Example: with the icon at x 500 and width 60, the departure label slides from 0 to 470
        // px right, and the destination label mirrors it from 0 to -470.
        var translateAnimation = TranslateAnimation(0f, findViewById<ImageView>(R.id.bus_book_iv_swap).x - findViewById<ImageView>(R.id.bus_book_iv_swap).width / 2, 0f, 0f)
        translateAnimation.duration = 1000
        translateAnimation.fillAfter = true
        animationSet.addAnimation(translateAnimation)
        animationSet.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                //去到达站
                var animationSet = AnimationSet(true)
                var alphaAnimation = AlphaAnimation(0.2f, 1.0f)
                alphaAnimation.duration = 1000
                animationSet.addAnimation(alphaAnimation)
                var translateAnimation = TranslateAnimation(findViewById<ImageView>(R.id.bus_book_iv_swap).x - findViewById<ImageView>(R.id.bus_book_iv_swap).width / 2, findViewById<TextView>(R.id.bus_book_tv_togo).x + findViewById<TextView>(R.id.bus_book_tv_togo).width / 4, 0f, 0f)
                translateAnimation.duration = 1000
                translateAnimation.fillAfter = true
                animationSet.addAnimation(translateAnimation)
                animationSet.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation?) {

                    }

                    // Only the departure chain's end swaps fromCity and toCity and rewrites both
                    // labels; the destination chain's second stage has no listener.
                    override fun onAnimationEnd(animation: Animation?) {
                        var temp = fromCity
                        fromCity = toCity
                        toCity = temp
                        findViewById<TextView>(R.id.bus_book_tv_from).text = fromCity?.Name
                        findViewById<TextView>(R.id.bus_book_tv_togo).text = toCity?.Name
                    }

                    override fun onAnimationStart(animation: Animation?) {

                    }

                })
                findViewById<TextView>(R.id.bus_book_tv_from).startAnimation(animationSet)
            }

            override fun onAnimationStart(animation: Animation?) {

            }

        })
        findViewById<TextView>(R.id.bus_book_tv_from).startAnimation(animationSet)
        //到达站移向中间
        animationSet = AnimationSet(true)
        alphaAnimation = AlphaAnimation(1f, 0.2f)
        alphaAnimation.duration = 1000
        animationSet.addAnimation(alphaAnimation)
        translateAnimation = TranslateAnimation(0f, -findViewById<ImageView>(R.id.bus_book_iv_swap).x + findViewById<ImageView>(R.id.bus_book_iv_swap).width / 2, 0f, 0f)
        translateAnimation.duration = 1000
        translateAnimation.fillAfter = true
        animationSet.addAnimation(translateAnimation)
        animationSet.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                //去出发站
                animationSet = AnimationSet(true)
                alphaAnimation = AlphaAnimation(0.2f, 1.0f)
                alphaAnimation.duration = 1000
                animationSet.addAnimation(alphaAnimation)
                translateAnimation = TranslateAnimation(-findViewById<ImageView>(R.id.bus_book_iv_swap).x + findViewById<ImageView>(R.id.bus_book_iv_swap).width / 2, -findViewById<TextView>(R.id.bus_book_tv_togo).x - findViewById<TextView>(R.id.bus_book_tv_from).width / 4, 0f, 0f)
                translateAnimation.duration = 1000
                translateAnimation.fillAfter = true
                animationSet.addAnimation(translateAnimation)
                findViewById<TextView>(R.id.bus_book_tv_togo).startAnimation(animationSet)
            }

            override fun onAnimationStart(animation: Animation?) {

            }

        })
        findViewById<TextView>(R.id.bus_book_tv_togo).startAnimation(animationSet)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // The picker returns a list; only its first date is kept, and the label is refreshed
            // the same way as in onSureClicked.
            calendarDate = (data?.extras!!.get("CalendarDate") as ArrayList<CalendarDate>)[0]
            findViewById<TextView>(R.id.bus_book_tv_date).setText(calendarDate.month_day + " " + DateUtils.getDayLabel(calendarDate))
        } else if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            fromCity = data?.extras!!.get("BusCity") as BusCity
            findViewById<TextView>(R.id.bus_book_tv_from).setText(fromCity?.Name)

            // A hand-picked departure stops location updates and cancels pending city list and
            // geocoder requests, so a late location match cannot overwrite the user's choice.
            permissionRequester.stopUpdates()
            RequestFactory.getInstance().cancelTag(busCityTag)
            RequestFactory.getInstance().cancelTag(cityInfoTag)
        } else if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
            toCity = data?.extras!!.get("BusCity") as BusCity
            findViewById<TextView>(R.id.bus_book_tv_togo).setText(toCity?.Name)
        } else if (requestCode == 500 && resultCode == Activity.RESULT_OK) {//定位
           // Request 500 retries location with the same arguments as the first attempt in
           // requestCityList.
           permissionRequester.locateWithCache(500,true)
        }
    }

    /**
     * 从接口获取已开通汽车票城市列表
     */
    private fun requestCityList(type: Int, fromName: String, fromCode: String) {
        // Type 1 is sent with an empty name and code, type 2 with the departure's name and code.
        // Null or empty data leaves cities unchanged and triggers nothing further, and onError
        // ignores failures.
        RequestFactory.get<ResultResponse<List<BusCity>>>(ApiUrls.busCitiesUrl(type, fromName, fromCode)).tag(busCityTag).execute(object : DialogCallback<ResultResponse<List<BusCity>>>(this, "") {
            override fun onSuccess(response: HttpResponse<ResultResponse<List<BusCity>>>) {
                if (response.body().data != null && response.body().data.isNotEmpty()) {
                    // cities is replaced by each response, so after the type 2 request it holds
                    // only the destination list.
                    cities.clear()
                    cities.addAll(response.body().data)
                    // Normal mode starts location once the list is loaded, so the result in
                    // onLocationResult can be matched against it; in approval mode type selects
                    // which order field to match.
                    if (approveId == -1) {
                        permissionRequester.locateWithCache(500,true)//定位
                    } else if (type == 1) {
                        findCityByName(busOrder?.service_order?.departure!!, 15)
                    } else {
                        findCityByName(busOrder?.service_order?.destination!!, 20)
                    }
                }
            }

            override fun onError(response: HttpResponse<ResultResponse<List<BusCity>>>) {
            }

        })
    }

    /**
     * Only code 0 is handled. Every "市" is stripped from the city name before matching, so a name
     * such as X市 is compared as X; an empty city falls back to reverse geocoding.
     */
    override fun onLocationResult(location: Location, code: Int) {
        if (permissionRequester != null) {
            permissionRequester.stopUpdates()
        }
        when (code) {
            0 -> {//回调结果
                var cityName = location.City
                if (StringUtils.isNotEmpty(cityName)) {
                    if (cityName.contains("市")) {
                        cityName = cityName.replace("市", "")
                    }
                    findCityByName(cityName, 10)
                } else {
                    requestCityByLocation(location)

                }
            }
        }
    }

    /**
     * 地址匹配城市
     */
    private fun findCityByName(cityName: String, flag: Int) {
        // thread.run() executes the search on the calling thread instead of starting a new one, so
        // the loop and sendMessage finish before this method returns; handler, created on the main
        // thread's looper, still applies the result in a later message pass.
        val thread = object : Thread() {
            override fun run() {
                var temp: BusCity? = null
                // The first exact name match wins; with no match temp stays null and handler
                // ignores the message.
                for (i in 0 until cities.size) {
                    if (cityName == cities[i].Name) {
                        temp = cities[i]
                        break
                    }
                }
                val message = handler.obtainMessage()
                message.what = flag
                message.obj = temp
                handler.sendMessage(message)
            }
        }
        thread.run()
    }

    /**
     * 请求经纬度转换城市
     */
    private fun requestCityByLocation(location: Location) {
        // Sends longitude then latitude as strings; a response with a non-empty
        // addressComponent.city has 市 stripped and is matched with flag 10 like a direct location
        // result, while other responses and errors do nothing.
        RequestFactory.get<ResultResponse<CityLocationResult>>(ApiUrls.geocoderUrl(location.Longitude.toString() + "", location.Latitude.toString() + "")).tag(cityInfoTag).execute(object : DialogCallback<ResultResponse<CityLocationResult>>(this) {
            override fun onSuccess(response: HttpResponse<ResultResponse<CityLocationResult>>) {
                if (response.body().data != null && response.body().data.result != null
                        && response.body().data.result.addressComponent != null
                        && StringUtils.isNotEmpty(response.body().data.result.addressComponent.city)) {
                    var cityName = response.body().data.result.addressComponent.city
                    if (cityName.contains("市")) {
                        cityName = cityName.replace("市", "")
                    }
                    findCityByName(cityName, 10)
                }
            }

            override fun onError(response: HttpResponse<ResultResponse<CityLocationResult>>) {

            }

        })
    }
}
