/*
 * Runs an international flight search for one city pair and shows the results as a paged list. The
 * search covers a single date, or a start and end date for a round trip. The user can re-run it by
 * shifting the date, picking dates on a calendar, pulling to refresh or loading more, then sort
 * and filter the results and continue to a price check or to the round-trip screen. onCreate reads
 * the intent extras, binds the views, optionally locks the trip to an approval order and then asks
 * isLightColor for page 0. Each response is merged into serviceBean, and sourceList is rebuilt
 * from it. For round trips, results with an outbound leg already seen are dropped. applyFilters
 * then derives flightList, the list the adapter displays. retryTimer repeats an empty search every
 * 3 seconds while retryCount lasts, and expireTimer offers a fresh search 15 minutes after results
 * were last shown.
 */
package com.elrevex.enterprisehouse100.flight.international.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.flight.city.bean.City;
import com.elrevex.enterprisehouse100.flight.international.adapter.FlightServiceAdapter;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderBean;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightServiceBean;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightServiceResultBean;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightServiceVerifyBean;
import com.elrevex.enterprisehouse100.flight.international.dialog.FlightFiltrationDialog;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarPicker;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.ImageLoader;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.view.calendar.CalendarConfig;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 国际机票--服务商列表界面
 */
public class FlightServiceActivity extends BaseActivity {
    private ImageView backButton;
    private TextView fromCityText, togoCityText;
    private RelativeLayout dateBeforeLayout, dateLaterLayout;
    private TextView beforeText, laterText;
    private CardView dateCenterCard;
    private TextView centerText;
    private SmartRefreshLayout refreshLayout;
    private ListView listView;
    private LinearLayout errorEmptyLayout;
    private ImageView tryAgainButton, loadingBackground;
    private RelativeLayout hintTitleLayout;
    private RelativeLayout hintLayout;
    private ImageView calendarSelectIcon;

    /**
     * startDate is the departure day shown in the title. beforeDate and laterDate are kept one day
     * either side of it by syncDatesWith. endDate is the return day, and each search sets it to
     * null when isSingleTrip is true.
     */
    private CalendarDate startDate, endDate, today, beforeDate, laterDate;

    /**
     * Comes from the "isSingle" extra, but releaseVelocityTracker overrides it from the approval
     * order's order_type when an approval order is present.
     */
    private boolean isSingleTrip;
    private int selectedFiltrate = 0;                                                   // 当前选中的筛选项, 默认第一项
    private FlightServiceResultBean selectedResult;                                     //选择的服务结果item
    private FlightServiceAdapter resultAdapter;
    private FlightServiceBean serviceBean;
    private FlightOrderBean approvalOrder;                                              //传入的审批单详情
    private Timer retryTimer;                                                           // 重试计时器，请求返回查询不到航线时重试
    /**
     * Set to 1 after page 0 loads and incremented after each later page, so the load-more listener
     * always requests the next unseen page number.
     */
    private int pageIndex;                                                              // 分页

    private City departCity, arriveCity;
    private FlightFiltrationDialog filterDialog;                                        //头部过滤筛选

    /**
     * Indexes 0 to 2 are the sort toggles and index 3 is the filter-dialog button; each slot is
     * looked up by the id names filtrate_button_i, filtrate_image_i and filtrate_text_i.
     */
    private TextView[] filtrateTexts = new TextView[4];
    private ImageView[] filtrateImages = new ImageView[4];
    private View[] filtrateButtons = new View[4];
    /**
     * One sort-direction flag per sort button; the flag at selectedFiltrate is passed to
     * FlightListUtils.sortFlights.
     */
    private boolean[] filtrateChecked = {false, false, false};
    /**
     * Indexes cabinTypes, so it must stay between 0 and 2 or the search URL and the later extras
     * throw.
     */
    private int cabinIndex;                                                             //舱位索引(经济舱、头等舱、商务舱)
    private String approveItemId;                                                       //申请单条目id

    /**
     * Gray icons, indexed the same way as the four filtrate buttons; selectedIcons holds the blue
     * counterparts at the same positions.
     */
    private int[] normalIcons = {R.mipmap.non_stop_normal,
            R.mipmap.train_service_icon_pay_gray,
            R.mipmap.train_service_icon_time_gray,
            R.mipmap.train_service_icon_screen_gray};

    private int[] selectedIcons = {R.mipmap.non_stop_select,
            R.mipmap.train_service_icon_pay_blue,
            R.mipmap.train_service_icon_time_blue,
            R.mipmap.train_service_icon_screen_blue};

