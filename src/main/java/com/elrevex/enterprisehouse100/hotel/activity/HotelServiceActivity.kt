/*
 * Shows a paged hotel list for one city and date range, and lets the user narrow it with four
 * drop-down popups: star and price, brand, subway station and sort order. Every filter is held in
 * fields of the activity. buildQueryParams turns those fields into a query string, loadData
 * appends that string to the hotel URL, and each filter's confirming action calls refreshList to
 * load page 1 again. Each popup's content is wired in onChildView by layout id, and onClick keeps
 * at most one popup open. Dates come back from the calendar and detail screens through
 * onActivityResult, and a broadcast receiver updates the collected flag on matching list rows.
 */
package com.elrevex.enterprisehouse100.hotel.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.View.GONE
import android.view.View.OnClickListener
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ActivityStack
import com.elrevex.enterprisehouse100.app.ApiCodes
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.dialog.popupwindow.CommonPopupWindow
import com.elrevex.enterprisehouse100.flight.city.bean.City
import com.elrevex.enterprisehouse100.hotel.adapter.BrandAdapter
import com.elrevex.enterprisehouse100.hotel.adapter.HotelListItem
import com.elrevex.enterprisehouse100.hotel.adapter.MultipleItemQuickAdapter
import com.elrevex.enterprisehouse100.hotel.adapter.RailwayMainAdapter
import com.elrevex.enterprisehouse100.hotel.adapter.RailwayMoreAdapter
import com.elrevex.enterprisehouse100.hotel.adapter.StarAdapter
import com.elrevex.enterprisehouse100.hotel.bean.HotelItemBean
import com.elrevex.enterprisehouse100.hotel.bean.adapterbean.RailWayStationBean
import com.elrevex.enterprisehouse100.hotel.filter.HotelDisplayFormatter
import com.elrevex.enterprisehouse100.hotel.filter.HotelPopupUtil
import com.elrevex.enterprisehouse100.hotel.wight.RangeSeekBar
import com.elrevex.enterprisehouse100.hotel.wight.SelectView
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate
import com.elrevex.enterprisehouse100.unified.calendar.CalendarPicker
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.util.KeyboardUtil
import com.elrevex.enterprisehouse100.util.PreferenceUtil
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.MyGridView
import com.elrevex.enterprisehouse100.view.calendar.CalendarConfig
import kotlinx.android.synthetic.main.activity_hotel_service2.*

import java.net.URLEncoder
import java.util.regex.Pattern

/**
 * Acts as the click listener for the search bar, date area, tabs and buttons. It is also the
 * ChildViewListener that every popup builder below is given, so popup content is wired here.
 */
class HotelServiceActivity : BaseActivity(), OnClickListener, CommonPopupWindow.ChildViewListener {

    /**
     * Registered in onCreate and unregistered in onDestroy, so its lifetime matches the
     * activity's.
     */
    private val markStausChangeReceiver by lazy { MarkStausChangeReceiver() }
    /**
     * Inflated against the recycler's parent without being attached. It becomes the adapter's
     * empty view only when a successful load leaves allDatalists empty, and tapping it reloads
     * page 1.
     */
    private val notDataView by lazy { layoutInflater.inflate(R.layout.empty_view, (hotel_service_recycle.parent) as ViewGroup, false) }
    /**
     * Has a click listener that reloads page 1, set in initViews.
     */
    private val errorView by lazy { layoutInflater.inflate(R.layout.error_view, hotel_service_recycle.parent as ViewGroup, false) }
    /**
     * Each popup is built lazily on first access. The layout id passed to setView is the one that
     * onChildView switches on to wire the popup's content.
     */
    private val filterPop by lazy {
        CommonPopupWindow.Builder(this)
                .setView(R.layout.pop_hotel_screen_content)
                .setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setChildListener(this@HotelServiceActivity)
                .setOutsideTouchable(false)
                .build()
    }
    /**
     * Brand popup. Its grid is bound to brandAdapter, which loadBrands fills.
     */
    private val brandPop by lazy {
        CommonPopupWindow.Builder(this)
                .setView(R.layout.pop_hotel_brand)
                .setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setChildListener(this@HotelServiceActivity)
                .setOutsideTouchable(false)
                .build()
    }

