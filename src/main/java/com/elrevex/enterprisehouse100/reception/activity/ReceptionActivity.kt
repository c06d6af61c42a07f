package com.elrevex.enterprisehouse100.reception.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.car.activity.CarTimePickerDialog
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.reception.bean.Reception
import com.elrevex.enterprisehouse100.reception.bean.ReceptionTip
import com.elrevex.enterprisehouse100.reception.bean.SpecialService
import com.elrevex.enterprisehouse100.reception.recption.activity.ReceptionStationActivity
import com.elrevex.enterprisehouse100.reception.recption.activity.SelectAddressActivity
import com.elrevex.enterprisehouse100.reception.recption.bean.PreAddress
import com.elrevex.enterprisehouse100.reception.recption.bean.ReceptionStation
import com.elrevex.enterprisehouse100.reception.recption.bean.UnifiedBase
import com.elrevex.enterprisehouse100.reception.wight.SelectView
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact
import com.elrevex.enterprisehouse100.unified.personal.contactform.ContactPicker
import com.elrevex.enterprisehouse100.unified.welfare.WelfareBean
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper
import com.elrevex.enterprisehouse100.view.pickerview.ChoiceAlertDialog
import kotlinx.android.synthetic.main.activity_reception.*
import java.util.ArrayList
import java.util.Calendar

/**
 * The activity is its own click listener and also the listener for both picker dialogs, so
 * onClick, onTimeSelected and onFlyDateSelected all work on this activity's fields.
 */
class ReceptionActivity : BaseActivity(), View.OnClickListener, CarTimePickerDialog.CarTimeSelectListener, ChoiceAlertDialog.DateSelectListener {
    //    顶部类型
    private var type: Int = 0
    /**
     * Passed to the contact picker as the current choice and sent on with the order; it is set
     * from the approval record or from the first contact returned under request code 600.
     */
    private var contact: CommonContact? = null

    /**
     * Both pickers are created on the first tap and then reused, so each dialog keeps its state
     * for the life of the activity.
     */
    private var datePicker: ChoiceAlertDialog? = null

    private var timePicker: CarTimePickerDialog? = null

    /**
     * Flight date for kind 0. It starts as a CalendarDate with its day field raised by one, or is
     * parsed from car_use_time of the approval record, and onFlyDateSelected replaces it.
     */
    private var flyDate: CalendarDate? = null

    /**
     * Date chosen in the time picker; it stays null until onTimeSelected runs and is sent to
     * EstimateActivity as "CalendarDate".
     */
    private var useDate: CalendarDate? = null

    /**
     * cityBase is the booking city. It comes from the address screen, or from the first station
     * picked while it is still null, so a later station choice never overrides an earlier city.
     * preAddress is the user's own point, stationBase the train station of kinds 2 and 3, and
     * pickupBase the airport of kinds 0 and 1.
     */
    private var cityBase: UnifiedBase? = null
    private var preAddress: PreAddress? = null
    private var stationBase: UnifiedBase? = null
    private var pickupBase: UnifiedBase? = null

    /**
     * Order read from the "approvalDetail" extra; it is only set when approve_id was passed, and
     * its service_order supplies every value that initIntentData writes.
     */
    private var reception: Reception? = null

    /**
     * One tag per request in loadRemoteData, made from the class's simple name plus a distinct
     * suffix.
     */
    private val specialServiceTag = javaClass.simpleName + "_special_service"
    private val getDataTag = javaClass.simpleName + "_get_data"
    private val serverTipTag = javaClass.simpleName + "_get_server_tip"

    /**
     * The four kind selectors in order, so index i matches type value i when applyType marks the
     * selected one.
     */
    private val typeViews = arrayOfNulls<SelectView>(4)

    /**
     * Replaced by the special-service response and passed to SpecialServiceActivity as
     * "specialServiceBean".
     */
    private var specialServices = ArrayList<SpecialService>()
    /**
     * Empty until a time is picked, and empty again when "now" is picked. validateForm reads the
     * time label rather than this field, so a "now" choice still passes because the label then
     * shows 现在用车.
     */
    private var useTime: String = ""
    /**
     * -1 means the screen was not opened from an approval. Any other value turns on the locked
     * prefill in initIntentData and adds the approval extras to outgoing Intents.
     */
    private var approveId: Int = -1
    private var approveItemId: String = ""

