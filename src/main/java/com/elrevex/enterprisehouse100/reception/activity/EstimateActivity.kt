/*
 * Shows a choice of car types with price estimates for a trip between a station and an address,
 * plus the driving time and distance of that trip. onCreate reads the trip from the launching
 * intent, sets up the toolbar and two lists, and posts the trip as JSON to the estimate endpoint.
 * The result is grouped into one tab per carTypeId, and the estimates of the selected tab fill the
 * main list. A Tencent driving-route lookup runs at the same time and reaches the UI through a
 * Handler. Picking an estimate runs an approval check and a time check, then forwards all trip
 * extras to EstimateOrderActivity.
 */
package com.elrevex.enterprisehouse100.reception.activity

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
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
import com.elrevex.enterprisehouse100.reception.adapter.ChooseCarAdapter
import com.elrevex.enterprisehouse100.reception.adapter.ChooseCarTabAdapter
import com.elrevex.enterprisehouse100.reception.bean.Estimate
import com.elrevex.enterprisehouse100.reception.bean.Reception
import com.elrevex.enterprisehouse100.reception.recption.bean.PreAddress
import com.elrevex.enterprisehouse100.reception.recption.bean.UnifiedBase
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact
import com.elrevex.enterprisehouse100.util.DateUtils
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.ToolbarHelper
import com.tencent.lbssearch.TencentSearch
import com.tencent.lbssearch.httpresponse.BaseObject
import com.tencent.lbssearch.httpresponse.HttpResponseListener
import com.tencent.lbssearch.`object`.Location
import com.tencent.lbssearch.`object`.param.DrivingParam
import com.tencent.lbssearch.`object`.result.DrivingResultObject
import org.json.JSONException
import org.json.JSONObject

class EstimateActivity : BaseActivity(), View.OnClickListener {

    /**
     * Date read from the "CalendarDate" extra; it is only passed on to the order screen, while
     * planeDate supplies the flight_date sent for estimates.
     */
    private var date: CalendarDate? = null
    private var planeDate: CalendarDate? = null
    private var city: UnifiedBase? = null
    private var address: PreAddress? = null
    private var productId = 0
    private var station: UnifiedBase? = null
    private var contact: CommonContact? = null
    private var flightNo: String? = null
    private var carUseTime = ""
    private var isSpecialService = false
    /**
     * -1 means no approval; any other value makes onResetClicked read approveItemId and approval,
     * and makes onEstimateSelected check the car type name.
     */
    private var approveId = -1
    private var approveItemId = ""
    private var approval: Reception? = null

    /**
     * Rows of the main list, holding only the estimates of the selected tab; allEstimates keeps
     * the full server result and carTabs one estimate per carTypeId.
     */
    private var carTypes = arrayListOf<Estimate>()
    private var allEstimates = arrayListOf<Estimate>()
    private var carTabs = arrayListOf<Estimate>()

    private lateinit var carAdapter : ChooseCarAdapter
    private lateinit var tabAdapter : ChooseCarTabAdapter
    /**
     * Request tag built from the class name, so this request can be told apart from others sent
     * through RequestFactory.
     */
    private val estimateTag = javaClass.simpleName + "_get_estimate"

    /**
     * The Handler is created while the activity is being constructed, so its messages are handled
     * on the main thread, where the views can be changed.
     */
    @SuppressLint("HandlerLeak")
    private val handler = object : Handler(){
        override fun handleMessage(msg: Message) {
            // 30 is the code that onSureClicked's route callback puts on its message.
            when(msg.what){
                30 -> {
                    val result = msg.obj as DrivingResultObject
                    val temp = result.result
                    if (temp != null){
                        val routelines = temp.routes
                        if (routelines != null && routelines.isNotEmpty()){
                            // Only the first route is used; the label shows its duration as whole
                            // minutes and its distance divided by 1000, formatted with one decimal
                            // place.
                            val routeline = routelines[0]
                            val minTime = routeline.duration.toInt()
                            val distance = StringUtils.formatPrice((routeline.distance / 1000), 1)
                            val estimateView = findViewById<TextView>(R.id.estimate_tv_travel)
                            estimateView.text = "预计时长" + minTime + "分钟 行驶" + distance + "公里"
                        }
                    }
                }
            }
        }
    }