    /**
     * Sort popup. updateDistanceVisibility also reads its content view, so the first successful
     * non-empty load creates it.
     */
    private val sortPop by lazy {
        CommonPopupWindow.Builder(this)
                .setView(R.layout.pop_hotel_sort)
                .setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setChildListener(this@HotelServiceActivity)
                .setOutsideTouchable(false)
                .build()
    }
    /**
     * Subway station popup. It holds a line list and a station list, fed by railwayMainAdapter and
     * railwayMoreAdapter.
     */
    private val railwayPop by lazy {
        CommonPopupWindow.Builder(this)
                .setView(R.layout.pop_choose_railway_station)
                .setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setChildListener(this@HotelServiceActivity)
                .setOutsideTouchable(false)
                .build()
    }
    //是否有定位
    private var hasLocation : Boolean = false
    /**
     * Holds allDatalists by reference, so in-place changes to that list show after
     * notifyDataSetChanged.
     */
    private lateinit var adapter: MultipleItemQuickAdapter
    private lateinit var brandAdapter: BrandAdapter
    private lateinit var railwayMainAdapter: RailwayMainAdapter
    private lateinit var railwayMoreAdapter: RailwayMoreAdapter
    /**
     * Line index that is preselected each time the station popup is wired. A value of -1 falls
     * back to the first line, if there is one.
     */
    private var railwayCheckedPos = 0
    /**
     * Name of the station tapped last. It is handed to railwayMoreAdapter to mark the selected
     * row.
     */
    private var selectedStation: String? = null
    /**
     * Read from the intent only when approve_id is present, then forwarded to the browse, search
     * and detail screens and returned in the result.
     */
    private var approveItemId: String? = null
    /**
     * Each request kind carries its own tag, so list, brand and station requests can be told apart
     * by tag.
     */
    private val listTag:String = javaClass.simpleName + "_hotel_service_list"
    private val brandTag:String = javaClass.simpleName + "_hotel_service_brand"
    private val railwayTag:String = javaClass.simpleName + "_hotel_railway_searchv2"
    /**
     * Backing rows of the hotel list. loadData clears it or appends to it, and the receiver edits
     * flags in place.
     */
    private val allDatalists = ArrayList<HotelListItem>()
    /**
     * minPrice 0 and maxPrice 1000 are the unset bounds. A maxPrice of exactly 1000 is sent as
     * 1000000 in buildQueryParams.
     */
    private var minPrice = 0f
    private var maxPrice = 1000f
    /**
     * Index into the five sort views built in onChildView. It is sent as the order parameter, and
     * -1 would leave that parameter out.
     */
    private var sortOrder = 0
    private var startDate: CalendarDate? = null
    private var endDate: CalendarDate? = null
    private var city: City? = null
    private var keyword: String? = null
    /**
     * Next page for load-more. It is set to 2 after page 1 loads and increased by one after each
     * further page.
     */
    private var page = 1
    /**
     * -1 means no approval context. Any other value disables the date and mark controls and adds
     * the approval extras to outgoing intents.
     */
    private var  approveId = -1
    /**
     * latitude and longitude both stay 0.0 when no location was passed, and only a pair of
     * non-zero values is sent as the location parameter.
     */
    private var latitude: Double = 0.toDouble()
    private var longitude : Double= 0.toDouble()
    /**
     * Star check flags taken from the intent. They are pushed into the star adapter and returned
     * unchanged by finishWithResult.
     */
    private var checkedLists: BooleanArray? = null
    /**
     * When true, the keyword is left out of the query and hasLocation is forced to false.
     */
    private var fromAddress = false
    /**
     * Changes the distance label built in openHotelDetail.
     */
    private var fromDetail = false
    private var fromSearch = false

    companion object{
        /**
         * Comma-separated star value sent as the star parameter, where "-1" means no star filter.
         * Because it lives in the companion object, one value is shared by every instance of this
         * activity.
         */
        lateinit var cur_screen: String
    }

    /**
     * The order is required: readIntentExtras sets keyword and hasLocation before initViews builds
     * the adapter with them, and initViews creates the adapters that the loads below use.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Status and navigation bar colours can only be set on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            window.statusBarColor = resources.getColor(R.color.button_normal_black)
            window.navigationBarColor = resources.getColor(R.color.button_normal_black)
        }
        setContentView(R.layout.activity_hotel_service2)
        readIntentExtras()
        initViews()
        // Starts the brand, station and first-page hotel requests. This needs the adapters from
        // initViews and the city from readIntentExtras.
        releaseVelocityTracker()
        // In approval mode the user cannot change dates or open the mark screen.
        if (approveId != -1) {
            ll_hotel_service_date.isEnabled = false
            hotel_service_img_mark.isEnabled = false
        }

        registerMarkReceiver()
    }

    /**
     * Fires three independent asynchronous requests: brands, subway stations and page 1 of hotels.
     * No order between their callbacks is enforced.
     */
    private fun releaseVelocityTracker() {
        loadBrands()
        loadRailwayStations()
        loadData(1)
    }

    /**
     * The receiver only hears broadcasts whose action equals this exact string.
     */
    private fun registerMarkReceiver() {
        val filter = IntentFilter()
        filter.addAction("com.elrevex.enterprisehouse100.MarkStausChangeReceiver")
        registerReceiver(markStausChangeReceiver,filter)
    }

    /**
     * Requires city to be non-null, because city!! throws otherwise. The city's short_name is
     * appended directly to the subway URL.
     */
    private fun loadRailwayStations() {
        val railwayUrl = ApiUrls.subwaysUrl + city!!.short_name
        RequestFactory.get<RailWayStationBean>(railwayUrl)
                .tag(railwayTag).execute(object : DialogCallback<RailWayStationBean>(this) {

            override fun onSuccess(response: HttpResponse<RailWayStationBean>) {
                val bean = response.body()
                // A missing body or data leaves the station lists empty and the tab visible.
                if(bean == null || bean.getData() == null){
                    return
                }
                val lines = bean.getData()!!.getLines()
                // The railway tab is hidden when the city has no lines, or when the first line's
                // name equals this fixed text.
                if(lines.size <= 0 || lines[0].getLine() == "该城市暂未开通地铁服务"){
                    hotel_service_rl_tab_railway.visibility = GONE
                    return
                }
                // Moves the two named lines to the end while keeping the order within each group.
                // For example, lines [A, 浦江线, B, 磁悬浮] become [A, B, 浦江线, 磁悬浮].
                val sinkline = ArrayList<RailWayStationBean.DataBean.LinesBean>()
                val unSinline = ArrayList<RailWayStationBean.DataBean.LinesBean>()
                lines.mapNotNullTo(sinkline, { if(it.getLine() == "浦江线" || it.getLine() == "磁悬浮")it else null })

                lines.mapNotNullTo(unSinline, { if(it.getLine() == "浦江线" || it.getLine() == "磁悬浮")null else it })
                unSinline.addAll(sinkline)
                railwayMainAdapter.setData(unSinline)
            }

            override fun onError(response: HttpResponse<RailWayStationBean>) {
                DialogUtils.showDialog(this@HotelServiceActivity, response.exception.message, "我知道了")
            }
        })
    }

    /**
     * Loads the brand choices for the city. Only a non-empty list replaces the adapter data, and a
     * failed request changes nothing and shows no message.
     */
    private fun loadBrands() {
        val brandUrl = ApiUrls.hotelBrandsUrl + "?city=" + city!!.short_name
        RequestFactory.get<ResultResponse<*>>(brandUrl).tag(brandTag).execute(object : DialogCallback<ResultResponse<*>>(this@HotelServiceActivity, "") {
            override fun onSuccess(resultResponseHttpResponse: HttpResponse<ResultResponse<*>>) {
                val lists = resultResponseHttpResponse.body().data as List<*>?
                if (lists != null && lists.size > 0) {
                    brandAdapter.setData(lists)
                }
            }

            override fun onError(response: HttpResponse<ResultResponse<*>>) {

            }
        })
    }