    /**
     * initViews must run first: initIntentData clicks the kind selectors and relies on the
     * listeners and the default kind 0 that initViews sets, and onSureClicked later overwrites
     * those listeners.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reception)
        initViews()
        initIntentData()
        loadRemoteData()
    }

    private fun initIntentData() {
        if (null != intent) {
            approveId = intent.getIntExtra("approve_id",-1);
        }
        // Everything in this block depends on the "approvalDetail" extra being a Reception; the !!
        // reads fail if the order lacks a city id or coordinates.
        if (approveId!=-1) { // 是审批过来的
            approveItemId = intent.getStringExtra("approve_item_id")
            reception = intent.extras.get("approvalDetail") as Reception
            // Product ids 12 to 15 map to kinds 0 to 3. Any other id leaves kind 0 with nothing
            // filled in, yet onSureClicked still locks the form.
            when (reception?.service_order?.product_id){
                12 -> {// 接机
                    // Kind 0 is already selected by initViews, so this click reaches selectType,
                    // which returns at once. releaseVelocityTracker then fills the form without
                    // applyType clearing anything.
                    findViewById<SelectView>(R.id.reception_tv_type_0).performClick()
                    releaseVelocityTracker()
                }
                13 -> {// 送机
                    // This click runs selectType(1), and applyType clears both labels, so the
                    // prefill has to come after it. onResetClicked supplies the contact, phone and
                    // time.
                    findViewById<SelectView>(R.id.reception_tv_type_1).performClick()
                    onResetClicked()
                    // For an airport drop-off, the user's address is the order's start point and
                    // the airport its end point. The airport goes into pickupBase, which
                    // refreshAddressViews and the confirm Intent treat as the airport.
                    val preAddress = PreAddress()
                    preAddress.displayname = reception?.service_order?.start_address_detail
                    preAddress.address = reception?.service_order?.start_address
                    preAddress.lat = reception?.service_order?.start_latitude!!
                    preAddress.lng = reception?.service_order?.start_longitude!!
                    this.preAddress = preAddress
                    findViewById<TextView>(R.id.reception_tv_up_edit).text = preAddress.address
                    val cityBase = UnifiedBase()
                    cityBase.city_id = reception?.service_order?.start_city_id!!
                    cityBase.city_name = reception?.service_order?.start_city_name
                    this.cityBase = cityBase
                    val pickupBase = UnifiedBase()
                    // 保存机场位置到pickupBase
                    pickupBase.city_name = reception?.service_order?.end_city_name
                    pickupBase.city_id = reception?.service_order?.end_city_id!!
                    pickupBase.longitude = reception?.service_order?.end_longitude!!
                    pickupBase.latitude = reception?.service_order?.end_latitude!!
                    pickupBase.name = reception?.service_order?.end_address
                    this.pickupBase=pickupBase
                    findViewById<TextView>(R.id.reception_tv_down_edit).text = pickupBase.name
                }
                14 -> {// 接站
                    findViewById<SelectView>(R.id.reception_tv_type_2).performClick()
                    onResetClicked()
                    // For a station pickup the roles swap: the station is the order's start, and
                    // the user's address and the city come from its end fields.
                    val preAddress = PreAddress()
                    preAddress.displayname = reception?.service_order?.end_address_detail
                    preAddress.address = reception?.service_order?.end_address
                    preAddress.lat = reception?.service_order?.end_latitude!!
                    preAddress.lng = reception?.service_order?.end_longitude!!
                    this.preAddress = preAddress
                    findViewById<TextView>(R.id.reception_tv_down_edit).text = preAddress.address
                    val cityBase = UnifiedBase()
                    cityBase.city_id = reception?.service_order?.end_city_id!!
                    cityBase.city_name = reception?.service_order?.end_city_name
                    this.cityBase = cityBase
                    val stationBase = UnifiedBase()
                    // 保存火车站到stationBase
                    stationBase.city_name = reception?.service_order?.start_city_name
                    stationBase.city_id = reception?.service_order?.start_city_id!!
                    stationBase.longitude = reception?.service_order?.start_longitude!!
                    stationBase.latitude = reception?.service_order?.start_latitude!!
                    stationBase.name = reception?.service_order?.start_address
                    this.stationBase=stationBase
                    findViewById<TextView>(R.id.reception_tv_up_edit).text = stationBase.name
                }
                15 -> { // 送站
                    findViewById<SelectView>(R.id.reception_tv_type_3).performClick()
                    onResetClicked()
                    // A station drop-off mirrors kind 1, with stationBase holding the order's end
                    // point in place of pickupBase.
                    val preAddress = PreAddress()
                    preAddress.displayname = reception?.service_order?.start_address_detail
                    preAddress.address = reception?.service_order?.start_address
                    preAddress.lat = reception?.service_order?.start_latitude!!
                    preAddress.lng = reception?.service_order?.start_longitude!!
                    this.preAddress = preAddress
                    findViewById<TextView>(R.id.reception_tv_up_edit).text = preAddress.address
                    val cityBase = UnifiedBase()
                    cityBase.city_id = reception?.service_order?.start_city_id!!
                    cityBase.city_name = reception?.service_order?.start_city_name
                    this.cityBase = cityBase
                    val stationBase = UnifiedBase()
                    stationBase.city_name = reception?.service_order?.end_city_name
                    stationBase.city_id = reception?.service_order?.end_city_id!!
                    stationBase.longitude = reception?.service_order?.end_longitude!!
                    stationBase.latitude = reception?.service_order?.end_latitude!!
                    stationBase.name = reception?.service_order?.end_address
                    this.stationBase=stationBase
                    findViewById<TextView>(R.id.reception_tv_down_edit).text = stationBase.name
                }
            }
            // This runs after the selector clicks above because it replaces the listeners those
            // clicks went through.
            onSureClicked()
        }
        if (approveId == -1) {
            flyDate = CalendarDate()
            flyDate!!.day = flyDate!!.day + 1
        } else {
            // car_use_time is also copied into useTime by onResetClicked, so the flight date and
            // the use time share one source.
            flyDate = CalendarDate.parseDate(reception?.service_order?.car_use_time)
        }

        findViewById<TextView>(R.id.reception_tv_fly_time).text = flyDate?.yyyy_MM_dd
    }

    // 审批页面的点击事件（全部失效）
    private fun onSureClicked() {
        // Only the listed views get empty listeners. The confirm button and the special-service
        // icon keep routing to onClick, so a locked approval form can still be confirmed.
        findViewById<TextView>(R.id.reception_tv_down_edit).setOnClickListener { }
        findViewById<TextView>(R.id.reception_tv_up_edit).setOnClickListener { }
        findViewById<EditText>(R.id.reception_edit_up).setOnClickListener { }
        findViewById<TextView>(R.id.reception_tv_time).setOnClickListener { }
        findViewById<TextView>(R.id.reception_tv_fly_time).setOnClickListener { }
        findViewById<EditText>(R.id.reception_edit_phone).setOnClickListener { }
        findViewById<RelativeLayout>(R.id.reception_rl_top).setOnClickListener { }
        findViewById<RelativeLayout>(R.id.reception_rl_mid).setOnClickListener { }
        findViewById<SelectView>(R.id.reception_tv_type_0).setOnClickListener { }
        findViewById<SelectView>(R.id.reception_tv_type_1).setOnClickListener { }
        findViewById<SelectView>(R.id.reception_tv_type_2).setOnClickListener { }
        findViewById<SelectView>(R.id.reception_tv_type_3).setOnClickListener { }
    }

    // 初始化界面数据
    private fun onResetClicked() {
        // Contact name and phone come straight from the order; car_use_time must be non-null or
        // the !! below throws.
        contact = CommonContact(reception?.service_order?.contact_name, reception?.service_order?.contact_phone)

        findViewById<EditText>(R.id.reception_edit_phone).setText(reception?.service_order?.contact_phone)
        // The raw order text goes into useTime, while useDate stays null on this path.
        useTime = reception?.service_order?.car_use_time!!
        findViewById<TextView>(R.id.reception_tv_time)?.text = useTime
    }

    /**
     * Prefills an airport pickup (product 12). The flight number goes into the edit box, the
     * airport (the order's start point) into pickupBase, and the destination and city (its end
     * point) into preAddress and cityBase; only the destination label is written here.
     */
    private fun releaseVelocityTracker() {
        onResetClicked()
        findViewById<EditText>(R.id.reception_edit_up).setText(reception?.service_order?.flight_no)
        // With isClickable false, taps on the flight number box no longer reach onClick.
        findViewById<EditText>(R.id.reception_edit_up).isClickable = false
        val preAddress = PreAddress()
        preAddress.displayname = reception?.service_order?.end_address_detail
        preAddress.address = reception?.service_order?.end_address
        preAddress.lat = reception?.service_order?.end_latitude!!
        preAddress.lng = reception?.service_order?.end_longitude!!
        this.preAddress = preAddress

        findViewById<TextView>(R.id.reception_tv_down_edit).text = preAddress.address

        val cityBase = UnifiedBase()
        cityBase.city_id = reception?.service_order?.end_city_id!!
        cityBase.city_name = reception?.service_order?.end_city_name
        this.cityBase = cityBase
        val pickupBase = UnifiedBase()
        // 保存机场位置到pickupBase
        pickupBase.city_name = reception?.service_order?.start_city_name
        pickupBase.city_id = reception?.service_order?.start_city_id!!
        pickupBase.longitude = reception?.service_order?.start_longitude!!
        pickupBase.latitude = reception?.service_order?.start_latitude!!
        pickupBase.name = reception?.service_order?.start_address
        this.pickupBase=pickupBase
    }

