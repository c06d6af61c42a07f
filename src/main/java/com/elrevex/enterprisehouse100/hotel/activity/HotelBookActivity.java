/*
 * Hotel booking entry screen: it collects a destination city, check-in and check-out dates and a
 * price/star filter, then passes them as intent extras to the search, keyword search, favourites,
 * filter and order screens. Startup runs initViews, initExtras, initDates and refreshDates in that
 * order, because each later step reads views or fields that the earlier ones filled. With an
 * approve_id extra, the city, dates and max price come from the approval detail and those rows
 * stop responding. Otherwise dates come from preferences and the city from a device location fix,
 * refined by up to two reverse-geocoding requests. Child screens report back through
 * onActivityResult by request code, which rewrites the shared date, city and filter fields and
 * refreshes the labels.
 */
package com.elrevex.enterprisehouse100.hotel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.activity.MyWebActivityKT;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.bean.Location.CityLocationResult;
import com.elrevex.enterprisehouse100.bean.Location.Location;
import com.elrevex.enterprisehouse100.bean.user.UserInfo;
import com.elrevex.enterprisehouse100.car.bean.tencentdata.TencentAddressDateResult;
import com.elrevex.enterprisehouse100.flight.city.CityCodeHelper;
import com.elrevex.enterprisehouse100.flight.city.activity.CityListActivity;
import com.elrevex.enterprisehouse100.flight.city.bean.City;
import com.elrevex.enterprisehouse100.hotel.bean.HotelOrderInfoBean;
import com.elrevex.enterprisehouse100.hotel.wight.MorningTipDialog;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarPicker;
import com.elrevex.enterprisehouse100.unified.permission.LocationHelper;
import com.elrevex.enterprisehouse100.util.AnalyticsUtil;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.TextBorderView;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;
import com.elrevex.enterprisehouse100.view.calendar.CalendarConfig;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 预订酒店
 */
public class HotelBookActivity extends BaseActivity implements View.OnClickListener, LocationHelper.LocationCallback {
    private TextView cityText;
    private TextView addressText;

    private View startTimeLayout;
    private View cityLayout;

    private View endTimeLayout;
    private View localLayout;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView stayDaysText;
    private View screenLayout;

    private TextView screenText;
    private TextBorderView searchView;

    /**
     * Check-in and check-out dates, passed to every calendar, search and browse launch;
     * refreshDates keeps check-out after check-in.
     */
    private CalendarDate startDate, endDate;
    /**
     * Destination; null until it is picked, located or taken from an approval, and both search
     * buttons refuse to continue while it is null.
     */
    private City city;

    /**
     * Coordinates of the last location fix; reset to 0 on a manual city pick, and sent to the
     * service search only when the chosen city matches cityName.
     */
    private double latitude, longitude;

    /**
     * City name from the last fix with a trailing 市 or 县 removed, compared against city.short_name
     * before the main search.
     */
    private String cityName;
    private CityLocationResult locationResult;
    private LocationHelper locationHelper;

    /**
     * Filter selection passed to the filter and search screens and replaced by whatever they
     * return; starts as "-1".
     */
    private String curScreen = "-1";

    /**
     * Star-level flags returned by the filter or service screens; buildCheckedLabel reads indexes
     * 0 to 4, so a returned array needs at least five entries.
     */
    private boolean[] checkedLists;

    /**
     * Price bounds; updateScreenText shows a max of 1000 as no upper limit, and the pair 0 to 1000
     * as no limit at all.
     */
    private float minPrice = 0, maxPrice = 1000;
    /**
     * Set when the locate row is tapped; decides whether the address lookup shows a landmark plus
     * full address or only the city.
     */
    private boolean fromLocal = false;

    /**
     * -1 when no approve_id extra was given, which is normal booking; any other value puts the
     * whole screen in approval mode.
     */
    private int approveId;
    private HotelOrderInfoBean.DataBean approvalDetail;
    private String approveItemId;