    private int approveId;                                                             //申请单id，-1则代表不是审批单提交的
    /**
     * The adapter's backing list; it is only cleared and refilled in place, so the adapter created
     * in releaseVelocityTracker keeps seeing the current contents.
     */
    private List<FlightServiceResultBean> flightList = new ArrayList<>();
    private List<FlightServiceResultBean> sourceList = new ArrayList<>();              // 未经过筛选/排序的原始航班列表，（用于根据往返搜索条件进行往返筛选）

    // 需要的舱位列表
    private String[] cabinTypes = {"economy", "first", "business"};

    /**
     * Tags attached to the search request and the price-check request, so each kind of request
     * carries its own identifier in the HTTP layer.
     */
    public final String serviceDataTag = this.getClass().getSimpleName() + "_intl_flight_service_data";
    public final String verifyPriceTag = this.getClass().getSimpleName() + "_intl_flight_verify_price";

    /**
     * Created once on the first non-empty result, then restarted on later results, so the
     * 15-minute countdown always runs from the most recent successful load.
     */
    private CountDownTimer expireTimer;
    /**
     * Number of delayed automatic re-searches left when a search returns no flights;
     * resetRetryAndLoad puts it back to 9.
     */
    private int retryCount = 9;
    /**
     * How many more times a first page with fewer than 30 flights triggers another page-0 search;
     * every user-started reload resets it to 5.
     */
    private int pageRetries = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageLoader.init(this);
        setContentView(R.layout.activity_flight_service);
        // Order matters: dates and cities must be read from the intent before onResetClicked binds
        // views, because onResetClicked ends in releaseVelocityTracker, which uses them to fill
        // the titles.
        onSureClicked();
        onResetClicked();
        showLoadingDialog();
        // Starts the first search with page 0, which also resets the list state inside the success
        // callback.
        isLightColor(0);
    }

    /**
     * Reads the search parameters from the launching intent; approve_id defaults to -1, which the
     * rest of the class treats as having no approval order.
     */
    private void onSureClicked() {
        cabinIndex = getIntent().getIntExtra("cabinIndex", 0);
        startDate = (CalendarDate) getIntent().getExtras().get("CalendarDate");
        departCity = (City) getIntent().getExtras().get("from");
        arriveCity = (City) getIntent().getExtras().get("togo");
        isSingleTrip = getIntent().getBooleanExtra("isSingle", true);
        endDate = (CalendarDate) getIntent().getExtras().get("endCalendarDate");
        approveId = getIntent().getIntExtra("approve_id", -1);
        approveItemId = getIntent().getStringExtra("approve_item_id");
        approvalOrder = (FlightOrderBean) getIntent().getExtras().get("approvalDetail");

        today = new CalendarDate();
        beforeDate = new CalendarDate();
        laterDate = new CalendarDate();

        // Without a passed date, a new CalendarDate is used so later setDay and title calls have
        // an object to work on.
        if (null == startDate) {
            startDate = new CalendarDate();
        }

        // Derives beforeDate and laterDate from the start day and, for round trips, keeps endDate
        // after it.
        syncDatesWith(startDate);
    }

    /**
     * Binds every view, attaches the click, refresh and load-more listeners, then hands off to
     * releaseVelocityTracker, which needs the bound views.
     */
    private void onResetClicked() {
        backButton = (ImageView) findViewById(R.id.flight_back);
        fromCityText = (TextView) findViewById(R.id.flight_from_city);
        togoCityText = (TextView) findViewById(R.id.flight_togo_city);

        dateBeforeLayout = (RelativeLayout) findViewById(R.id.flight_date_before);
        beforeText = (TextView) findViewById(R.id.before_text);

        dateCenterCard = (CardView) findViewById(R.id.flight_date_center);
        centerText = (TextView) findViewById(R.id.center_text);

        dateLaterLayout = (RelativeLayout) findViewById(R.id.flight_date_later);
        laterText = (TextView) findViewById(R.id.later_text);

        refreshLayout = (SmartRefreshLayout) findViewById(R.id.flight_service_refresh);
        listView = (ListView) findViewById(R.id.flight_service_listview);

        errorEmptyLayout = (LinearLayout) findViewById(R.id.flight_error_empty);
        tryAgainButton = (ImageView) findViewById(R.id.try_again);

        hintTitleLayout = (RelativeLayout) findViewById(R.id.flight_hint_title);
        hintLayout = (RelativeLayout) findViewById(R.id.flight_hint);

        calendarSelectIcon = (ImageView) findViewById(R.id.calender_select);
        loadingBackground = (ImageView) findViewById(R.id.loading_backgroud);

        // IDs are resolved by name at runtime, so the layout must define filtrate_button_0 to
        // filtrate_button_3 and the matching image and text views; a missing button gives null and
        // setOnClickListener throws.
        for (int i = 0; i < filtrateButtons.length; i++) {
            filtrateButtons[i] = findViewById(getResources().getIdentifier("filtrate_button_" + i, "id", getPackageName()));
            filtrateImages[i] = (ImageView) findViewById(getResources().getIdentifier("filtrate_image_" + i, "id", getPackageName()));
            filtrateTexts[i] = (TextView) findViewById(getResources().getIdentifier("filtrate_text_" + i, "id", getPackageName()));
            filtrateButtons[i].setOnClickListener(this);
        }

        // 下拉刷新
        refreshLayout.setOnRefreshListener((com.scwang.smartrefresh.layout.listener.OnRefreshListener) refreshlayout -> {
            // Pull-to-refresh restores the page-retry budget and reloads from page 0, dropping all
            // merged pages.
            pageRetries = 5;
            showLoadingDialog();
            resetRetryAndLoad();
        });

        // 上拉加载下一页
        refreshLayout.setOnLoadmoreListener((com.scwang.smartrefresh.layout.listener.OnLoadmoreListener) refreshlayout -> isLightColor(pageIndex));

        backButton.setOnClickListener(this);
        calendarSelectIcon.setOnClickListener(this);
        hintTitleLayout.setOnClickListener(this);
        dateBeforeLayout.setOnClickListener(this);
        dateCenterCard.setOnClickListener(this);
        dateLaterLayout.setOnClickListener(this);
        tryAgainButton.setOnClickListener(this);
        // Must run last here, since it disables date controls and sets text on views bound above.
        releaseVelocityTracker();
    }

    /**
     * Applies the approval order only when approvalOrder has a service_order and approveId is not
     * -1. In that case the date controls are disabled and the trip type, both cities, the start
     * date and the end date are taken from the order. Otherwise the date controls are enabled. In
     * both cases it then fills the city titles, the date title and the list adapter.
     */
    private void releaseVelocityTracker() {
        if (approvalOrder != null && null != approvalOrder.service_order && approveId != -1) {
            dateBeforeLayout.setEnabled(false);
            dateCenterCard.setEnabled(false);
            dateLaterLayout.setEnabled(false);
            calendarSelectIcon.setEnabled(false);

            // Only order_type "1" is treated as a one-way trip; any other value, including null,
            // makes it a round trip.
            if ("1".equals(approvalOrder.service_order.order_type)) {
                isSingleTrip = true;
            } else {
                isSingleTrip = false;
            }

            if (null == departCity) {
                departCity = new City();
            }

            if (StringUtils.isNotEmpty(approvalOrder.service_order.dept_city)) {
                departCity.short_name = approvalOrder.service_order.dept_city;
                departCity.city_name = approvalOrder.service_order.dept_city;
            }

            if (null == arriveCity) {
                arriveCity = new City();
            }

            if (StringUtils.isNotEmpty(approvalOrder.service_order.arr_city)) {
                arriveCity.short_name = approvalOrder.service_order.arr_city;
                arriveCity.city_name = approvalOrder.service_order.arr_city;
            }

            // The start date comes from the first segment's org_time: the part before "T" is split
            // on "-", and only a three-part result is used, as year, month and day.
            if (StringUtils.isNotEmpty(approvalOrder.service_order.international_flight_segments.get(0).org_time) &&
                    approvalOrder.service_order.international_flight_segments.get(0).org_time.contains("T")) {
                String[] startSplits = approvalOrder.service_order.international_flight_segments.get(0).org_time.split("T")[0].split("-");
                if (startSplits.length == 3) {
                    startDate = new CalendarDate(Integer.valueOf(startSplits[0]),
                            Integer.valueOf(startSplits[1]),
                            Integer.valueOf(startSplits[2]));
                }
            }

            // The end date uses the same parsing on the last segment's org_time, so a
            // single-segment order gets the same start and end day.
            if (StringUtils.isNotEmpty(approvalOrder.service_order.international_flight_segments
                    .get(approvalOrder.service_order.international_flight_segments.size() - 1).org_time) &&
                    approvalOrder.service_order.international_flight_segments
                            .get(approvalOrder.service_order.international_flight_segments.size() - 1).org_time.contains("T")) {
                String[] startSplits = approvalOrder.service_order.international_flight_segments
                        .get(approvalOrder.service_order.international_flight_segments.size() - 1).org_time.split("T")[0].split("-");
                if (startSplits.length == 3) {
                    endDate = new CalendarDate(Integer.valueOf(startSplits[0]),
                            Integer.valueOf(startSplits[1]),
                            Integer.valueOf(startSplits[2]));
                }
            }

            // Runs again because startDate may have just been replaced by the order's date.
            syncDatesWith(startDate);
        } else {
            dateBeforeLayout.setEnabled(true);
            dateCenterCard.setEnabled(true);
            dateLaterLayout.setEnabled(true);
            calendarSelectIcon.setEnabled(true);
        }

        if (isSingleTrip) {
            // Only the text before the first "/" of short_name is shown; round trips prefix it
            // with "去:".
            fromCityText.setText(departCity.short_name.contains("/") ? departCity.short_name.split("/")[0] : departCity.short_name);
        } else {
            fromCityText.setText("去:" + (departCity.short_name.contains("/") ? departCity.short_name.split("/")[0] : departCity.short_name));
        }

        if (arriveCity != null) {
            if (StringUtils.isNotEmpty(arriveCity.short_name)) {
                togoCityText.setText(arriveCity.short_name.split("/")[0]);
            }
        }

        updateDateTitle();

        // The adapter is given flightList itself, which is why later code never replaces that list
        // object.
        resultAdapter = new FlightServiceAdapter(this, flightList, false);
        listView.setAdapter(resultAdapter);
        listView.setSelected(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.flight_back:
                finish();
                break;
            case R.id.flight_date_before:                                                 //前一天
                // The day moves back only when CalendarDate.compare(today, startDate) returns 2;
                // the title is refreshed and a new search starts whether or not it moved.
                if (CalendarDate.compare(today, startDate) == 2) {
                    laterDate.setDay(laterDate.getDay() - 1);
                    startDate.setDay(startDate.getDay() - 1);
                    beforeDate.setDay(beforeDate.getDay() - 1);
                }

                updateDateTitle();
                pageRetries = 5;
                showLoadingDialog();
                resetRetryAndLoad();
                break;
            case R.id.flight_date_center:
            case R.id.calender_select:
                // One-way trips open a single-date picker with request code 100; round trips open
                // a range picker with request code 150. Both results come back in
                // onActivityResult.
                if (isSingleTrip) {
                    CalendarPicker.start(this, 540, 0,
                            startDate, 100);
                } else {
                    showCalendarPicker();
                }
                break;
            case R.id.flight_date_later:                                                 //后一天
                // Both branches shift startDate and its two neighbours forward one day. A round
                // trip also moves endDate to the day after startDate when
                // CalendarDate.compare(endDate, startDate) returns 2.
                if (isSingleTrip) {
                    laterDate.setDay(laterDate.getDay() + 1);
                    startDate.setDay(startDate.getDay() + 1);
                    beforeDate.setDay(beforeDate.getDay() + 1);
                } else {
                    laterDate.setDay(laterDate.getDay() + 1);
                    startDate.setDay(startDate.getDay() + 1);
                    beforeDate.setDay(beforeDate.getDay() + 1);

                    if (CalendarDate.compare(endDate, startDate) == 2) {
                        endDate.setYear(startDate.getYear());
                        endDate.setMonth(startDate.getMonth());
                        endDate.setDay(startDate.getDay() + 1);
                    }
                }

                updateDateTitle();
                pageRetries = 5;
                showLoadingDialog();
                resetRetryAndLoad();
                break;
            case R.id.flight_hint_title:
                hintLayout.setVisibility(View.GONE);
                break;
            case R.id.try_again:
                pageRetries = 5;
                showLoadingDialog();
                resetRetryAndLoad();
                break;
            case R.id.filtrate_button_0:
                // The sort and filter buttons do nothing until a successful search has built
                // filterDialog, which applyFilters reads.
                if (flightList != null && filterDialog != null) {
                    selectFiltrate(0);
                }
                break;
            case R.id.filtrate_button_1:
                if (flightList != null && filterDialog != null) {
                    selectFiltrate(1);
                }
                break;
            case R.id.filtrate_button_2:
                if (flightList != null && filterDialog != null) {
                    selectFiltrate(2);
                }
                break;
            case R.id.filtrate_button_3:
                if (flightList != null && filterDialog != null) {
                    selectFiltrate(3);
                }
                break;
        }
    }

    /**
     * Passes the current start and end days as the initial range selection, with request code 150.
     */
    private void showCalendarPicker() {
        ArrayList<CalendarDate> calendarDates = new ArrayList<>();
        calendarDates.add(startDate);
        calendarDates.add(endDate);
        CalendarPicker.start(this, 540, 1, calendarDates,
                CalendarConfig.defaultConfig(), 150);
    }

    /**
     * Restores the empty-result retry budget and fetches page 0; callers reset pageRetries and
     * show the loading dialog themselves.
     */
    private void resetRetryAndLoad() {
        retryCount = 9;
        isLightColor(0);
    }

    /**
     * 选择了某一个筛选项
     *
     * @param filtrate
     */
    private void selectFiltrate(int filtrate) {
        if (filtrate == 3) {
            if (filterDialog == null) {
                if (serviceBean != null) {
                    filterDialog = new FlightFiltrationDialog(FlightServiceActivity.this, serviceBean, false);
                }
            } else {
                filterDialog.show();
            }
        } else {
            // 点击同一种筛选时反转选中状态，切换筛选时重置
            if (filtrate == selectedFiltrate) {
                filtrateChecked[filtrate] = !filtrateChecked[filtrate];
            } else {
                filtrateChecked[selectedFiltrate] = false;
                filtrateChecked[filtrate] = false;
            }

            selectedFiltrate = filtrate;
            applyFilters();
        }
        // Repaints only the three sort buttons; button 3's color is set by
        // updateFilterButtonState.
        updateFiltrateColors();
    }

    /**
     * 更新筛选按钮的样式
     */
    private void updateFiltrateColors() {
        if (selectedFiltrate == 3) {
            return;
        }

        for (int i = 0; i < 3; i++) {
            if (i == selectedFiltrate) {
                filtrateTexts[i].setTextColor(ContextCompat.getColor(this, R.color.blue));
                filtrateImages[i].setImageResource(selectedIcons[i]);
            } else {
                filtrateTexts[i].setTextColor(ContextCompat.getColor(this, R.color.gray));
                filtrateImages[i].setImageResource(normalIcons[i]);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:
                    if (data != null) {
                        // The single-date picker still returns a list, and only its first element
                        // is used; the chosen day is also saved to preferences as JSON.
                        startDate = ((ArrayList<CalendarDate>) data.getExtras().get("CalendarDate")).get(0);
                        PreferenceUtil.saveFlightDate(FlightServiceActivity.this, JsonUtils.toJson(startDate));
                        syncDatesWith(startDate);

                        updateDateTitle();
                        pageRetries = 5;
                        showLoadingDialog();
                        resetRetryAndLoad();
                    }
                    break;
                case 150:
                    // The range picker's first and last elements become the start and end days;
                    // this case, unlike case 100, reads data without a null check.
                    ArrayList<CalendarDate> calendarDates = (ArrayList<CalendarDate>) data.getExtras().get("CalendarDate");
                    startDate = calendarDates.get(0);
                    endDate = calendarDates.get(calendarDates.size() - 1);

                    syncDatesWith(startDate);
                    PreferenceUtil.saveFlightDate(FlightServiceActivity.this, JsonUtils.toJson(startDate));
                    updateDateTitle();
                    pageRetries = 5;
                    showLoadingDialog();
                    resetRetryAndLoad();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 获取机票服务信息
     *
     * @param page:分页
     */
    public void isLightColor(final int page) {

        // Clearing endDate here keeps a stale return day out of a one-way search URL, but it also
        // discards any return day chosen earlier.
        if (isSingleTrip) {
            endDate = null;
        }

        RequestFactory.get(ApiUrls.internationalSearchFlightUrl(departCity, arriveCity, startDate, endDate,
                cabinTypes[cabinIndex])).params("page", page).tag(serviceDataTag)
                .execute(new DialogCallback<ResultResponse<FlightServiceBean>>(FlightServiceActivity.this) {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<FlightServiceBean>> response) {
                        loadingBackground.setVisibility(View.GONE);

                        if (page == 0) {
                            serviceBean = response.body().data;
                            flightList.clear();
                            sourceList.clear();
                            pageIndex = 1;
                        } else {    // 上拉加载，合并分页数据
                            if (response.body().data != null) {
                                FlightServiceBean data = response.body().data;
                                if (serviceBean != null) {
                                    serviceBean.flight_result.addAll(data.flight_result);
                                    serviceBean.transit_city.go_trip.addAll(data.transit_city.go_trip);
                                    serviceBean.transit_city.back_trip.addAll(data.transit_city.back_trip);

                                    serviceBean.org_airports.go_trip.addAll(data.org_airports.go_trip);
                                    serviceBean.org_airports.back_trip.addAll(data.org_airports.back_trip);

                                    serviceBean.dst_airports.go_trip.addAll(data.dst_airports.go_trip);
                                    serviceBean.dst_airports.back_trip.addAll(data.dst_airports.back_trip);

                                    serviceBean.airlines.go_trip.addAll(data.airlines.go_trip);
                                    serviceBean.airlines.back_trip.addAll(data.airlines.back_trip);
                                } else {
                                    serviceBean = data;
                                }
                            }

                            pageIndex++;

                            // A page with fewer than 30 flights is taken as the last one, so
                            // load-more is closed; otherwise it stays available.
                            if (null != response.body().data && null != response.body().data.flight_result &&
                                    response.body().data.flight_result.size() < 30) {
                                refreshLayout.finishLoadmoreWithNoMoreData();
                            } else {
                                refreshLayout.finishLoadmore();
                            }
                        }


                        if (serviceBean != null) {
                            if (serviceBean.flight_result != null && serviceBean.flight_result.size() > 0) {

                                // sourceList is rebuilt from every merged page, not just the new
                                // page.
                                sourceList.clear();
                                sourceList.addAll(serviceBean.flight_result);

                                // 如果是往返搜索，则对返回的往返搜索结果sourceList进行核心过滤，过滤为第一段航班仅显示一班
                                if (!isSingleTrip) {
                                    // Keeps the first result for each distinct outbound trip and
                                    // removes later ones. Scanning j backwards lets the removal
                                    // happen without skipping entries. For example, results A1, A2
                                    // and B1, where A1 and A2 share the outbound trip, reduce to
                                    // A1 and B1.
                                    for (int i = 0; i < sourceList.size() - 1; i++) {
                                        for (int j = sourceList.size() - 1; j > i; j--) {
                                            if (sourceList.get(j).getGoTrip().equals(sourceList.get(i).getGoTrip())) {
                                                sourceList.remove(j);
                                            }
                                        }
                                    }
                                }

                                // 重置筛选弹层
                                if (filterDialog != null) {
                                    // A new dialog replaces the old one so its options cover all
                                    // merged pages, and the filter button is painted gray to match
                                    // the new dialog.
                                    filterDialog.cancel();
                                    filterDialog = null;
                                }
                                filterDialog = new FlightFiltrationDialog(FlightServiceActivity.this, serviceBean, false);

                                // 重置筛选按钮状态
                                filtrateTexts[3].setTextColor(ContextCompat.getColor(FlightServiceActivity.this, R.color.gray));
                                filtrateImages[3].setImageResource(normalIcons[3]);

                                applyFilters();
                            }

                            // When flights are shown, the expiry countdown restarts. On page 0
                            // with fewer than 30 flights and pageRetries left, another page-0
                            // search runs while the loading dialog stays up. For example, a first
                            // load of 12 flights can repeat up to 5 times before the dialog is
                            // hidden.
                            if (flightList != null && flightList.size() > 0) {
                                startExpireTimer();
                                if (page == 0) {
                                    if (flightList.size() < 30 && pageRetries > 0) {
                                        pageRetries--;
                                        resetRetryAndLoad();
                                    } else {
                                        hideWaitDialog();
                                    }
                                    listView.setSelection(0);

                                    refreshLayout.finishRefresh();
                                    refreshLayout.resetNoMoreData();
                                } else {
                                    hideWaitDialog();
                                }
                                errorEmptyLayout.setVisibility(View.GONE);
                            } else {
                                // When no flights are shown, another page-0 search is scheduled
                                // 3000 ms later and each run uses up one retry, so up to 9 retries
                                // pass before the error layout appears. The TimerTask runs on the
                                // Timer's own thread.
                                if (retryCount > 0) {
                                    if (retryTimer != null) {
                                        retryTimer.cancel();
                                    }
                                    retryTimer = new Timer();
                                    retryTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            retryCount--;
                                            isLightColor(0);
                                        }
                                    }, 3000);
                                } else {
                                    hideWaitDialog();
                                    refreshLayout.finishRefresh();
                                    refreshLayout.resetNoMoreData();
                                    errorEmptyLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            // When the response carried no data at all, the same delayed-retry
                            // path is used, with the same 9-retry limit.
                            if (retryCount > 0) {
                                if (retryTimer != null) {
                                    retryTimer.cancel();
                                }
                                retryTimer = new Timer();
                                retryTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        retryCount--;
                                        isLightColor(0);
                                    }
                                }, 3000);
                            } else {
                                hideWaitDialog();
                                refreshLayout.finishRefresh();
                                refreshLayout.resetNoMoreData();
                                errorEmptyLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        resultAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<FlightServiceBean>> response) {
                        // On failure the loading view and dialog are hidden, whichever refresh or
                        // load-more gesture started the call is ended, and the exception message
                        // is shown.
                        loadingBackground.setVisibility(View.GONE);
                        hideWaitDialog();
                        if (page == 0) {
                            refreshLayout.finishRefresh();
                        } else {
                            refreshLayout.finishLoadmore();
                        }
                        DialogUtils.showDialog(FlightServiceActivity.this, response.getException().getMessage());
                    }
                });
    }

    /**
     * 选择了航班回调
     *
     * @param serviceBean 选中的对象
     */
    public void onFlightSelected(FlightServiceResultBean serviceBean) {
        selectedResult = serviceBean;

        if (serviceBean != null
                && serviceBean.getGoTrip() != null
                && serviceBean.getGoTrip().getFlightSegments().size() > 0
                && StringUtils.isNotEmpty(serviceBean.getGoTrip().getFlightSegments().get(0).getDepDate())
                && StringUtils.isNotEmpty(serviceBean.getGoTrip().getFlightSegments().get(0).getDepTime())) {

            // 临近起飞两小时内的航班需用户确认后才继续预订
            final long nowMillis = System.currentTimeMillis();
            long depMillis = DateUtils.parseDateTimeMillis(serviceBean.getGoTrip().getFlightSegments().get(0).getDepDate() + " "
                    + serviceBean.getGoTrip().getFlightSegments().get(0).getDepTime() + ":00");
            long diffMillis = depMillis - nowMillis;
            if (diffMillis < 2 * 60 * 60 * 1000) {
                DialogUtils.showConfirmDialog(this, -1,
                        "临近起飞航班",
                        "该航班临近起飞时间,如因供应商原因导致旅客无法正常办理乘机,所产生的损失需要乘客自行承担.",
                        "取消预订", "同意并预订",
                        (dialog, which) -> dialog.dismiss(),
                        (dialog, which) -> {
                            dialog.dismiss();
                            navigateToNext();
                        });
            } else {
                navigateToNext();
            }
        } else {
            navigateToNext();
        }
    }

    /**
     * Round trips collect every result whose outbound trip equals the chosen one, which gives the
     * return options that pair with it. The whole search result and that subset are saved to
     * preferences, then the round-trip screen opens. One-way trips first run a price check and
     * open the detail page only when the check returns data.
     */
    private void navigateToNext() {
        if (!isSingleTrip) {    // 往返
            List<FlightServiceResultBean> tripList = new ArrayList<>();
            for (int i = 0; i < serviceBean.flight_result.size(); i++) {
                if (serviceBean.flight_result.get(i).getGoTrip().equals(selectedResult.getGoTrip())) {
                    tripList.add(serviceBean.flight_result.get(i));
                }
            }

            saveServiceResult();
            Intent intent = new Intent(FlightServiceActivity.this, FlightDoubleServiceActivity.class);
            PreferenceUtil.saveRoundTripFlights(FlightServiceActivity.this, JsonUtils.toJson(tripList));
            if (approveId != -1) {
                intent.putExtra("approve_id", approveId);
                intent.putExtra("approve_item_id", approveItemId);
                intent.putExtra("approvalDetail", approvalOrder);
            }
            intent.putExtra("startDate", startDate);
            intent.putExtra("endDate", endDate);
            intent.putExtra("fromCity", departCity);
            intent.putExtra("togoCity", arriveCity);
            intent.putExtra("cabinType", cabinTypes[cabinIndex]);
            startActivity(intent);

        } else {                // 单程
            /*验价接口参数*/
            RequestFactory.get(ApiUrls.internationalSearchPriceUrl)
                    .params("flight_code", selectedResult.getFlightCode())
                    .params("dep_city", departCity.short_name)               // 出发城市
                    .params("arr_city", arriveCity.short_name)               // 目的地
                    .params("dep_date", startDate.yyyy_MM_dd)
                    .params("cabin_level", cabinTypes[cabinIndex])        // 舱位
                    .tag(verifyPriceTag)
                    .execute(new DialogCallback<ResultResponse<FlightServiceVerifyBean>>(FlightServiceActivity.this, "") {
                        @Override
                        public void onSuccess(HttpResponse<ResultResponse<FlightServiceVerifyBean>> response) {
                            if (response != null) {
                                FlightServiceVerifyBean verify = response.body().data;
                                if (verify != null) {
                                    openDetailPage(verify);
                                }
                            }
                        }

                        @Override
                        public void onError(HttpResponse<ResultResponse<FlightServiceVerifyBean>> response) {
                            DialogUtils.showDialog(FlightServiceActivity.this, response.getException().getMessage());
                        }
                    });
        }
    }


    /**
     * Stores the full merged search result as JSON in preferences for the next screen to read.
     */
    private void saveServiceResult() {
        new Thread() {
            @Override
            public void run() {
                PreferenceUtil.saveFlightServiceData(FlightServiceActivity.this, JsonUtils.toJson(serviceBean));
            }
        }.run();
    }

    /**
     * 打开详情页
     *
     * @param verify
     */
    private void openDetailPage(FlightServiceVerifyBean verify) {
        Intent intent = new Intent(FlightServiceActivity.this, FlightDetailActivity.class);
        intent.putExtra("ServiceResult", selectedResult);
        if (approveId != -1) {
            intent.putExtra("approve_id", approveId);
            intent.putExtra("approve_item_id", approveItemId);
            intent.putExtra("approvalDetail", approvalOrder);
        }
        intent.putExtra("Verify", verify);
        intent.putExtra("isSingle", isSingleTrip);
        intent.putExtra("fromCity", departCity);
        intent.putExtra("togoCity", arriveCity);
        intent.putExtra("startDate", startDate);
        intent.putExtra("endDate", endDate);
        intent.putExtra("cabinType", cabinTypes[cabinIndex]);
        startActivity(intent);
    }

    /**
     * 应用筛选
     */
    public void applyFilters() {

        List<FlightServiceResultBean> tempSortList = FlightListUtils.sortFlights(sourceList,
                selectedFiltrate, filtrateChecked[selectedFiltrate], 0);
        if (null != tempSortList && tempSortList.size() > 0) {
            flightList.clear();
            flightList.addAll(tempSortList);
        }

        List<FlightServiceResultBean> tempList = FlightListUtils.filterFlights(flightList,
                filterDialog.isDirectOnly(), filterDialog.getSelectedTime(), filterDialog.getSelectedReturnTime(),
                filterDialog.getSelectedDepartAirport(), filterDialog.getSelectedArriveAirport(),
                filterDialog.getSelectedAirline(), filterDialog.getSelectedTransitCity(), 0);

        // 注意：flightList是作为Adapter引用的列表；而tempList是作为搜索结果的临时列表
        flightList.clear();
        if (tempList != null && tempList.size() > 0) {
            flightList.addAll(tempList);
        }

        resultAdapter.notifyDataSetChanged();
        listView.smoothScrollToPosition(0);

        // 更新筛选按钮状态
        updateFilterButtonState();
    }

    /**
     * Counts down 900,000 ms, that is 15 minutes, ticking every second with no tick work. When it
     * finishes, it offers a fresh page-0 search, but only if no other dialog is showing and the
     * activity is not finishing.
     */
    private void startExpireTimer() {
        if (expireTimer == null) {
            expireTimer = new CountDownTimer(1000 * 60 * 15, 1000) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    if (!DialogUtils.isShowing() && !isFinishing()) {
                        DialogUtils.showDialog(FlightServiceActivity.this, -1,
                                "您终于回来了~航班可能有变,请重新查询", "确定",
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    pageRetries = 5;
                                    showLoadingDialog();
                                    resetRetryAndLoad();
                                });
                    }
                }
            }.start();
        } else {
            expireTimer.start();
        }
    }

    /**
     * 更新筛选按钮状态
     */
    private void updateFilterButtonState() {
        if (filterDialog != null) {
            if (filterDialog.isDirectOnly()
                    || !TextUtils.isEmpty(filterDialog.getSelectedTime())
                    || !TextUtils.isEmpty(filterDialog.getSelectedAirline())
                    || !TextUtils.isEmpty(filterDialog.getSelectedTransitCity())
                    || !TextUtils.isEmpty(filterDialog.getSelectedDepartAirport())
                    || !TextUtils.isEmpty(filterDialog.getSelectedArriveAirport())
                    || !TextUtils.isEmpty(filterDialog.getSelectedReturnTime())) {
                filtrateTexts[3].setTextColor(ContextCompat.getColor(FlightServiceActivity.this, R.color.blue));
                filtrateImages[3].setImageResource(selectedIcons[3]);
            } else {
                filtrateTexts[3].setTextColor(ContextCompat.getColor(FlightServiceActivity.this, R.color.gray));
                filtrateImages[3].setImageResource(normalIcons[3]);
            }
        }
    }

    /**
     * 日期改变后需要同步更新日期数据
     *
     * @param calendarDate
     */
    private void syncDatesWith(CalendarDate calendarDate) {
        beforeDate.setYear(calendarDate.getYear());
        beforeDate.setMonth(calendarDate.getMonth());
        beforeDate.setDay(calendarDate.getDay());
        beforeDate.setDay(beforeDate.getDay() - 1);

        laterDate.setYear(calendarDate.getYear());
        laterDate.setMonth(calendarDate.getMonth());
        laterDate.setDay(calendarDate.getDay());
        laterDate.setDay(laterDate.getDay() + 1);

        if (!isSingleTrip && CalendarDate.compare(endDate, startDate) == 2) {
            endDate.setYear(calendarDate.getYear());
            endDate.setMonth(calendarDate.getMonth());
            endDate.setDay(calendarDate.getDay() + 1);
        }
    }

    /**
     * The title shows the start day's MM_dd text followed by its weekday name.
     */
    private void updateDateTitle() {
        centerText.setText(startDate.MM_dd +
                " " + DateUtils.getWeekdayName(startDate));
    }

    /**
     * Cancels both timers so no countdown dialog or delayed retry fires after the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (expireTimer != null) {
            expireTimer.cancel();
            expireTimer = null;
        }
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
    }
}