    private fun initViews() {
        setImmerseLayout(findViewById(R.id.toolbar_contain))
        val toolbarHelper = ToolbarHelper(this, true)
        toolbarHelper.setTitleWithRightIcon("接送机", R.mipmap.icon_back_white_2, this, R.mipmap.icon_order_white, this)
        toolbarHelper.titleView.setTextColor(ContextCompat.getColor(this, R.color.white))
        typeViews[0] = findViewById<View>(R.id.reception_tv_type_0) as SelectView
        typeViews[1] = findViewById<View>(R.id.reception_tv_type_1) as SelectView
        typeViews[2] = findViewById<View>(R.id.reception_tv_type_2) as SelectView
        typeViews[3] = findViewById<View>(R.id.reception_tv_type_3) as SelectView
        // Every selector routes to onClick, which maps its id to selectType.
        for (i in typeViews.indices) {
            typeViews[i]?.setOnClickListener(this)
        }
        findViewById<RelativeLayout>(R.id.reception_rl_top).setOnClickListener(this)
        findViewById<ImageView>(R.id.reception_iv_tip).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.reception_rl_mid).setOnClickListener(this)

        findViewById<TextView>(R.id.reception_tv_time).setOnClickListener(this)
        findViewById<TextView>(R.id.reception_tv_fly_time).setOnClickListener(this)

