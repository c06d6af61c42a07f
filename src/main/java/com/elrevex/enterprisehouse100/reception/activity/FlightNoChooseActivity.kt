/*
 * Lets the user choose one of the flights returned for a flight number and date, then opens
 * EstimateActivity for that flight's arrival airport. Flight number, date, city, address, contact
 * and optional approval data come from intent extras in onCreate, after which onResetClicked
 * fetches flight statuses over HTTP. Results are kept only if their arrival code appears in the
 * airport station list parsed from the PlaneStation.txt asset, which is stored in the shared
 * stations field when first needed. selectFlight rejects flights that have already arrived, maps
 * the arrival code and terminal to one station, and forwards everything to the estimate screen.
 */
package com.elrevex.enterprisehouse100.reception.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest
import com.elrevex.enterprisehouse100.reception.adapter.FlightNoChooseAdapter
import com.elrevex.enterprisehouse100.reception.bean.FlightNoBean
import com.elrevex.enterprisehouse100.reception.bean.Reception
import com.elrevex.enterprisehouse100.reception.recption.bean.PreAddress
import com.elrevex.enterprisehouse100.reception.recption.bean.UnifiedBase
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact
import com.elrevex.enterprisehouse100.util.DateUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.ToolbarHelper
import kotlinx.android.synthetic.main.activity_flight_no_choose.*
import java.io.IOException
import java.nio.charset.Charset

class FlightNoChooseActivity : BaseActivity() {

    /**
     * Tag attached to the flight-status request so that it can be identified by the HTTP layer.
     */
    private val requestTag = javaClass.simpleName + "_flight_no"
    val toolbarLayout by lazy { ToolbarHelper(this) }

    private var city: UnifiedBase? = null //城市
    private var address: PreAddress? = null //地址
    private var flightNo: String? = null //航班号
    private var calendarDate: CalendarDate? = null //日期
    private var contact: CommonContact? = null //联系人

    /**
     * -1 means no approval data was passed; the approval extras are read and forwarded only when
     * this differs from -1.
     */
    private var approveId = -1
    private var approveItemId = ""
    private var approvalDetail: Reception? = null
    /**
     * Airport stations parsed from the asset; stays null until one of the loading blocks runs, so
     * each consumer checks it before use.
     */
    private var stations: Array<UnifiedBase>? = null