    /**
     * Pairs with registerMarkReceiver. Unregistering a receiver that was never registered would
     * throw, so the two calls must stay matched.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(markStausChangeReceiver)
    }

    /**
     * Copies every launch parameter into fields. Missing dates fall back to a new CalendarDate,
     * and missing prices fall back to 0 and 1000.
     */
    private fun readIntentExtras() {
        val intent = intent
        if (intent.extras != null && intent.hasExtra("start_calendar")) {
            // If the extra is present it must be a CalendarDate; otherwise as? yields null and !!
            // throws.
            startDate = (intent.extras.getSerializable("start_calendar") as? CalendarDate)!!
        } else {
            startDate = CalendarDate()
        }
        if (intent.extras != null && getIntent().hasExtra("end_calendar")) {
            endDate = (intent.extras.getSerializable("end_calendar") as? CalendarDate)!!
        } else {
            endDate = CalendarDate()
        }
        // The city extra is required, because the cast to a non-null City throws when it is
        // absent.
        city = intent.extras?.get("city") as City
        keyword = getIntent().getStringExtra("keyword")
        cur_screen = intent.getStringExtra("cur_screen")

        // Drops one leading comma, so ",3,4" becomes "3,4".
        if (StringUtils.isNotEmpty(cur_screen) && cur_screen[0] == ',') {
            cur_screen = cur_screen.substring(1)
        }
        checkedLists = getIntent().getBooleanArrayExtra("isCheckedLists")
        fromAddress = getIntent().getBooleanExtra("isFromAddress", false)
        fromDetail = getIntent().getBooleanExtra("isFromDetail", false)
        fromSearch = getIntent().getBooleanExtra("isFromSearch", false)

        minPrice = getIntent().getFloatExtra("min", 0f)
        maxPrice = getIntent().getFloatExtra("max", 1000f)
        approveId = getIntent().getIntExtra("approve_id", -1)
        if (approveId != -1) {
            approveItemId = getIntent().getStringExtra("approve_item_id")
        }
        latitude = getIntent().getDoubleExtra("latitude", 0.0)
        longitude = getIntent().getDoubleExtra("longitude", 0.0)
        // Location counts only when both coordinates are non-zero, and coming from the address
        // screen overrides that to false.
        if (latitude != 0.0 && longitude != 0.0)
            hasLocation = true
        if (fromAddress)
            hasLocation = false
        // Besides filling the date labels, this may move endDate forward when it is not after
        // startDate.
        updateDateViews()
        val filterString = getIntent().getStringExtra("filterString")
        if (StringUtils.isNotEmpty(filterString)) {
            // Both placeholder-only forms reset the filter tab to its default label.
            if (filterString == "不限/不限" || filterString == "不限/不限/") {
                hotel_service_rl_tab_filter.setText("星级/价格")
                return
            }
            // Every "不限/" is removed before display. For example, "不限/A" shows as "A" and "A/不限/"
            // shows as "A/".
            if (filterString.contains("不限/")) {
                val listText = filterString.replace("不限/", "")
                hotel_service_rl_tab_filter.setText(listText)
                return
            }
            hotel_service_rl_tab_filter.setText(filterString)
        }
    }