        findViewById<TextBorderView>(R.id.reception_tbv_comfirm).setOnClickListener(this)
        findViewById<EditText>(R.id.reception_edit_phone).setOnClickListener(this)
        // applyType is used rather than selectType because type already holds 0, and selectType
        // would return without laying out kind 0.
        applyType(0)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.toolbar_iv_left -> //返回
                finish()
            R.id.toolbar_iv_right -> //订单
                startActivity(Intent(this, EstimateOrderListActivity::class.java))
            // Request code 600 is matched in onActivityResult, where the first returned contact
            // replaces contact and the phone box.
            R.id.reception_edit_phone//电话选择
            -> ContactPicker.pickContact(this, 6, contact, 600)

            R.id.reception_iv_tip ->//特殊服务
            {
                // The approval ids go along only when this screen came from an approval.
                val intent = Intent(this, SpecialServiceActivity::class.java)
                intent.putExtra("specialServiceBean", specialServices)
                if (approveId != -1) {
                    intent.putExtra("approve_id", approveId)
                    intent.putExtra("approve_item_id", approveItemId)
                }
                startActivity(intent)
            }

            // Middle row: kinds 0 and 2 open the address screen (code 100). Kind 1 opens the
            // station list with type 2 (code 200, stored in pickupBase), and kind 3 opens it with
            // type 1 (code 300, stored in stationBase).
            R.id.reception_rl_mid -> {
                if (type == 0 || type == 2) {
                    val intent = Intent(this, SelectAddressActivity::class.java)
                    intent.putExtra("UnifiedBase", cityBase)
                    intent.putExtra("cityName", if (cityBase == null) "" else cityBase!!.city_name)
                    startActivityForResult(intent, 100)

                } else if (type == 1) {
                    val intent = Intent(this, ReceptionStationActivity::class.java)
                    intent.putExtra("type", 2)
                    startActivityForResult(intent, 200)
                } else {
                    val intent = Intent(this, ReceptionStationActivity::class.java)
                    intent.putExtra("type", 1)
                    startActivityForResult(intent, 300)
                }
            }