    /**
     * The adapter is built on this same list instance, so renderFlights refreshes the screen by
     * clearing and refilling it in place and then notifying the adapter.
     */
    private val flightList = ArrayList<FlightNoBean.DataBean>()
    private var adapter: FlightNoChooseAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flight_no_choose)
        // Despite its name, this fills flightNo, calendarDate and the other fields from the
        // intent, so it has to run before the title and the request below read them.
        releaseVelocityTracker()
        toolbarLayout.setTitleWithLeftIcon("航班号: ${flightNo?.toUpperCase()}", R.mipmap.icon_back_black_2, this)

        recycle_flight_no.layoutManager = LinearLayoutManager(this)
        adapter = FlightNoChooseAdapter(flightList)
        recycle_flight_no.adapter = adapter
        toolbar_title_date.text = calendarDate?.yyyy_MM_dd
        // This only builds the loader thread object; stations is filled later by selectFlight or
        // by the request callback.
        onSureClicked()
        // Starts the flight-status request right away; results arrive in renderFlights.
        onResetClicked()
    }

    fun onSureClicked() {
        object : Thread() {
            override fun run() {
                try {
                    val inputStream = assets.open("PlaneStation.txt")
                    val length = inputStream.available()
                    val buffer = ByteArray(length)
                    inputStream.read(buffer)
                    inputStream.close()

                    val result = String(buffer, Charset.forName("UTF-8"))
                    stations = JsonUtils.fromJson(result, Array<UnifiedBase>::class.java)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Validates the chosen flight and hands it to findStation, loading stations first if they are
     * still null.
     */
    fun selectFlight(item: FlightNoBean.DataBean) {
        val backTime: String
        // The actual arrival time is preferred; the planned arrival time is used only when the
        // actual one is empty.
        if (StringUtils.isNotEmpty(item.flightArrtimeDate)) {
            backTime = item.flightArrtimeDate
        } else {
            backTime = item.flightArrtimePlanDate
        }
        val backTimeMills = DateUtils.parseMillis(backTime, "yyyy-MM-dd HH:mm:ss")
        // For example, a flight arriving at 09:00 today, checked at 10:00, gives a smaller
        // millisecond value than now, so a dialog is shown and no station lookup happens.
        if (backTimeMills < System.currentTimeMillis()) {
            DialogUtils.showDialog(this, "航班抵达时间已过，服务商无法为您提供接机服务", "我知道了")
            return
        }
        if (stations == null) {
            object : Thread() {
                override fun run() {
                    try {
                        val inputStream = assets.open("PlaneStation.txt")
                        val length = inputStream.available()
                        val buffer = ByteArray(length)
                        inputStream.read(buffer)
                        inputStream.close()

                        // The asset text is decoded as UTF-8 and parsed by JsonUtils into an array
                        // of UnifiedBase records.
                        val result = String(buffer, Charset.forName("UTF-8"))
                        stations = JsonUtils.fromJson(result, Array<UnifiedBase>::class.java)
                        findStation(item)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }.run()
        } else {
            if (findStation(item)) return
        }

    }

    /**
     * Returns true only when no station matches the arrival code, after showing a toast; otherwise
     * it returns false, whether or not an estimate screen was opened.
     */
    private fun findStation(bean: FlightNoBean.DataBean): Boolean {
        val list = ArrayList<UnifiedBase>()
        stations?.forEach {
            if (it.code == bean.flightArrcode) {
                list.add(it)
            }
        }
        if (list.isEmpty()) {
            ToastUtils.show(this, "没有到达机场数据!")
            return true
        }

        // A single airport match is used directly; several matches are narrowed by terminal below.
        if (list.size == 1) {
            startEstimate(list[0], bean)
        } else {
            var resultList: List<UnifiedBase> = list
            // Every keyword found in the terminal text replaces resultList with the stations whose
            // name contains it, so the last matching keyword decides. For terminal "T2", "T2A",
            // "T2B" and "1" do not match, "2" does and keeps the stations named with 2, and "3"
            // and "4" do not match. If no keyword matches, every airport match stays and the first
            // one is used.
            terminalKeywords.forEach { keyword ->
                if (bean.flightTerminal.contains(keyword)) {
                    val keywordList = ArrayList<UnifiedBase>()
                    list.forEach { station ->
                        if (station.name.contains(keyword)) {
                            keywordList.add(station)
                        }
                    }
                    resultList = keywordList
                }
            }


            // When a keyword filter leaves no station, nothing is started.
            if (resultList.isNotEmpty()) {
                startEstimate(resultList[0], bean)
            }
        }
        return false
    }

    /**
     * Forwards the original booking extras, the chosen station and the arrival time to
     * EstimateActivity, using the same time choice as selectFlight.
     */
    private fun startEstimate(base: UnifiedBase, bean: FlightNoBean.DataBean) {
        val intent = Intent(this@FlightNoChooseActivity, EstimateActivity::class.java)
        intent.putExtra("address", address)
        intent.putExtra("product_id", 12)
        intent.putExtra("station", base)
        if (StringUtils.isNotEmpty(bean.flightArrtimeDate)) {
            intent.putExtra("time", bean.flightArrtimeDate)
        } else {
            intent.putExtra("time", bean.flightArrtimePlanDate)
        }
        intent.putExtra("flight_no", flightNo)
        intent.putExtra("city", city)
        intent.putExtra("contact", contact)
        intent.putExtra("CalendarDate_Plane", calendarDate)
        // The approval extras are passed on only when they were received.
        if (approveId != -1) {
            intent.putExtra("approve_id", approveId)
            intent.putExtra("approve_item_id", approveItemId)
            intent.putExtra("approvalDetail", approvalDetail)
        }
        startActivity(intent)
    }

    /**
     * Fetches the flight statuses for the selected date and flight number; DialogCallback receives
     * the outcome.
     */
    fun onResetClicked() {
        val request = RequestFactory.get<ResultResponse<ArrayList<FlightNoBean.DataBean>>>(ApiUrls.flightStatusUrl(calendarDate?.yyyy_MM_dd, flightNo)).tag(requestTag) as GetRequest<ResultResponse<ArrayList<FlightNoBean.DataBean>>>
        request.execute(object : DialogCallback<ResultResponse<ArrayList<FlightNoBean.DataBean>>>(this, "") {
            override fun onSuccess(response: HttpResponse<ResultResponse<ArrayList<FlightNoBean.DataBean>>>?) {
                // A missing body or data list is treated as an empty list, which shows the empty
                // image.
                val item = response?.body()?.data ?: ArrayList<FlightNoBean.DataBean>()
                // Filtering needs the station codes, so the asset is parsed first when stations is
                // still null.
                if (stations != null) {
                    renderFlights(item)
                } else {
                    object : Thread() {
                        override fun run() {
                            try {
                                val inputStream = assets.open("PlaneStation.txt")
                                val length = inputStream.available()
                                val buffer = ByteArray(length)
                                inputStream.read(buffer)
                                inputStream.close()

                                val result = String(buffer, Charset.forName("UTF-8"))
                                stations = JsonUtils.fromJson(result, Array<UnifiedBase>::class.java)

                                renderFlights(item)
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }

                        }
                    }.run()
                }
            }

            // The exception message is shown, and dismissing the dialog closes the screen, since
            // no flight list can be offered.
            override fun onError(response: HttpResponse<ResultResponse<ArrayList<FlightNoBean.DataBean>>>?) {
                val s = response?.exception?.message
                DialogUtils.showDialog(this@FlightNoChooseActivity, s, "我知道了", DialogInterface.OnClickListener { _, _ ->
                    finish()
                })
            }
        })
    }

    //航站楼关键字
    private val terminalKeywords = arrayOf("T2A", "T2B", "1", "2", "3", "4")

    /**
     * Drops every flight whose arrival code is not one of the loaded station codes, so only
     * flights that findStation can map are listed.
     */
    private fun renderFlights(list: ArrayList<FlightNoBean.DataBean>) {
        val args = ArrayList<String>()
        stations?.forEach {
            args.add(it.code)
        }
        val result = ArrayList<FlightNoBean.DataBean>()
        for (bean in list) {
            if (args.contains(bean.flightArrcode)) {
                result.add(bean)
            }
        }
        flightList.clear()
        flightList.addAll(result)
        // With results, the empty image is hidden and a header row is added above the list; with
        // none, only the empty image shows.
        if (flightList.size > 0) {
            img_empty.visibility = View.GONE
            adapter?.addHeaderView(View.inflate(this, R.layout.text_flight_no_choose, null))
        } else {
            img_empty.visibility = View.VISIBLE
        }
        recycle_flight_no.adapter.notifyDataSetChanged()
    }

    /**
     * Required extras are read first; approve_item_id and approvalDetail are read only when
     * approve_id was passed.
     */
    private fun releaseVelocityTracker() {
        city = intent?.extras?.get("city") as UnifiedBase?
        address = intent?.extras?.get("address") as PreAddress?
        flightNo = intent?.getStringExtra("flight_no")
        calendarDate = intent?.extras?.get("CalendarDate_Plane") as CalendarDate?
        contact = intent?.extras?.get("contact") as CommonContact?
        approveId = intent.getIntExtra("approve_id", -1)
        if (approveId != -1) {
            approveItemId = intent.getStringExtra("approve_item_id")
            approvalDetail = intent.extras.get("approvalDetail") as Reception
        }
    }

    /**
     * Only the toolbar back icon is handled; it closes the screen.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.toolbar_iv_left -> {
                finish()
            }
        }
    }
}