    /**
     * The order of calls matters: extras must be read before the JSON is built, and both adapters
     * must exist before the estimate callback uses them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_car_type)

        onResetClicked()
        // onResetClicked calls finish() when product_id is missing, but finish() does not stop
        // onCreate, so this return keeps the request from being built with no trip data.
        if (isFinishing) return
        releaseVelocityTracker()
        requestCarTypes()
        onSureClicked()
    }

    /**
     * Requires station and address to be set in both branches, city for its city fields, and
     * planeDate whenever flightNo is not empty. For product 12 or 14 the station is the start and
     * the address is the end; for any other product the two are swapped. landmark_no always comes
     * from the station code.
     */
    fun buildEstimateJson(): String {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("product_id",productId)
            if(productId == 12 || productId == 14) {
                jsonObject.put("start_city_id", station!!.city_id)
                jsonObject.put("start_city_name", station!!.city_name)
                jsonObject.put("start_longitude", station!!.longitude)
                jsonObject.put("start_latitude", station!!.latitude)
                jsonObject.put("start_address", station!!.name)
                jsonObject.put("start_address_detail", station!!.name)

                jsonObject.put("end_city_id", city!!.city_id)
                jsonObject.put("end_city_name", city!!.city_name)
                jsonObject.put("end_longitude", address!!.lng)
                jsonObject.put("end_latitude",  address!!.lat)
                jsonObject.put("end_address",  address!!.displayname)
                // The detail field falls back to displayname when the address text is empty.
                if (StringUtils.isEmpty(address!!.address)) {
                    jsonObject.put("end_address_detail",  address!!.displayname)
                } else {
                    jsonObject.put("end_address_detail",  address!!.address)
                }
            }else{
                jsonObject.put("start_city_id", city!!.city_id)
                jsonObject.put("start_city_name", city!!.city_name)
                jsonObject.put("start_longitude", address!!.lng)
                jsonObject.put("start_latitude", address!!.lat)
                jsonObject.put("start_address", address!!.displayname)
                if (StringUtils.isEmpty(address!!.address)) {
                    jsonObject.put("start_address_detail", address!!.displayname)
                } else {
                    jsonObject.put("start_address_detail", address!!.address)
                }

                jsonObject.put("end_city_id", station!!.city_id)
                jsonObject.put("end_city_name", station!!.city_name)
                jsonObject.put("end_longitude", station!!.longitude)
                jsonObject.put("end_latitude", station!!.latitude)
                jsonObject.put("end_address", station!!.name)
                jsonObject.put("end_address_detail", station!!.name)
            }
            jsonObject.put("car_use_time", carUseTime)
            jsonObject.put("landmark_no", station!!.code)
            // Flight fields are sent only when a flight number is present.
            if(StringUtils.isNotEmpty(flightNo)){
                jsonObject.put("flight_no", flightNo)
                jsonObject.put("flight_date", planeDate!!.yyyy_MM_dd)
            }
        } catch (e1: JSONException) {
            e1.printStackTrace()
        }
        return jsonObject.toString()
    }

    /**
     * Asks Tencent for a driving route between the same two points as the JSON, with the same
     * direction rule for products 12 and 14. The lookup is skipped when either point is missing,
     * and a failed lookup leaves the travel label unchanged.
     */
    private fun onSureClicked() {
        //起点纬度，起点经度，终点纬度，终点经度
        val drivingParam = DrivingParam()
        if (station!=null && address!=null){
            if(productId == 12 || productId == 14) {
                drivingParam.from(Location(station!!.latitude.toFloat(), station!!.longitude.toFloat()))
                drivingParam.to(Location(address!!.lat.toFloat(), address!!.lng.toFloat()))
            }else{
                drivingParam.from(Location(address!!.lat.toFloat(), address!!.lng.toFloat()))
                drivingParam.to(Location(station!!.latitude.toFloat(), station!!.longitude.toFloat()))
            }
            val tencentSearch = TencentSearch(this@EstimateActivity)
            tencentSearch.getDirection(drivingParam,object : HttpResponseListener{
                override fun onSuccess(stat: Int, baseObject: BaseObject) {
                    // The listener forwards the raw result to the handler, which does the view
                    // update.
                    val msg = handler.obtainMessage()
                    msg.what = 30
                    msg.obj = baseObject
                    handler.sendMessage(msg)
                }
                override fun onFailure(stat: Int, responseString: String, throwable: Throwable) {

                }
            })
        }
    }

    /**
     * Copies every trip extra into fields. Approval extras are read only when approve_id is
     * present, and product_id 0 ends the screen with a toast.
     */
    private fun onResetClicked() {
        date = intent?.extras?.get("CalendarDate") as CalendarDate?
        carUseTime = intent.getStringExtra("time")
        city = intent?.extras?.get("city") as UnifiedBase?
        address = intent?.extras?.get("address") as PreAddress?
        productId = intent.getIntExtra("product_id", 0)
        station = intent?.extras?.get("station") as UnifiedBase?
        contact = intent?.extras?.get("contact") as CommonContact?
        flightNo = intent?.getStringExtra("flight_no")
        planeDate = intent?.extras?.get("CalendarDate_Plane") as CalendarDate?
        isSpecialService = intent.getBooleanExtra("isSpecialService",false)
        approveId = intent.getIntExtra("approve_id",-1)
        if(approveId != -1) {
            approveItemId = intent.getStringExtra("approve_item_id")
            approval = intent.extras.get("approvalDetail") as Reception
        }
        if (productId == 0) {
            ToastUtils.show(this, "数据有误")
            finish()
        }
    }

    /**
     * Sets up the toolbar, with this activity handling both icons, plus a vertical list for
     * estimates and a horizontal list for car-type tabs.
     */
    private fun releaseVelocityTracker() {
        setImmerseLayout(findViewById<LinearLayout>(R.id.toolbar_contain))
        val toolbar = ToolbarHelper(this, true)
        toolbar.setTitleWithRightIcon("选择车型", R.mipmap.icon_back_white_2, this, R.mipmap.icon_order_white, this)
        toolbar.titleView.setTextColor(ContextCompat.getColor(this, R.color.white))
        val manager = LinearLayoutManager(this)
        val manager1 = LinearLayoutManager(this)
        manager1.orientation = LinearLayoutManager.HORIZONTAL
        findViewById<RecyclerView>(R.id.recycle_car_type).layoutManager = manager
        findViewById<RecyclerView>(R.id.recycle_car_type_tab).layoutManager = manager1
        // Each adapter is given the same list instance that later code clears and refills,
        // followed by notifyDataSetChanged.
        carAdapter = ChooseCarAdapter(carTypes)
        findViewById<RecyclerView>(R.id.recycle_car_type).adapter = carAdapter
        tabAdapter = ChooseCarTabAdapter(carTabs)
        findViewById<RecyclerView>(R.id.recycle_car_type_tab).adapter = tabAdapter
    }

    /**
     * The left toolbar icon closes the screen; the right one opens EstimateOrderListActivity.
     */
    override fun onClick(v: View) {
        when (v.id) {
            com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left -> finish()
            com.shitaibo.enterprisehouse100.R.id.toolbar_iv_right -> {
                val intent = Intent(this, EstimateOrderListActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * The DialogCallback is built with this activity and an empty message. Results replace
     * allEstimates and rebuild the tabs; an empty result only shows the empty-state text.
     */
    private fun requestCarTypes() {
        RequestFactory.post<ResultResponse<List<Estimate>>>(ApiUrls.multiCarsEstimatePriceUrl).tag(estimateTag).upJson(buildEstimateJson()).execute(object : DialogCallback<ResultResponse<List<Estimate>>>(this, "") {
            override fun onSuccess(response: HttpResponse<ResultResponse<List<Estimate>>>) {
                val result = response.body() as ResultResponse<*>
                val list = result.data as List<Estimate>?
                if (list != null && list.isNotEmpty()) {
                    findViewById<TextView>(R.id.car_type_tv_empty).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ll_estimate_top).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.car_type_tv_empty).text = "查询不到可用车型哦(⊙﹏⊙)"
                    findViewById<TextView>(R.id.car_type_tv_empty).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll_estimate_top).visibility = View.GONE
                }

                allEstimates.clear()
                if (list != null) {
                    allEstimates.addAll(list)
                }

                if (allEstimates.isNotEmpty()) {
                    groupByCarType(allEstimates)
                }
            }

            override fun onError(response: HttpResponse<ResultResponse<List<Estimate>>>) {
                // An HTTP 200 that still ends in onError shows the same text as an empty result;
                // any other code shows the network error text.
                if (response.code() == 200) {
                    findViewById<TextView>(R.id.car_type_tv_empty).text = "查询不到可用车型哦(⊙﹏⊙)"
                } else {
                    findViewById<TextView>(R.id.car_type_tv_empty).text = "网络出错了ಥ_ಥ"
                }
                findViewById<TextView>(R.id.car_type_tv_empty).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_estimate_top).visibility = View.GONE
            }
        })
    }

    /**
     * groupBy keeps keys in order of first appearance. For carTypeIds [2, 1, 2, 3] this gives
     * three tabs (2, 1, 3), each holding the first estimate of its group, and tab 2 starts
     * selected and shown.
     */
    private fun groupByCarType(list: List<Estimate>) {
        var carTypeGroup = list.groupBy { it.carTypeId }.values.map {
            it[0]
        }
        if (carTypeGroup.isNotEmpty()) {
            carTypeGroup[0].isSelect = true
            carTabs.clear()
            carTabs.addAll(carTypeGroup)
            tabAdapter.notifyDataSetChanged()
            showCarType(carTypeGroup[0])
        }
    }

    /**
     * Fills the main list with every estimate that has the tab's carTypeId, ordered by
     * EstimateComparator. The seat count, baggage count and image are read from the tab item.
     */
    fun showCarType(item: Estimate) {
        val estimateList = allEstimates.filter {
            it.carTypeId == item.carTypeId
        }.sortedWith(EstimateComparator())
        carTypes.clear()
        carTypes.addAll(estimateList)
        carAdapter.notifyDataSetChanged()

        findViewById<TextView>(R.id.tv_people_num).text = "x " + item.seats
        findViewById<TextView>(R.id.tv_xinglixiang_num).text = "x " + item.baggages
        // Ids 1 to 4 each get their own image; any other id uses the qita image.
        if (item.carTypeId == 1) {
            findViewById<ImageView>(R.id.img_car_type).setImageResource(R.mipmap.jingji)
        } else if (item.carTypeId == 2) {
            findViewById<ImageView>(R.id.img_car_type).setImageResource(R.mipmap.shushi)
        } else if (item.carTypeId == 3) {
            findViewById<ImageView>(R.id.img_car_type).setImageResource(R.mipmap.shangwu)
        } else if(item.carTypeId == 4){
            findViewById<ImageView>(R.id.img_car_type).setImageResource(R.mipmap.haohua)
        }else{
            findViewById<ImageView>(R.id.img_car_type).setImageResource(R.mipmap.qita)
        }
    }

    /**
     * The time check gets the use time, its pattern and a window of 3600 * 1000 ms, one hour. A
     * result of 1 asks for confirmation before ordering; any other result orders at once.
     */
    fun onEstimateSelected(estimate: Estimate) {
        val futureFlag = DateUtils.checkTimeStatus(carUseTime, "yyyy-MM-dd HH:mm", 3600 * 1000)
        if(approveId != -1){
            // Under an approval, the estimate's car type name must equal the approved one. If
            // approval or its order is null, the right side is null and the estimate is rejected
            // unless its name is null too.
            if(estimate.carTypeName != approval?.service_order?.car_type_name){
                DialogUtils.showDialog(this,"选择车型不符合审批规则，请选择" + approval?.service_order?.car_type_name)
                return
            }
        }
        if (futureFlag == 1) {
            val title = "距离您用车的时间不足1小时，若取消订单将收取全额费用"
            showConfirmDialog(title, "取消", "确认", estimate)
        } else {
            goToOrder(estimate)
        }
    }

    /**
     * Forwards every trip extra plus the chosen estimate. The approval ids go along, but the
     * approval detail object does not.
     */
    private fun goToOrder(estimate: Estimate) {
        val intent = Intent(this, EstimateOrderActivity::class.java)
        intent.putExtra("CalendarDate_Plane", planeDate)
        intent.putExtra("CalendarDate", date)
        intent.putExtra("time", carUseTime)
        intent.putExtra("city", city)
        intent.putExtra("address", address)
        intent.putExtra("product_id", productId)
        intent.putExtra("station", station)
        intent.putExtra("Estimate", estimate)
        intent.putExtra("flight_no", flightNo)
        intent.putExtra("contact", contact)
        intent.putExtra("approve_id", approveId)
        intent.putExtra("approve_item_id", approveItemId)
        startActivity(intent)
    }

    /**
     * Cancel only closes the dialog; confirm closes it and then starts the order.
     */
    private fun showConfirmDialog(title: String, cancelTxt: String, okTxt: String, estimate: Estimate) {
        DialogUtils.showConfirmDialog(this, title, cancelTxt, okTxt, DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
        }, DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            goToOrder(estimate)
        })
    }
}