            // Top row: kinds 1 and 3 open the address screen, and only kind 2 opens the station
            // list (code 300). Kind 0 falls through both branches because the flight number box
            // sits in that row.
            R.id.reception_rl_top -> {
                if (type == 1 || type == 3) {
                    val intent = Intent(this, SelectAddressActivity::class.java)
                    intent.putExtra("UnifiedBase", cityBase)
                    intent.putExtra("cityName", if (cityBase == null) "" else cityBase!!.city_name)
                    startActivityForResult(intent, 100)
                } else if (type != 0) {

                    val intent = Intent(this, ReceptionStationActivity::class.java)
                    intent.putExtra("type", 1)
                    startActivityForResult(intent, 300)

                }
            }

            R.id.reception_tbv_comfirm -> {
                // validateForm returns true when a field is missing, after showing a toast, so
                // true stops the hand-off here.
                if (validateForm()) {
                    return
                }
                val intent: Intent
                // Kind 0 continues to flight selection without a use time, since the flight date
                // travels instead; the other kinds go to EstimateActivity with useDate and
                // useTime.
                if (type == 0) {
                    intent = Intent(this, FlightNoChooseActivity::class.java)
                } else {
                    intent = Intent(this, EstimateActivity::class.java)
                    intent.putExtra("CalendarDate", useDate)
                    intent.putExtra("time", useTime)
                }
                if (approveId != -1) {
                    intent.putExtra("approve_id", approveId)
                    intent.putExtra("approve_item_id", approveItemId)
                    intent.putExtra("approvalDetail", reception)
                }

                intent.putExtra("city", cityBase)
                intent.putExtra("address", preAddress)
                intent.putExtra("contact", contact)
                // Kinds 1 to 3 carry product ids 13 to 15, the same ids initIntentData maps back
                // to these kinds. Kind 1 sends pickupBase and kinds 2 and 3 send stationBase, all
                // under "station".
                if (type == 0) {
                    intent.putExtra("flight_no", reception_edit_up?.text.toString().trim ())
                    intent.putExtra("CalendarDate_Plane", flyDate)
                }else if (type == 1) {
                    intent.putExtra("product_id", 13)
                    intent.putExtra("station", pickupBase)
                } else if (type == 2) {
                    intent.putExtra("product_id", 14)
                    intent.putExtra("station", stationBase)
                } else if (type == 3) {
                    intent.putExtra("product_id", 15)
                    intent.putExtra("station", stationBase)
                }

                startActivity(intent)
            }
            R.id.reception_tv_fly_time ->
            {
                //飞行日期
                if (datePicker == null) {
                    // Builds 32 date strings (0..31 inclusive), starting two days before today and
                    // raising the day field by one each step. Calendar is lenient by default, so
                    // subtracting two on the 1st moves into the previous month.
                    var dateList = ArrayList<String>()
                    var nowCalendar = Calendar.getInstance()
                    nowCalendar.set(Calendar.DAY_OF_MONTH, nowCalendar.get(Calendar.DAY_OF_MONTH) - 2)
                    var date = CalendarDate(nowCalendar.get(Calendar.YEAR), nowCalendar.get(Calendar.MONTH) + 1, nowCalendar.get(Calendar.DAY_OF_MONTH))
                    for (date_day in 0..31 step 1) {
                        dateList.add(date.yyyy_MM_dd)
                        date.day += 1
                    }
                    // Built only once, so the date list keeps the range from the first opening
                    // even if the activity stays open past midnight.
                    datePicker = ChoiceAlertDialog(this, this, dateList, 2)
                }
                datePicker?.show()
            }
            R.id.reception_tv_time ->
            {
                //预约时间
                if (timePicker == null) {
                    // Created on the first tap and reused, like the date picker.
                    timePicker = CarTimePickerDialog(this, this, 5, 12, false, true)
                }
                timePicker?.show()
            }