    /**
     * Request tags built from the class name, e.g. HotelBookActivity_get_city_info, one for each
     * kind of geocoding call.
     */
    public final String cityRequestTag = getClass().getSimpleName() + "_get_city_info";
    public final String addressRequestTag = getClass().getSimpleName() + "_get_address_info";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_book);
        // initViews must run first because initExtras writes into the text views and replaces
        // click listeners; initDates then fills in whatever initExtras left null, and refreshDates
        // fixes the date order and the nights count.
        initViews();

        showMorningTip();

        initExtras();

        initDates();
        refreshDates();
    }

    /*早6点之前的时候提示用户*/
    private void showMorningTip() {
        // The dialog appears only when the current time falls between 0:00 and 6:00, checked once
        // per creation.
        if (DateUtils.isInTimeRange(0, 0, 6, 0)) {
            MorningTipDialog tipDialog = new MorningTipDialog(this);
            tipDialog.show();
        }
    }

    private void initExtras() {
        // approve_id defaults to -1, so normal mode applies when the extra is absent.
        approveId = getIntent().getIntExtra("approve_id", -1);
        approveItemId = getIntent().getStringExtra("approve_item_id");

        if (approveId != -1) {
            // If the approval detail is null, the dates and city stay unset; initDates then falls
            // back to today and tomorrow and, because approveId is not -1, requests no location.
            approvalDetail = (HotelOrderInfoBean.DataBean) getIntent().getExtras().get("approvalDetail");
            if (approvalDetail != null) {
                String startTime = approvalDetail.getService_order().getArrival_date();
                String endTime = approvalDetail.getService_order().getDeparture_date();
                String cityShortName = approvalDetail.getService_order().getHotel().getCity();
                // The first order item's price becomes the max price, so order_items must not be
                // empty.
                String priceLevel = approvalDetail.getService_order().getOrder_items().get(0).getPrice();

                startDate = CalendarDate.parseDate(startTime);
                endDate = CalendarDate.parseDate(endTime);
                city = new City();
                city.short_name = cityShortName;
                // The price is truncated to a whole number, e.g. "358.5" gives 358; a non-numeric
                // string throws NumberFormatException.
                maxPrice = Float.valueOf(priceLevel).intValue();

                // An empty star name makes the label show only the price range, e.g. "¥0~358".
                updateScreenText("");
                startTimeText.setText(startDate.month_day);
                endTimeText.setText(endDate.month_day);
                cityText.setText(city.short_name);
                updateStayDays();

                // Empty lambdas replace the listeners, so the approved city, dates and location
                // rows do nothing when tapped; the filter row and the search buttons still
                // respond.
                cityLayout.setOnClickListener(c -> {
                        });
                startTimeLayout.setOnClickListener(c -> {
                        });
                endTimeLayout.setOnClickListener(c -> {
                        });
                localLayout.setOnClickListener(c -> {
                        });
            }
        } else {
            // Normal mode restores the last dates that the calendar result saved as JSON in
            // preferences.
            startDate = JsonUtils.fromJson(PreferenceUtil.getStartDate(HotelBookActivity.this), CalendarDate.class);
            endDate = JsonUtils.fromJson(PreferenceUtil.getEndDate(HotelBookActivity.this), CalendarDate.class);
            // A result of 2 is the case the search check treats as the first date being earlier,
            // so a stored check-in before today is replaced with today.
            if (startDate == null || CalendarDate.compare(startDate, new CalendarDate()) == 2) {
                startDate = new CalendarDate();
            }

            // A result of 1, which refreshDates also treats as out of order, or no stored value
            // makes check-out the day after check-in.
            if (endDate == null || CalendarDate.compare(startDate, endDate) == 1) {
                endDate = new CalendarDate(startDate.getYear(), startDate.getMonth(), startDate.getDay() + 1);
            }
        }
    }

    private void initViews() {
        setImmerseLayout(findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_contain));

        ToolbarHelper toolbarHelper = new ToolbarHelper(this, true);
        // Both toolbar icons report to onClick, which closes the screen for the left one and opens
        // the order list for the right one.
        toolbarHelper.setTitleWithRightIcon("预订酒店", R.mipmap.icon_back_white_2, this, R.mipmap.icon_order_white, this);
        toolbarHelper.titleView.setTextColor(ContextCompat.getColor(this,R.color.white));

        cityText = findViewById(R.id.hotel_book_tv_city);
        addressText = findViewById(R.id.hotel_book_tv_address);
        cityLayout = findViewById(R.id.hotel_book_rl_city);
        localLayout = findViewById(R.id.hotel_book_rl_local);
        startTimeLayout = findViewById(R.id.hotel_book_rl_start_time);
        endTimeLayout = findViewById(R.id.hotel_book_rl_end_time);
        startTimeText = findViewById(R.id.hotel_book_tv_start_time);
        stayDaysText = findViewById(R.id.hotel_book_tv_stay_time);
        endTimeText = findViewById(R.id.hotel_book_tv_end_time);
        screenLayout = findViewById(R.id.hotel_book_rl_screen);
        screenText = findViewById(R.id.hotel_book_tv_screen);
        searchView = findViewById(R.id.hotel_book_tbv_search);

        cityLayout.setOnClickListener(this);
        localLayout.setOnClickListener(this);
        startTimeLayout.setOnClickListener(this);
        endTimeLayout.setOnClickListener(this);
        screenLayout.setOnClickListener(this);
        searchView.setOnClickListener(this);

        // These three rows have no field; they only need their clicks routed to onClick.
        findViewById(R.id.hotel_book_rl_key).setOnClickListener(this);
        findViewById(R.id.hotel_book_ll_collect).setOnClickListener(this);
        findViewById(R.id.hotel_book_ll_group).setOnClickListener(this);
    }

    private void initDates() {
        //calendar初始化
        if (startDate == null && endDate == null) {

            startDate = new CalendarDate();
            endDate = new CalendarDate();
            endDate.setDay(endDate.getDay() + 1);

            startTimeText.setText(startDate.month_day);
            endTimeText.setText(endDate.month_day);
        } else {
            startTimeText.setText(startDate.month_day);
            endTimeText.setText(endDate.month_day);
        }

        if (city != null) {
            // A region name, when present, is shown instead of the short city name.
            if (StringUtils.isNotEmpty(city.region)) {
                cityText.setText(city.region);
            } else {
                cityText.setText(city.short_name);
            }
        } else {
            // Without a city, only normal mode asks for a location; the answer arrives in
            // onLocationResult.
            if (approveId == -1) {
                locationHelper = new LocationHelper(this, this);
                locationHelper.setRequestLevel(4);
                locationHelper.locateWithCache(500, true);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to the screen requests a fresh fix if no city has been found yet in normal
        // mode, stopping any running updates first.
        if (locationHelper != null && city == null && approveId == -1) {
            locationHelper.stopUpdates();
            locationHelper.locateForRequest(500);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // locationHelper exists only once a location was requested, so it is null-checked.
        if (locationHelper != null) locationHelper.stopUpdates();
    }

    /**
     * 打开收藏页面
     */
    private void openHotelBrowse() {
        Intent intent = new Intent(this, HotelBrowseActivity.class);
        // The favourites screen gets the current dates and, in approval mode only, the approval
        // ids and max price.
        intent.putExtra("start_calendar", startDate);
        intent.putExtra("end_calendar", endDate);
        if (approveId != -1) {
            intent.putExtra("approve_id", approveId);
            intent.putExtra("approve_item_id", approveItemId);
            intent.putExtra("max", maxPrice);
        }
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_right:
                Intent intent = new Intent(this,HotelOrderListActivity.class);
                startActivity(intent);
                break;
            case R.id.hotel_book_rl_key://关键字搜索
                // Keyword search checks the city and both dates but, unlike the main search
                // button, not their order.
                if (city == null) {
                    ToastUtils.show(activityContext, "请选择目的地");
                    return;
                }

                if (startDate == null) {
                    ToastUtils.show(activityContext, "请选择入住时间");
                    return;
                }

                if (endDate == null) {
                    ToastUtils.show(activityContext, "请选择离店时间");
                    return;
                }

                // The analytics label lists city and dates, and adds the filter text only when
                // that label is non-empty.
                StringBuffer sb = new StringBuffer();
                sb.append("城市 = " + city.short_name);
                sb.append("，入住日期 = " + startDate.yyyy_MM_dd);
                sb.append("，离店日期 = " + endDate.yyyy_MM_dd);

                if (StringUtils.isNotEmpty(screenText.getText().toString()))
                    sb.append(", 价格/星级 = " + screenText.getText().toString());

                AnalyticsUtil.onEvent(activityContext, sb.toString(), "HotelBookActivity_book");

                Intent searchIntent = new Intent(this, HotelSearchActivity.class);
                searchIntent.putExtra("start_calendar", startDate);
                searchIntent.putExtra("end_calendar", endDate);
                searchIntent.putExtra("city", city);
                // Coordinates are always passed here, including 0 after a manual city pick.
                searchIntent.putExtra("latitude", latitude);
                searchIntent.putExtra("longitude", longitude);
                searchIntent.putExtra("min", minPrice);
                searchIntent.putExtra("max", maxPrice);
                if (checkedLists != null) {
                    searchIntent.putExtra("isCheckedLists", checkedLists);//筛选条件
                }
                searchIntent.putExtra("cur_screen", curScreen);
                if (approveId != -1) {
                    searchIntent.putExtra("approve_id", approveId);
                    searchIntent.putExtra("approve_item_id", approveItemId);
                }
                startActivity(searchIntent);
                break;
            case R.id.hotel_book_rl_local://定位
                // fromLocal is set before locating, so the later address lookup shows the landmark
                // and street address.
                fromLocal = true;
                if (locationHelper == null) {
                    // The helper is null here only when initDates skipped locating, which happens
                    // in approval mode without approval detail.
                    locationHelper = new LocationHelper(this, this);
                    locationHelper.setRequestLevel(4);
                }
                locationHelper.locateWithCache(500, true);
                break;

            case R.id.hotel_book_rl_city://选择城市
                intent = new Intent(this, CityListActivity.class);
                intent.putExtra("city", city);
                // Type 2 and request code 100 pair with the city branch of onActivityResult.
                intent.putExtra("type", 2);
                startActivityForResult(intent, 100);
                break;

            case R.id.hotel_book_ll_collect:
                openHotelBrowse();
                break;
            case R.id.hotel_book_ll_group:
                intent = new Intent(this, MyWebActivityKT.class);
                // The group-purchase page receives the user's phone number as the cell query
                // parameter.
                intent.putExtra("url", ApiUrls.customerRequestUrl + "?cell=" + UserInfo.getUserInfo(activityContext).cell);
                intent.putExtra("hasTitle", true);
                intent.putExtra("title", "酒店团购");
                startActivity(intent);
                break;
            // Both date rows open the same calendar, which always edits the check-in and check-out
            // dates together.
            case R.id.hotel_book_rl_start_time:
                openCalendar();
                break;
            case R.id.hotel_book_rl_end_time:
                openCalendar();
                break;

            case R.id.hotel_book_rl_screen://筛选
                intent = new Intent(this, HotelScreenNewActivity.class);
                intent.putExtra("min", minPrice);
                intent.putExtra("max", maxPrice);
                if (checkedLists != null) {
                    intent.putExtra("isCheckedLists", checkedLists);
                }
                intent.putExtra("cur_screen", curScreen);
                if (approveId != -1) {
                    intent.putExtra("approve_id", approveId);
                    intent.putExtra("approve_item_id", approveItemId);
                }
                startActivityForResult(intent, 400);
                break;
            case R.id.hotel_book_tbv_search://搜索
                if (city == null) {
                    ToastUtils.show(activityContext, "请选择目的地");
                    return;
                }

                if (startDate == null) {
                    ToastUtils.show(activityContext, "请选择入住时间");
                    return;
                }

                if (endDate == null) {
                    ToastUtils.show(activityContext, "请选择离店时间");
                    return;
                }
                // Search refuses when check-out is earlier than check-in, the case compare reports
                // as 2.
                if (CalendarDate.compare(endDate, startDate) == 2) {
                    ToastUtils.show(activityContext, "入住时间必须小于等于离店时间");
                    return;
                }

                Intent serviceIntent = new Intent(this, HotelServiceActivity.class);
                serviceIntent.putExtra("start_calendar", startDate);
                serviceIntent.putExtra("end_calendar", endDate);
                serviceIntent.putExtra("city", city);
                serviceIntent.putExtra("min", minPrice);
                // The visible filter label is passed as plain text alongside the raw price bounds.
                serviceIntent.putExtra("filterString", screenText.getText().toString());
                serviceIntent.putExtra("max", maxPrice);
                if (approveId != -1) {
                    serviceIntent.putExtra("approve_id", approveId);
                    serviceIntent.putExtra("approve_item_id", approveItemId);
                }
                if (checkedLists != null) {
                    serviceIntent.putExtra("isCheckedLists", checkedLists);//筛选条件
                }

                // Coordinates are sent only when the chosen city is the located one, e.g. located
                // 杭州 and picked 杭州; after picking another city the search runs without a position.
                if (city != null && city.short_name.equals(cityName)) {
                    serviceIntent.putExtra("latitude", latitude);
                    serviceIntent.putExtra("longitude", longitude);
                }

                serviceIntent.putExtra("cur_screen", curScreen);
                // Request code 300 brings back the dates and filters that the service screen may
                // have changed.
                startActivityForResult(serviceIntent, 300);
                break;
        }
    }

    private void openCalendar() {
        // The current two dates are marked in the picker; its result returns under request code
        // 200.
        ArrayList<CalendarDate> markDays = new ArrayList<>();
        markDays.add(startDate);
        markDays.add(endDate);
        CalendarPicker.start(this, 360, 1, markDays, CalendarConfig.defaultConfig(), 200);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is read without a null check, so each branch relies on the child screen returning
        // extras together with RESULT_OK.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            city = (City) data.getExtras().get("City");

            // city_name, when present, overwrites short_name, which the rest of the screen uses
            // for display and comparison.
            if (StringUtils.isNotEmpty(city.city_name))
                city.short_name = city.city_name;

            // Label priority is region, then district_name, then short_name; e.g. with both a
            // district and a region set, the region wins.
            String cityString = city.short_name;
            if (StringUtils.isNotEmpty(city.district_name)) {
                cityString = city.district_name;
            }

            if (StringUtils.isNotEmpty(city.region)) {
                cityString = city.region;
            }

            cityText.setText(cityString);

            // The old position no longer matches the picked city, so the coordinates and address
            // line are cleared.
            longitude = 0;
            latitude = 0;
            addressText.setText("");
        } else if (requestCode == 200 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            ArrayList<CalendarDate> mCalendars = (ArrayList<CalendarDate>) bundle.get("CalendarDate");
            // The picker returns a list, and its first and last entries become check-in and
            // check-out.
            startDate = mCalendars.get(0);
            endDate = mCalendars.get(mCalendars.size() - 1);
            refreshDates();

            // The saved dates are restored by initExtras on the next launch in normal mode.
            PreferenceUtil.saveStartDate(HotelBookActivity.this, JsonUtils.toJson(startDate));
            PreferenceUtil.saveEndDate(HotelBookActivity.this, JsonUtils.toJson(endDate));
        } else if (requestCode == 300 && resultCode == RESULT_OK) {
            startDate = (CalendarDate) data.getSerializableExtra("start_calendar");
            endDate = (CalendarDate) data.getSerializableExtra("end_calendar");
            refreshDates();
            curScreen = data.getStringExtra("cur_screen");
            // Only a non-null flag array updates the label; otherwise the previous label stays.
            checkedLists = data.getBooleanArrayExtra("isCheckedLists");

            // Missing price extras fall back to 0 and 1000, the no-limit bounds.
            minPrice = data.getFloatExtra("min", 0);
            maxPrice = data.getFloatExtra("max", 1000);
            if (checkedLists != null) {
                StringBuilder checked = buildCheckedLabel();
                updateScreenText(checked.toString());
            }

        } else if (requestCode == 400 && resultCode == RESULT_OK) {
            // The filter screen returns its star label ready-made and its flags under the key
            // isCheckedList.
            String starName = data.getStringExtra("starName");
            minPrice = data.getFloatExtra("min", 0);
            maxPrice = data.getFloatExtra("max", 1000);
            curScreen = data.getStringExtra("cur_screen");
            checkedLists = data.getBooleanArrayExtra("isCheckedList");
            updateScreenText(starName);
        } else if (requestCode == 500 && resultCode == RESULT_OK) {
            //定位
            locationHelper.locateWithCache(500, true);
        }
    }

    /**
     * Joins the labels of the set flags in index order, each followed by a slash; e.g. flags
     * false,true,false,true,false give "经济型/高档型/". An array shorter than five throws
     * ArrayIndexOutOfBoundsException.
     */
    private StringBuilder buildCheckedLabel() {
        StringBuilder checked = new StringBuilder();
        if (checkedLists[0]) {
            checked.append("不限/");
        }
        if (checkedLists[1]) {
            checked.append("经济型/");
        }
        if (checkedLists[2]) {
            checked.append("舒适型/");
        }
        if (checkedLists[3]) {
            checked.append("高档型/");
        }
        if (checkedLists[4]) {
            checked.append("豪华型/");
        }
        return checked;
    }

    private void updateScreenText(String starName) {
        // Example: min 200 and max 1000 give "¥200~不限"; min 0 and max 1000 give "不限".
        if (StringUtils.isEmpty(starName)) {
            if ((int) maxPrice == 1000 && (int) minPrice == 0)
                screenText.setText("不限");
            else
                screenText.setText("¥" + (int) minPrice + "~" + (maxPrice == 1000 ? "不限" : (int) maxPrice));
        } else {
            // A star label is appended after a slash, e.g. min 0, max 500 and star "经济型/" give
            // "¥0~500/经济型/".
            if ((int) maxPrice == 1000 && (int) minPrice == 0)
                screenText.setText("不限/" + starName);
            else
                screenText.setText("¥" + (int) minPrice + "~" + (maxPrice == 1000 ? "不限" : (int) maxPrice) + "/" + starName);
        }
    }

    //保证开始时间小于结束时间
    private void refreshDates() {
        // With either date missing, only the nights count is refreshed, and it then does nothing.
        if (startDate != null && endDate != null) {
            int compare = CalendarDate.compare(startDate, endDate);
            // Results 1 and 0, the out-of-order and same-day cases, move check-out to the day
            // after check-in.
            if (compare == 1 || compare == 0) {
                endDate = new CalendarDate(startDate.getYear(), startDate.getMonth(), startDate.getDay());
                endDate.setDay(startDate.getDay() + 1);
            }

            startTimeText.setText(startDate.month_day);
            endTimeText.setText(endDate.month_day);
        }
        updateStayDays();
    }

    private void updateStayDays() {
        if (startDate != null && endDate != null) {
            try {
                // Nights come from parsing the year_month_day strings with this pattern and
                // dividing the millisecond gap by one day, e.g. two days apart gives 172800000 /
                // 86400000 = 2, shown as "共2晚".
                SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy年MM月dd日");
                Date date1 = sdfInput.parse(startDate.year_month_day);
                long millisecond1 = date1.getTime();
                Date date2 = sdfInput.parse(endDate.year_month_day);
                long millisecond2 = date2.getTime();
                // Integer division drops any partial day.
                long numDays = (millisecond2 - millisecond1) / 1000 / 60 / 60 / 24;
                stayDaysText.setText("共" + numDays + "晚");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLocationResult(Location location, int result) {
        // Result 0 is success; any other value shows a toast and leaves the city unchanged.
        if (result == 0) {
            cityName = location.City;
            if (StringUtils.isNotEmpty(cityName)) {
                // A trailing 市 or 县 is cut off, e.g. "杭州市" becomes "杭州", before the city code is
                // looked up.
                if (cityName.trim().endsWith("市") || cityName.trim().endsWith("县")) {
                    cityName = cityName.substring(0, cityName.trim().length() - 1);
                }
                city = new City(cityName, CityCodeHelper.getCityCode(cityName));
                // The located city is also stored in preferences under Hotol_City / City_Arrive.
                PreferenceUtil.put(this, "Hotol_City", "City_Arrive", JsonUtils.toJson(city));
            } else {
                // Without a city name in the fix, the server geocoder is asked for one; its
                // callback runs after the coordinates below are set, so it reads the new values.
                requestAddressByLocation(location);
            }
            latitude = location.Latitude;
            longitude = location.Longitude;
            // The landmark lookup starts at once in either case, so it can run alongside the
            // server request.
            requestAddressByLatLng(new LatLng(latitude, longitude));
        } else {
            ToastUtils.show(HotelBookActivity.this, "定位失败，请手动选择出发城市");
        }
    }

    private void requestAddressByLocation(Location location) {
        // This URL builder takes longitude before latitude.
        String url = ApiUrls.geocoderUrl(location.Longitude + "", location.Latitude + "");
        RequestFactory.get(url)
                .tag(cityRequestTag)
                .execute(new DialogCallback<ResultResponse<CityLocationResult>>(this) {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<CityLocationResult>> response) {
                        locationResult = response.body().data;
                        // A missing level anywhere in the response, or an empty city, shows 定位失败
                        // instead.
                        if (locationResult == null || locationResult.result == null || locationResult.result.addressComponent == null
                                || StringUtils.isEmpty(locationResult.result.addressComponent.city)) {
                            cityText.setText("定位失败");
                        } else {
                            cityName = locationResult.result.addressComponent.city;
                            if (cityName.trim().endsWith("市") || cityName.trim().endsWith("县")) {
                                cityName = cityName.substring(0, cityName.trim().length() - 1);
                            }

                            city = new City(cityName, CityCodeHelper.getCityCode(cityName));
                            PreferenceUtil.put(HotelBookActivity.this, "Hotol_City", "City_Arrive", JsonUtils.toJson(city));
                            // Once a city is found, a second address lookup runs with the stored
                            // coordinates.
                            requestAddressByLatLng(new LatLng(latitude, longitude));
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<CityLocationResult>> response) {
                        cityText.setText("定位失败");
                    }
                });


    }

    private void requestAddressByLatLng(LatLng latLng) {
        // The map geocoder takes a single "lat,lng" string, the reverse of geocoderUrl's argument
        // order.
        RequestFactory.get(ApiUrls.qqGeocoderUrl(latLng.latitude + "," + latLng.longitude))
                .tag(addressRequestTag)
                .execute(new DialogCallback<TencentAddressDateResult>(this) {
                    @Override
                    public void onSuccess(HttpResponse<TencentAddressDateResult> response) {
                        TencentAddressDateResult result = response.body();

                        // Responses without a second-level landmark are ignored, and the labels
                        // stay as they were.
                        if (result == null || result.result == null || result.result.address_reference == null || result.result.address_reference.landmark_l2 == null) {
                            return;
                        }

                        if (fromLocal) {
                            // The landmark title is preferred; an empty title falls back to
                            // city.short_name.
                            cityText.setText(StringUtils.isEmpty(result.result.address_reference.landmark_l2.title) ? city.short_name : result.result.address_reference.landmark_l2.title);
                            addressText.setVisibility(View.VISIBLE);
                            addressText.setText(result.result.address);
                        } else {
                            // Otherwise only the city from ad_info is shown, and the address line
                            // is hidden and cleared.
                            cityText.setText(result.result.ad_info.city);
                            addressText.setVisibility(View.GONE);
                            addressText.setText("");
                        }
                    }

                    @Override
                    public void onError(HttpResponse<TencentAddressDateResult> response) {
                        // A failed request replaces the city label with 定位失败 but keeps the city
                        // and coordinates fields.
                        cityText.setText("定位失败");
                    }
                });
    }
}