    /**
     * Binds the recycler, pull-to-refresh and all click targets. It must run before any load,
     * because loadData and the popups use the adapters created here.
     */
    private fun initViews() {
        hotel_service_recycle.layoutManager = LinearLayoutManager(this)
        // Pull-to-refresh always reloads page 1, while load-more asks for the stored next page.
        hotel_service_smart_refresh.setOnRefreshListener { loadData(1) }
        hotel_service_smart_refresh.setOnLoadmoreListener { loadData(page) }

        // createRecommendList returns a new empty list, so the list starts empty until the first
        // load.
        allDatalists.addAll(createRecommendList())
        adapter = MultipleItemQuickAdapter(allDatalists, keyword, hasLocation)
        brandAdapter = BrandAdapter(this, ArrayList<Any>())
        railwayMainAdapter = RailwayMainAdapter(this, ArrayList<Any>())
        railwayMoreAdapter = RailwayMoreAdapter(this)
        hotel_service_recycle?.adapter = adapter

        // The clear icon is shown only when a keyword is already present.
        if (StringUtils.isNotEmpty(keyword)) {
            et_hotel_search_.setText(keyword)
            iv_clear.visibility = VISIBLE
        } else {
            iv_clear.visibility = GONE
        }
        hotel_service_recycle.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Uses the last fully visible position even though the variable name says first.
                // If that position is 11 or more (the twelfth row) when scrolling stops, the
                // back-to-top button appears.
                val firstVisibleItemPosition = (recyclerView.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (firstVisibleItemPosition >= 11) {
                        hotel_list_iv_top.visibility = VISIBLE
                    } else {
                        hotel_list_iv_top.visibility = GONE
                    }
                }

            }
        })
        hotel_list_iv_top.setOnClickListener(this)
        // Both placeholder views reload page 1 when tapped.
        errorView.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                refreshList()

            }
        })
        notDataView.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                refreshList()
            }
        })
        et_hotel_search_.setOnClickListener(this)
        iv_clear.setOnClickListener(this)
        iv_hotel_search_back.setOnClickListener(this)
        ll_hotel_service_date.setOnClickListener(this)
        hotel_service_img_mark.setOnClickListener(this)
        hotel_service_rl_tab_filter.setOnClickListener(this)
        hotel_service_rl_tab_railway.setOnClickListener(this)
        hotel_service_rl_tab_brand.setOnClickListener(this)
        hotel_service_rl_tab_sort.setOnClickListener(this)
        btn_found_less_price.setOnClickListener(this)
        // Shows the search bar in place of the toolbar title.
        rl_seach_view.visibility = VISIBLE
        tv_toolbar_title.visibility = GONE
    }

    private fun refreshList() {
        loadData(1)
    }

    /**
     * Called with each popup's inflated view. It binds the adapters and sets listeners for the
     * popup whose layout id matches.
     */
    override fun onChildView(view: View, layoutResId: Int) {

        when(layoutResId){
            R.layout.pop_choose_railway_station ->{
                val mainListView = view.findViewById<ListView>(R.id.classify_mainlist)
                val moreListView = view.findViewById<ListView>(R.id.classify_morelist)
                val clearRailwayTv = view.findViewById<TextView>(R.id.hotel_service_tv_clear_railway)
                val sureRailwayTv = view.findViewById<TextView>(R.id.hotel_service_tv_railway_sure)
                mainListView.adapter = railwayMainAdapter
                moreListView.adapter = railwayMoreAdapter
                // Restores the preselected line and shows its stations. The emptiness check
                // prevents indexing into a line list that has not loaded yet.
                if (railwayCheckedPos != -1) {
                    railwayMainAdapter.setCheckedPos(railwayCheckedPos)
                    if(railwayMainAdapter.list.isNotEmpty()){
                        updateRailwayMoreStations(railwayMainAdapter.list[railwayCheckedPos].getStations())
                    }
                } else {
                    if (railwayMainAdapter.getList().size > 0) {
                        railwayMainAdapter.setCheckedPos(0)
                        if(railwayMainAdapter.list.isNotEmpty()){
                            updateRailwayMoreStations(railwayMainAdapter.list[0].getStations())
                        }
                    }
                }
                // Tapping a line checks it and swaps the station list to that line's stations.
                mainListView.setOnItemClickListener(object:AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                        railwayMainAdapter.setCheckedPos(position)
                        val stations = railwayMainAdapter.list[position].getStations()
                        updateRailwayMoreStations(stations)
                    }
                })
                // Tapping a station overwrites keyword at once, so any page-1 load started before
                // confirming already searches by this station name.
                moreListView.setOnItemClickListener(object:AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                        selectedStation = railwayMoreAdapter.data[position]
                        railwayMoreAdapter.updateSelection(true, position, selectedStation)
                        keyword = railwayMoreAdapter.getItem(position) as String
                    }
                })
                // Clears the station mark, reselects the first line when one exists, and empties
                // keyword. The list is not reloaded here.
                clearRailwayTv.setOnClickListener(object :OnClickListener {
                    override fun onClick(v: View) {
                        railwayMoreAdapter.updateSelection(true, -1, "")
                        if (railwayMainAdapter.list.isNotEmpty()) {
                            railwayMainAdapter.setCheckedPos(0)
                            val stations = railwayMainAdapter.list[0].getStations()
                            updateRailwayMoreStations(stations)
                        }
                        keyword = ""
                    }
                })
                // The tab label changes only for a non-empty keyword, so clearing leaves the
                // previous label. The reload request is built synchronously from the current
                // fields before the adapter keyword state is updated.
                sureRailwayTv.setOnClickListener(object :OnClickListener {
                    override fun onClick(v: View) {
                        if (StringUtils.isNotEmpty(keyword)) {
                            hotel_service_rl_tab_railway.setText(keyword)
                        }
                        refreshList()
                        if (StringUtils.isNotEmpty(keyword)) {
                            // Choosing a station turns off the location flag, which affects later
                            // distance labels in openHotelDetail.
                            hasLocation = false
                            adapter.updateKeyword(keyword!!, false)
                        } else {
                            adapter.updateKeyword("", true)
                        }
                        railwayPop.dismiss()
                    }
                })
            }

            // Binds the brand grid. Clearing only resets the grid, and the list reloads only on
            // confirm.
            R.layout.pop_hotel_brand ->{
                val brandGridView = view.findViewById<GridView>(R.id.hotel_service_gv_brands)
                val clearBrandTv = view.findViewById<TextView>(R.id.hotel_service_tv_clear_brand)
                val sureBrandTv = view.findViewById<TextView>(R.id.hotel_service_tv_brand_sure)
                brandGridView.adapter = brandAdapter
                clearBrandTv.setOnClickListener(object :OnClickListener {
                    override fun onClick(v: View) {
                        brandAdapter.clearSelection()
                    }
                })
                sureBrandTv.setOnClickListener(object :OnClickListener {
                    override fun onClick(v: View) {
                        brandPop.dismiss()
                        // Joins the selected brand values with commas, putting one before every
                        // value except the first. For example, values A and B give "A,B".
                        val sb = StringBuilder()
                        var cont = 0
                        for (`val` in brandAdapter.selectedBrands.values) {
                            cont++
                            if (cont - 1 != 0) {

                                sb.append("," + `val`.toString())
                            } else {
                                sb.append(`val`.toString())
                            }
                        }
                        // With nothing selected the tab falls back to its default label.
                        if (StringUtils.isNotEmpty(sb.toString())) {
                            hotel_service_rl_tab_brand.setText(sb.toString())
                        } else {
                            hotel_service_rl_tab_brand.setText("品牌")
                        }
                        refreshList()
                    }
                })
            }

            // Wires the star grid, price range bar and min/max fields. minPrice and maxPrice are
            // shared with buildQueryParams.
            R.layout.pop_hotel_screen_content ->{
                val starView = view.findViewById<MyGridView>(R.id.hotel_srceen_fl_star)
                val rangeSeekBar = view.findViewById<RangeSeekBar>(R.id.hotel_screen_rsb_price)
                val tvReset = view.findViewById<TextView>(R.id.hotel_srceen_tv_reset)
                val tvOk = view.findViewById<TextView>(R.id.hotel_srceen_tv_sure)
                val minEt = view.findViewById<EditText>(R.id.hotel_screen_et_min)
                val maxEt = view.findViewById<EditText>(R.id.hotel_screen_et_max)
                // A new StarAdapter is created whenever this view is wired, and it is pre-checked
                // from the intent's flags.
                val starAdapter = StarAdapter(this@HotelServiceActivity)
                starView.adapter = starAdapter
                if (checkedLists != null) {
                    starAdapter.setCheckedList(checkedLists!!)
                }
                // The fields are prefilled only when both bounds differ from the defaults. For
                // example, min 200 and max 1000 leave both fields empty, because maxPrice still
                // equals 1000.
                if (minPrice != 0f && maxPrice != 1000f) {
                    minEt.setText("" + minPrice.toInt())
                    maxEt.setText("" + maxPrice.toInt())
                }
                rangeSeekBar.setValues(minPrice, maxPrice)
                // Resets prices and stars in memory and on screen. Setting cur_screen to "-1"
                // drops the star parameter, and no reload happens until OK is tapped.
                tvReset.setOnClickListener(object :OnClickListener {
                    override fun onClick(v: View) {
                        minPrice = 0f
                        maxPrice = 1000f
                        rangeSeekBar.setValues(minPrice, maxPrice)
                        cur_screen = "-1"
                        minEt.setText("")
                        maxEt.setText("")
                        starAdapter.resetChecked()
                    }
                })
                tvOk.setOnClickListener(object : OnClickListener {
                    override fun onClick(v: View) {
                        filterPop.dismiss()
                        // The default label is used only when neither stars nor prices are set.
                        // Otherwise the label is the star names plus the float prices, for example
                        // "¥200.0~500.0".
                        if (cur_screen == "-1" && minPrice == 0f && maxPrice == 1000f) {
                            hotel_service_rl_tab_filter.setText("星级/价格")

                        } else {
                            hotel_service_rl_tab_filter.setText(starAdapter.checkedNames + "¥" + minPrice + "~" + maxPrice)
                        }
                        refreshList()
                    }
                })
                // Dragging writes the integer bounds into the text fields, and their watchers then
                // store the prices. The full range 0 to 1000 empties the fields, and the watchers
                // ignore empty text.
                rangeSeekBar.setOnRangeChangedListener(object : RangeSeekBar.OnRangeChangedListener {
                    override fun onRangeChanged(view: RangeSeekBar?, min: Float, max: Float, isFromUser: Boolean) {
                        val sb = StringBuilder()
                        sb.append(min.toInt())
                        minEt.setText(sb)
                        val sb2 = StringBuilder()
                        sb2.append(max.toInt())
                        maxEt.setText(sb2)
                        if (minEt.text.toString() == "0" && maxEt.text.toString() == "1000") {
                            minEt.setText("")
                            maxEt.setText("")
                            minEt.hint = "0"
                            maxEt.hint = "1000"
                        }
                    }

                    override fun onStartTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {

                    }

                    override fun onStopTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {

                    }
                })
                minEt.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                    }

                    override fun afterTextChanged(s: Editable?) {
                        // Only non-empty all-digit text is applied, and values of 1000 or more are
                        // clamped to 1000. For example, "1500" stores 1000.
                        if (s != null && Pattern.matches("^[0-9]*$", s.toString()) && s.toString() != "") {

                            minPrice = if (s.toString().toFloat() >= 1000) 1000f else s.toString().toFloat()
                            rangeSeekBar.setValues(minPrice, maxPrice)
                        }
                    }
                })
                maxEt.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                    }

                    override fun afterTextChanged(s: Editable?) {
                        // Same rule as the minimum field. For example, typing "800" sets maxPrice
                        // to 800 and moves the bar.
                        if (s != null && Pattern.matches("^[0-9]*$", s.toString()) && s.toString() != "") {
                            if (s.toString().toFloat() >= 1000) {
                                maxPrice = 1000f
                            } else {
                                maxPrice = s.toString().toFloat()
                            }
                            rangeSeekBar.setValues(minPrice, maxPrice)
                        }
                        // This text cannot pass the digit check above, so this branch only moves
                        // the bar's upper end to 1000 and leaves maxPrice unchanged.
                        if(s.toString() == "不限"){
                            rangeSeekBar.setValues(minPrice, 1000F)
                        }
                    }
                })
            }
            // The order of views in list fixes the sortOrder value each one sends: 0 recommend, 1
            // low price, 2 high price, 3 distance, 4 score.
            R.layout.pop_hotel_sort ->{
                val tvRecommand = view.findViewById<SelectView>(R.id.sv_order_recommand)
                val tvLowPrice = view.findViewById<SelectView>(R.id.sv_order_dijia)
                val tvHighPrice = view.findViewById<SelectView>(R.id.sv_order_gaojia)
                val tvDistance = view.findViewById<SelectView>(R.id.sv_order_distance)
                val svBestScore = view.findViewById<SelectView>(R.id.sv_order_haoping)
                val list = arrayListOf(tvRecommand, tvLowPrice, tvHighPrice, tvDistance, svBestScore)
                // For order 0, both recommend and distance are marked, because
                // updateDistanceVisibility keeps only one of the two visible.
                if (sortOrder == 0) {
                    for (svBase in list) {
                        svBase.setSelect(false)
                    }
                    tvRecommand.setSelect(true)
                    tvDistance.setSelect(true)
                } else if (sortOrder == 1 || sortOrder == 2 || sortOrder == 4) {
                    for ((index, item) in list.withIndex()) {
                        item.setSelect(index == sortOrder)
                    }
                } else if (sortOrder == 3) {
                    for (svBase in list) {
                        svBase.setSelect(false)
                    }
                    tvDistance.setSelect(true)
                }
                // A tap stores the view's index as the new order, then marks the view and reloads.
                for ((index,item) in list.withIndex()){
                    item.setOnClickListener {
                        sortOrder = index
                        updateSortSelection(list)
                    }
                }
            }
        }
    }

    /**
     * Converts the line's stations to an array for the station adapter and redraws the list.
     */
    private fun updateRailwayMoreStations(stations: List<String>) {
        railwayMoreAdapter.setData(stations.toTypedArray())
        railwayMoreAdapter.notifyDataSetChanged()
    }

    /**
     * Marks only the tapped view, closes the popup and reloads page 1 with the new order.
     */
    private fun updateSortSelection(selectList: ArrayList<SelectView>) {
        for (i in 0 until selectList.size) {
            selectList[i].setSelect(i == sortOrder)
        }
        sortPop.dismiss()
        refreshList()
    }

    /**
     * The keyboard is hidden before every click is handled.
     */
    override fun onClick(v: View) {
        KeyboardUtil.hideKeyboard(this)
        when (v.id) {
            R.id.hotel_service_img_mark -> {
                openHotelBrowse()
            }
            R.id.et_hotel_search_ -> openHotelSearch()
            R.id.iv_clear -> {
                // Empties keyword and the search field, then triggers the refresh layout's
                // automatic refresh.
                keyword = ""
                et_hotel_search_.setText("")
                hotel_service_smart_refresh.autoRefresh()
            }
            R.id.ll_hotel_service_date -> openCalendar()
            R.id.iv_hotel_search_back -> finishWithResult()
            // Each tab follows the same toggle. A second tap closes its own popup; otherwise the
            // other tabs are unmarked, the other popups dismissed, and this popup shown below its
            // tab.
            R.id.hotel_service_rl_tab_filter -> if (filterPop.isShowing) {
                    filterPop.dismiss()
                    hotel_service_rl_tab_filter.setSelect(false)
                } else {
                    hotel_service_rl_tab_filter.setSelect(true)
                    hotel_service_rl_tab_brand.setSelect(false)
                    hotel_service_rl_tab_sort.setSelect(false)
                    hotel_service_rl_tab_railway?.setSelect(false)
                    brandPop.dismiss()
                    sortPop.dismiss()
                    railwayPop.dismiss()
                    filterPop.showAsDropDown(hotel_service_rl_tab_filter)
                }
            R.id.hotel_service_rl_tab_brand -> if (brandPop.isShowing) {
                    brandPop.dismiss()
                    hotel_service_rl_tab_brand.setSelect(false)
                } else {
                    hotel_service_rl_tab_filter.setSelect(false)
                    hotel_service_rl_tab_brand.setSelect(true)
                    hotel_service_rl_tab_sort.setSelect(false)
                    hotel_service_rl_tab_railway?.setSelect(false)
                    filterPop.dismiss()
                    sortPop.dismiss()
                    railwayPop.dismiss()
                    brandPop.showAsDropDown(hotel_service_rl_tab_brand)
                }
            R.id.hotel_service_rl_tab_sort -> if (sortPop.isShowing) {
                    sortPop.dismiss()
                    hotel_service_rl_tab_sort.setSelect(false)
                } else {
                    hotel_service_rl_tab_filter.setSelect(false)
                    hotel_service_rl_tab_brand.setSelect(false)
                    hotel_service_rl_tab_railway?.setSelect(false)
                    hotel_service_rl_tab_sort.setSelect(true)
                    filterPop.dismiss()
                    brandPop.dismiss()
                    railwayPop.dismiss()
                    sortPop.showAsDropDown(hotel_service_rl_tab_sort)
                }
            R.id.hotel_service_rl_tab_railway -> if (railwayPop.isShowing) {
                    railwayPop.dismiss()
                    hotel_service_rl_tab_railway.setSelect(false)
                } else {
                    hotel_service_rl_tab_filter.setSelect(false)
                    hotel_service_rl_tab_brand.setSelect(false)
                    hotel_service_rl_tab_sort.setSelect(false)
                    hotel_service_rl_tab_railway.setSelect(true)
                    brandPop.dismiss()
                    sortPop.dismiss()
                    filterPop.dismiss()
                    railwayPop.showAsDropDown(hotel_service_rl_tab_railway)
                    railwayPop.update()
                }
            R.id.btn_found_less_price -> showLessPriceDialog()
            // Jumps to the first row and hides the button until a later scroll shows it again.
            R.id.hotel_list_iv_top -> {
                hotel_service_recycle.scrollToPosition(0)
                v.visibility = GONE
            }
        }
    }

    /**
     * Confirm dialog whose cancel button does nothing and whose other button calls
     * HotelPopupUtil.callHotelPhone.
     */
    private fun showLessPriceDialog() {
        DialogUtils.showConfirmDialog(this, -1, "发现比示例商旅更低的价格？", "发现更低价格，请保留其他平台的价格截图并联系示例商旅人工客服，我们将人工帮您预订。", "取消",
                "联系人工客服"
                , DialogInterface.OnClickListener { _, _ -> }
                , object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, i: Int) {

                HotelPopupUtil.callHotelPhone(this@HotelServiceActivity)
            }
        })
    }

    /**
     * Passes the current dates and keyword. The approval extras and maxPrice are added only in
     * approval mode.
     */
    private fun openHotelBrowse() {
        val intent = Intent(this, HotelBrowseActivity::class.java)
        intent.putExtra("start_calendar", startDate)
        intent.putExtra("end_calendar", endDate)
        intent.putExtra("keyword", keyword)
        if (approveId != -1) {
            intent.putExtra("approve_id", approveId)
            intent.putExtra("approve_item_id", approveItemId)
            intent.putExtra("max", maxPrice)
        }
        startActivity(intent)
    }

    /**
     * Returns dates, star value and star flags to the caller. Prices and approval ids are included
     * only in approval mode.
     */
    private fun finishWithResult() {
        val resultIntent = Intent()
        resultIntent.putExtra("start_calendar", startDate)
        resultIntent.putExtra("end_calendar", endDate)
        resultIntent.putExtra("cur_screen", cur_screen)
        resultIntent.putExtra("isCheckedLists", checkedLists)
        if (approveId != -1) {
            resultIntent.putExtra("max", maxPrice)
            resultIntent.putExtra("min", minPrice)
            resultIntent.putExtra("approve_id", approveId)
            resultIntent.putExtra("approve_item_id", approveItemId)
        }
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Starts the search screen with request code 400, which onActivityResult here does not handle,
     * and then removes this activity from ActivityStack.
     */
    private fun openHotelSearch() {
        val intent = Intent(this, HotelSearchActivity::class.java)
        intent.putExtra("city", city)
        intent.putExtra("start_calendar", startDate)
        intent.putExtra("end_calendar", endDate)
        intent.putExtra("latitude", latitude)
        intent.putExtra("longitude", longitude)
        intent.putExtra("cur_screen", cur_screen)
        if (approveId != -1) {
            intent.putExtra("approve_id", approveId)
            intent.putExtra("approve_item_id", approveItemId)
            intent.putExtra("max", maxPrice)
            intent.putExtra("min", minPrice)
        }
        intent.putExtra("approve_item_id", approveItemId)
        startActivityForResult(intent, 400)
        ActivityStack.getInstance().remove(this)
    }

    /**
     * Passes the current dates as the initial selection. Request code 200 is the one
     * onActivityResult reads the picked dates from.
     */
    private fun openCalendar() {
        val lists = ArrayList<CalendarDate>()
        lists.add(startDate!!)
        lists.add(endDate!!)
        CalendarPicker.start(this, 360, 1, lists, CalendarConfig.defaultConfig(), 200)
    }

    /**
     * Code 200 is the calendar's result and code 300 is the detail screen's. Both update the date
     * labels and save both dates as JSON through PreferenceUtil.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            val lists = data?.extras?.get("CalendarDate") as ArrayList<CalendarDate>
            // Takes the first and last picked dates. For example, a list of three dates gives
            // start = index 0 and end = index 2.
            startDate = lists[0]
            endDate = lists[lists.size - 1]
            updateDateViews()
            PreferenceUtil.saveStartDate(this, JsonUtils.toJson(startDate))
            PreferenceUtil.saveEndDate(this, JsonUtils.toJson(endDate))
        } else if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
            startDate = data?.getSerializableExtra("start_calendar") as CalendarDate
            endDate = data?.getSerializableExtra("end_calendar") as CalendarDate
            updateDateViews()
            PreferenceUtil.saveStartDate(this, JsonUtils.toJson(startDate))
            PreferenceUtil.saveEndDate(this, JsonUtils.toJson(endDate))
        }
    }

    /**
     * When CalendarDate.compare returns 1 or 0, endDate is rebuilt from startDate with its day
     * plus one. For example, a start and end both on day 10 move the end to day 11. Then both
     * labels are written as month and day.
     */
    private fun updateDateViews() {
        val result = CalendarDate.compare(startDate, endDate)
        if (result == 1 || result == 0) {
            endDate = CalendarDate(startDate?.year!!, startDate?.month!!, startDate?.day!!)
            endDate?.setDay(startDate?.day!! + 1)
        }
        hotel_service_tv_start_time.text = startDate?.MM_dd
        hotel_service_tv_end_time.text = endDate?.MM_dd
    }

    /**
     * Opens detail for one hotel with request code 300 and builds the distance label from the
     * keyword. For example, keyword "Airport" gives "距离Airpo..." plus the distance, and "Mall"
     * gives "距离Mall" plus the distance. The "距您" form is used when there is no keyword, or when
     * location is on and fromDetail is false.
     */
    fun openHotelDetail(hotelService: HotelItemBean.DataBean) {
        val intent = Intent(this, HotelDetailActivity::class.java)
        intent.putExtra("start_calendar", startDate)
        intent.putExtra("end_calendar", endDate)
        intent.putExtra("hotelIds", hotelService.id.toString()+"")
        var juli = ""
        // When formatDistance returns null, juli stays empty.
        val distance = HotelDisplayFormatter.formatDistance(hotelService.distance)

        distance?.let {
            juli = when {
                keyword.isNullOrEmpty() -> "距您$it"
                hasLocation && !fromDetail -> "距您$it"
                keyword!!.length > 5 -> "距离" + keyword!!.substring(0, 5) + "..." + it
                else -> "距离$keyword$it"
            }

        }
        intent.putExtra("juli", juli)
        if (approveId != -1) {
            intent.putExtra("approve_id", approveId)
            intent.putExtra("approve_item_id", approveItemId)
            intent.putExtra("max", maxPrice)
        }
        startActivityForResult(intent, 300)
    }

    /**
     * Fetches one page and merges it into allDatalists. Page 1 replaces the list and sets page to
     * 2, while any other page appends and increases page. For example, refresh then two load-mores
     * request pages 1, 2 and 3.
     */
    private fun loadData(pageNum:Int) {
        val hotelUrl = ApiUrls.hotelsUrl + buildQueryParams(pageNum).toString()
        RequestFactory.get<HotelItemBean>(hotelUrl).tag(listTag).execute(object : DialogCallback<HotelItemBean>(this) {

            override fun onSuccess(response: HttpResponse<HotelItemBean>) {
                val hotBean = response.body()
                // A non-success code still ends the spinner and shows the server message as a
                // toast.
                if (hotBean.code == ApiCodes.SUCCESS) {
                    val json = hotBean.data
                    //处理已收藏数据
                    val fromSearchHotelList = createSearchHotelList()
                    if(fromSearchHotelList.size > 0){
                        for(i in 0 until fromSearchHotelList.size){
                            for(bean in ArrayList(json)){
                                if(bean.id == fromSearchHotelList[i].dataBean.id){
                                    fromSearchHotelList[i].dataBean.isCollected = bean.isCollected
                                    json.remove(bean)
                                }
                            }
                        }
                    }
                    if (pageNum == 1) {
                        allDatalists.clear()
                        allDatalists.addAll(createRecommendList())
                        page = 2
                        hotel_service_smart_refresh.finishRefresh()
                        hotel_service_smart_refresh.resetNoMoreData()
                    } else {
                        page++
                        hotel_service_smart_refresh.finishLoadmore()
                    }
                    // The distance check reads json[0], so it runs only for a non-empty page.
                    if (json != null && json.size != 0) {
                        updateDistanceVisibility(json)
                        allDatalists.addAll(convertToItems(json))
                    }
                    // The empty view is set only when the whole list, not just this page, is
                    // empty.
                    if (allDatalists.size == 0) {
                        adapter.setEmptyView(notDataView)
                    }
                    adapter.notifyDataSetChanged()
                } else {
                    if (pageNum == 1) hotel_service_smart_refresh.finishRefresh() else hotel_service_smart_refresh.finishLoadmore()
                    ToastUtils.show(this@HotelServiceActivity, hotBean.message)
                }

            }

            // Network or parse failures end whichever spinner matches the page and show the
            // exception message.
            override fun onError(response: HttpResponse<HotelItemBean>) {
                if (pageNum == 1) hotel_service_smart_refresh.finishRefresh() else hotel_service_smart_refresh.finishLoadmore()
                DialogUtils.showDialog(this@HotelServiceActivity, response.exception.message, "我知道了")

            }
        })
    }

    /**
     * Precondition: response is non-empty. If the first hotel has no distance, the distance sort
     * option is hidden and recommend is shown; otherwise the reverse.
     */
    private fun updateDistanceVisibility(response: List<HotelItemBean.DataBean>) {
        val selectViewDistance = sortPop.contentView.findViewById<SelectView>(R.id.sv_order_distance)
        val selectViewRecommand = sortPop.contentView.findViewById<SelectView>(R.id.sv_order_recommand)
        if (response[0].distance == null) {
            selectViewDistance.visibility = GONE
            selectViewRecommand.visibility = VISIBLE
        } else {
            selectViewDistance.visibility = VISIBLE
            selectViewRecommand.visibility = GONE
        }
    }

    //返回适配器需要的列表
    private fun convertToItems(response: List<HotelItemBean.DataBean>): List<HotelListItem> {
        // Every bean becomes an item of type 2, in the server's order.
        val items = ArrayList<HotelListItem>()
        for (dataBean in response) {
            val item = HotelListItem(2, dataBean)
            items.add(item)
        }
        return items
    }

    /**
     * Returns a new empty list on every call. Page-1 loads use it as the head of the rebuilt list.
     */
    private fun createRecommendList(): List<HotelListItem> {
        val items = ArrayList<HotelListItem>()
        return items
    }

    /**
     * Returns a new empty list on every call.
     */
    private fun createSearchHotelList():List<HotelListItem>{
        val items = ArrayList<HotelListItem>()
        return items
    }

    /**
     * Builds the query with no leading separator, and loadData appends it as-is to
     * ApiUrls.hotelsUrl. For example, the defaults on page 1 start with
     * "min_price=0.0&max_price=1000000&page=1&es=true", while maxPrice 500 gives
     * "max_price=500.0".
     */
    private fun buildQueryParams(pageNum: Int): StringBuffer {
        val url = StringBuffer()
        url.append("min_price=" + minPrice)
        url.append("&max_price=" + if (maxPrice == 1000f) 1000000 else maxPrice)
        url.append("&page=$pageNum")
        url.append("&es=true")
        if (StringUtils.isNotEmpty(city?.short_name)) {
            url.append("&city=" + city?.short_name)
        }
        if (latitude != 0.0 && longitude != 0.0) {
            // Longitude comes before latitude, for example "&location=121.4,31.2".
            url.append("&location=$longitude,$latitude")
        }
        // The star value is sent only when set and not "-1", and a leading comma is dropped first.
        if (StringUtils.isNotEmpty(cur_screen) && cur_screen != "-1") {
            if (cur_screen.indexOf(",") == 0) {
                url.append("&star=" + cur_screen.substring(1))
            } else {

                url.append("&star=" + cur_screen)
            }
        }
        if (StringUtils.isNotEmpty(startDate?.yyyy_MM_dd)) {
            url.append("&arrival_date=" + startDate?.yyyy_MM_dd)
        }
        if (StringUtils.isNotEmpty(endDate?.yyyy_MM_dd)) {
            url.append("&departure_date=" + endDate?.yyyy_MM_dd)
        }
        if (sortOrder != -1) {
            url.append("&order=$sortOrder")
        }
        // URLEncoder turns spaces into '+', which are replaced by %20. For example, "Grand Hotel"
        // becomes "Grand%20Hotel". Building the query also pushes the keyword into the adapter as
        // a side effect.
        if (!fromAddress && StringUtils.isNotEmpty(keyword)) {
            url.append("&keyword=" + URLEncoder.encode(keyword!!, "UTF-8").replace("+", "%20"))
            adapter.updateKeyword(keyword!!, false)
        }
        // Requires city to be non-null, because city!! throws otherwise.
        if (StringUtils.isNotEmpty(city!!.region)) {
            url.append("&district=" + city!!.region)
        }
        // Brand values are each followed by a comma, and the last comma is cut off. For example,
        // values 12 and 15 give "&brands=12,15".
        val closeToMap = brandAdapter.brand
        if (closeToMap.isNotEmpty()) {
            val brs = StringBuffer()
            for (`val` in closeToMap.keys) {
                brs.append(closeToMap[`val`].toString() + ",")
            }
            val trim_ = brs.toString()
            val trim = trim_.substring(0, brs.length - 1)
            url.append("&brands=$trim")
        }
        return url
    }

    /**
     * Updates every row whose id, as text, equals hotel_id, then redraws the list. A missing
     * hotel_id is compared as "".
     */
    inner class MarkStausChangeReceiver:BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            val isCollect = intent.getBooleanExtra("isCollect", false)
            val hotelId = intent.getStringExtra("hotel_id")
            var collectedIndexs = allDatalists.indices.filter {
                hotelId ?: "" == "" + allDatalists[it].dataBean.id
            }
            collectedIndexs.forEach {
                allDatalists[it].dataBean.isCollected = isCollect
            }
            adapter.notifyDataSetChanged()

        }

    }
}