            R.id.reception_tv_type_0 -> selectType(0)
            R.id.reception_tv_type_1 -> selectType(1)
            R.id.reception_tv_type_2 -> selectType(2)
            R.id.reception_tv_type_3 -> selectType(3)
        }
    }

    /**
     * Returns true on the first missing field, after a toast naming it. Kind 0 needs the flight
     * number, the destination label, the phone and the flight date; the other kinds need both
     * address labels and the time label. Only label and box text is checked, not the fields behind
     * it.
     */
    private fun validateForm(): Boolean {
        if (type == 0) {//接机
            if (StringUtils.isEmpty(reception_edit_up?.text.toString())) {
                ToastUtils.show(this, "请选择航班号")
                return true
            }
            if (StringUtils.isEmpty(reception_tv_down_edit?.text.toString())) {
                ToastUtils.show(this, "请选择起始地点")
                return true
            }
            if (StringUtils.isEmpty(reception_edit_phone?.text.toString())) {
                ToastUtils.show(this, "请选择联系方式")
                return true
            }
            if (type == 0 && StringUtils.isEmpty(reception_tv_fly_time?.text.toString().trim ())) {
                ToastUtils.show(this, "请选择航班日期")
                return true
            }
        } else {//非接机
            if (StringUtils.isEmpty(reception_tv_up_edit?.text.toString())) {
                ToastUtils.show(this, "请选择起始地点")
                return true
            }
            if (StringUtils.isEmpty(reception_tv_down_edit?.text.toString())) {
                ToastUtils.show(this, "请选择起始地点")
                return true
            }
            if (StringUtils.isEmpty(reception_tv_time?.text.toString())) {
                ToastUtils.show(this, "请选择用车时间")
                return true
            }

            if (type == 0 && StringUtils.isEmpty(reception_edit_up?.text.toString().trim ())) {
                ToastUtils.show(this, "请填写航班号")
                return true
            }

            if (type == 0 && StringUtils.isEmpty(reception_tv_fly_time?.text.toString().trim ())) {
                ToastUtils.show(this, "请选择航班日期")
                return true
            }
        }
        return false
    }

    /**
     * Three independent GETs, each with a DialogCallback bound to this activity, which may finish
     * in any order. Each one touches only its own view, and only the tip request hides its view on
     * error.
     */
    private fun loadRemoteData() {
        //====================请求特殊服务==============
        RequestFactory.get<ResultResponse<List<SpecialService>>>(ApiUrls.specialLinesUrl)
                .tag(specialServiceTag)
                .execute(object : DialogCallback<ResultResponse<List<SpecialService>>>(this) {
                    override fun onSuccess(response: HttpResponse<ResultResponse<List<SpecialService>>>) {
                        // An empty list hides the icon with INVISIBLE, so its space in the layout
                        // is kept.
                        specialServices = response.body().data as ArrayList<SpecialService>
                        if (specialServices.size == 0) {
                            findViewById<ImageView>(R.id.reception_iv_tip).visibility = View.INVISIBLE
                        } else {
                            findViewById<ImageView>(R.id.reception_iv_tip).visibility = View.VISIBLE
                        }
                    }

                    override fun onError(response: HttpResponse<ResultResponse<List<SpecialService>>>) {
                    }
                })

        //====================请求优惠券==============
        RequestFactory.get<ResultResponse<List<WelfareBean>>>(ApiUrls.couponsAltUrl)
                .tag(getDataTag)
                .execute(object : DialogCallback<ResultResponse<List<WelfareBean>>>(this) {
                    override fun onSuccess(response: HttpResponse<ResultResponse<List<WelfareBean>>>) {
                        // A failed response, an empty list or no coupon whose rule_type contains
                        // "CarOrder" each hide the coupon strip.
                        if (response.isSuccessful) {
                            response.let {
                                val list = it.body().data
                                list.apply {
                                    if (isNotEmpty()) {
                                        // Example: two coupons priced 5 and 10 whose rule_type
                                        // contains CarOrder, plus one that doesn't, show "2张" and
                                        // the price 10.
                                        val listFilter = list.filter { it.rule_type.contains("CarOrder") }
                                        if (listFilter.isNotEmpty()) {
                                            // The filtered list is non-empty here, so maxBy finds
                                            // the highest-priced coupon.
                                            val i = listFilter.maxBy { it.price }
                                            findViewById<LinearLayout>(R.id.ll_coupon).visibility = View.VISIBLE
                                            findViewById<TextView>(R.id.tv_coupon_num).text = listFilter.size.toString() + "张"
                                            findViewById<TextView>(R.id.tv_coupon_price).text = i?.price.toString() + ""
                                        } else {
                                            findViewById<LinearLayout>(R.id.ll_coupon).visibility = View.INVISIBLE
                                        }
                                    } else {
                                        findViewById<LinearLayout>(R.id.ll_coupon).visibility = View.INVISIBLE
                                    }
                                }
                            }
                        } else {
                            findViewById<LinearLayout>(R.id.ll_coupon).visibility = View.INVISIBLE
                        }
                    }

                    override fun onError(response: HttpResponse<ResultResponse<List<WelfareBean>>>) {
                    }
                })

        //====================请求服务提示==============
        RequestFactory.get<ResultResponse<List<ReceptionTip>>>(ApiUrls.multiCarsHornsUrl)
                .tag(serverTipTag)
                .execute(object : DialogCallback<ResultResponse<List<ReceptionTip>>>(this) {
                    override fun onSuccess(response: HttpResponse<ResultResponse<List<ReceptionTip>>>) {
                        val tipList = response.body().data
                        // Only the first tip's content is shown; a null or empty list hides the
                        // message view.
                        if (tipList != null && tipList.isNotEmpty()) {
                            findViewById<TextView>(R.id.reception_tv_message).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.reception_tv_message).text = tipList[0].content
                        } else {
                            findViewById<TextView>(R.id.reception_tv_message).visibility = View.GONE
                        }
                    }

                    override fun onError(response: HttpResponse<ResultResponse<List<ReceptionTip>>>) {
                        findViewById<TextView>(R.id.reception_tv_message).visibility = View.GONE
                    }
                })
    }

    /**
     * Ignoring a repeat tap keeps the entered values visible, because applyType always clears both
     * labels.
     */
    private fun selectType(newType: Int) {
        if (type == newType) {
            return
        }
        applyType(newType)
    }

    /**
     * Switches the layout: kind 0 shows the flight row and flight number box and hides the time
     * row, while the other kinds show the address label and the time row. It then clears both
     * labels, sets the hints and calls refreshAddressViews, which refills the labels from any
     * fields still set, so values chosen under another kind can reappear.
     */
    private fun applyType(newType: Int) {
        type = newType
        if (type == 0) { //接机
            findViewById<LinearLayout>(R.id.reception_ll_tip).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.reception_rl_fly_num).visibility = View.VISIBLE
            findViewById<EditText>(R.id.reception_edit_up).visibility = View.VISIBLE
            findViewById<TextView>(R.id.reception_tv_up_edit).visibility = View.INVISIBLE
            findViewById<RelativeLayout>(R.id.reception_rl_bot).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.reception_ll_time).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.reception_ll_tip).visibility = View.GONE
            findViewById<LinearLayout>(R.id.reception_rl_fly_num).visibility = View.GONE
            findViewById<EditText>(R.id.reception_edit_up).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.reception_tv_up_edit).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.reception_rl_bot).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.reception_ll_time).visibility = View.VISIBLE
        }
        for (i in typeViews.indices) {
            // Exactly one selector is marked, the one whose index equals type.
            typeViews[i]?.setItemSelect(i == type)
        }
        onResume()
        findViewById<TextView>(R.id.reception_tv_up_edit)?.text = ""

        findViewById<TextView>(R.id.reception_tv_down_edit)?.text = ""
        if (type == 0) {
            findViewById<TextView>(R.id.reception_tv_up_edit)?.hint = "输入航班号,延误免费等候"
            findViewById<TextView>(R.id.reception_tv_down_edit)?.hint = "您要去哪儿?"
        } else if (type == 1) {
            findViewById<TextView>(R.id.reception_tv_up_edit)?.hint = "您在哪儿上车"
            findViewById<TextView>(R.id.reception_tv_down_edit)?.hint = "请选择您要去的机场"
        } else if (type == 2) {
            findViewById<TextView>(R.id.reception_tv_up_edit)?.hint = "请选择要到达的火车站"
            findViewById<TextView>(R.id.reception_tv_down_edit)?.hint = "您要去哪儿?"
        } else if (type == 3) {
            findViewById<TextView>(R.id.reception_tv_up_edit)?.hint = "您在哪儿上车"
            findViewById<TextView>(R.id.reception_tv_down_edit)?.hint = "请选择您要去的火车站"
        }
        refreshAddressViews()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 100 && resultCode == RESULT_OK) {
            // Both values come from the address screen; a missing extra sets the field to null.
            cityBase = data?.extras?.get("UnifiedBase") as UnifiedBase?
            preAddress = data?.extras?.get("address") as PreAddress?

        } else if (requestCode == 200 && resultCode == RESULT_OK) {
            // The airport list result goes into pickupBase, and it also fills cityBase only when
            // no city has been chosen yet.
            val station = data?.extras?.get("ReceptionStation") as ReceptionStation?
            pickupBase = UnifiedBase.ReceptionToUnifiedBase(station)
            if (cityBase == null)
                cityBase = UnifiedBase.ReceptionToUnifiedBase(station)
        } else if (requestCode == 300 && resultCode == RESULT_OK) {

            // The station result goes into stationBase and, when cityBase is still empty, into
            // cityBase too.
            stationBase = UnifiedBase.ReceptionToUnifiedBase(data?.extras?.get("ReceptionStation") as ReceptionStation?)
            val d = data?.extras?.get("ReceptionStation") as ReceptionStation?
            if (cityBase == null)
                cityBase = UnifiedBase.ReceptionToUnifiedBase(d)

        } else if (requestCode == 600 && resultCode == RESULT_OK) {


            // Only the first contact is kept. With a null list, contact stays as it was and the
            // phone box is rewritten with its mobile.
            val contactList = data?.extras?.get("CommonContact") as ArrayList<CommonContact>?
            if (contactList != null) {
                contact = contactList[0]
            }
            (reception_edit_phone as EditText).setText(contact?.mobile)
        }

        //赋值到界面
        refreshAddressViews()
    }

    // 按类型显示上下车地点
    private fun refreshAddressViews() {
        //上下车地点
        if (type == 0) {//接机
            // Labels are only overwritten for non-null fields, so applyType's clearing is what
            // empties them. Kinds 0 and 2 put the airport or station on top and the user's
            // displayname below; kinds 1 and 3 reverse this. The approval prefill writes address
            // rather than displayname.
            if (pickupBase != null)
                findViewById<TextView>(R.id.reception_tv_up_edit)?.text = pickupBase!!.name
            if (preAddress != null)
                findViewById<TextView>(R.id.reception_tv_down_edit)?.text = preAddress!!.displayname
        } else if (type == 1) {//送机
            if (preAddress != null)
                findViewById<TextView>(R.id.reception_tv_up_edit)?.text = preAddress!!.displayname
            if (pickupBase != null)
                findViewById<TextView>(R.id.reception_tv_down_edit)?.text = pickupBase!!.name
        } else if (type == 2) {//接站
            if (stationBase != null)
                findViewById<TextView>(R.id.reception_tv_up_edit)?.text = stationBase!!.name
            if (preAddress != null)
                findViewById<TextView>(R.id.reception_tv_down_edit)?.text = preAddress!!.displayname
        } else if (type == 3) {//送站
            if (preAddress != null)
                findViewById<TextView>(R.id.reception_tv_up_edit)?.text = preAddress!!.displayname
            if (stationBase != null)
                findViewById<TextView>(R.id.reception_tv_down_edit)?.text = stationBase!!.name
        }
    }

    /**
     * 时间选择器回调
     */
    override fun onTimeSelected(dialog: Dialog, isNow: Boolean, cd: CalendarDate, day: String, hour: String, minute: String) {
        // useDate is set even when "now" is chosen. For a picked slot with hour "09" and minute
        // "30", useTime becomes the yyyy_MM_dd text, a space and "09:30".
        useDate = cd
        useTime = if (isNow)
            ""
        else
            cd.yyyy_MM_dd + " " + hour + ":" + minute
        if (StringUtils.isEmpty(useTime)) {
            findViewById<TextView>(R.id.reception_tv_time)?.text = "现在用车"
        } else {
            findViewById<TextView>(R.id.reception_tv_time)?.text = useTime
        }
    }

    /**
     * 飞行日期选择器回调
     */
    override fun onFlyDateSelected(dialog: Dialog, code: Int, text: String) {
        // The chosen text is parsed back into a CalendarDate, and code is not used.
        flyDate = CalendarDate.parseDate(text)
        findViewById<TextView>(R.id.reception_tv_fly_time)?.text = flyDate?.yyyy_MM_dd
    }

}
