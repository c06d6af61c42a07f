/*
 * Runs the domestic flight search screen, where the user picks a departure city, an arrival city,
 * a one-way or round-trip date and a child-ticket option before a search opens the results screen.
 * Startup binds views and listeners, then restores recent routes, the last start date and the last
 * cities from preferences. Pickers for cities and dates report back through onActivityResult with
 * request codes 100, 150, 200, 300 and 500, each of which updates the fields and text views. When
 * no departure city is known, a LocationHelper locates the device and may reverse-geocode
 * coordinates into a city name. Every path that sets the departure city also runs the
 * nearby-airport dialog check.
 */
package com.elrevex.enterprisehouse100.flight.inland.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.activity.MyWebActivityKT;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.bean.Location.CityLocationResult;
import com.elrevex.enterprisehouse100.bean.Location.Location;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.flight.FlightOrderListActivityKT;
import com.elrevex.enterprisehouse100.flight.city.CityCodeHelper;
import com.elrevex.enterprisehouse100.flight.city.activity.CityListActivity;
import com.elrevex.enterprisehouse100.flight.city.bean.City;
import com.elrevex.enterprisehouse100.flight.inland.adapter.FlightHomeHistoryAdapter;
import com.elrevex.enterprisehouse100.hotel.wight.MyRecycleView;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarPicker;
import com.elrevex.enterprisehouse100.unified.permission.LocationHelper;
import com.elrevex.enterprisehouse100.util.AnalyticsUtil;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.ImageLoader;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.TextBorderView;
import com.elrevex.enterprisehouse100.view.calendar.CalendarConfig;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Handles its own view clicks and receives location results, so both callback paths write to the
 * shared fromCity, toCity, startDate and endDate fields.
 */
public class PlaneBookActivity extends BaseActivity implements View.OnClickListener, LocationHelper.LocationCallback {

    /**
     * Toggled by the child option row and sent to the search screen only for one-way trips; it
     * keeps its value while the round-trip tab is shown.
     */
    private boolean isChild;
    private LinearLayout childSelectLayout, childBewareLayout;

    /**
     * The recent-routes grid, its clear button, adapter and container, all backed by historyList.
     */
    private MyRecycleView historyRecycle;
    private ImageView historyClear;
    private FlightHomeHistoryAdapter historyAdapter;
    private RelativeLayout historyLayout;


    /**
     * Starts true to match the first tab, because the tab listener is attached after the tabs are
     * added and so does not run for that first selection.
     */
    private boolean isSingle = true;
    private ImageView ivChange;
    private TextView tvFrom;
    private TextView tvTogo;
    private TextView tvDate;
    private View travelSingleLayout;//单程布局
    private TextBorderView searchView;
    /**
     * The start date is restored from preferences; the end date is derived as four days after it
     * unless a picker supplies one.
     */
    private CalendarDate startDate, endDate;
    /**
     * Either may stay null until restored, picked, located or taken from history; search and swap
     * refuse to proceed while either is null.
     */
    private City fromCity;
    private City toCity;

    /**
     * Created only in refreshCities when no departure city is known, so each use is guarded by a
     * null check.
     */
    private LocationHelper permissionHelper;
    private ImageView ivBack;
    /**
     * Recent routes stored as "from-to" strings, newest first, holding at most three entries; the
     * adapter is built over this same list object.
     */
    private ArrayList<String> historyList = new ArrayList<>();

    private RelativeLayout travelDoubleLayout;//往返布局
    private TextView tvTimeStart;
    private TextView tvTimeEnd;
    private TabLayout tabLayout;

    private ImageView checkInButton; //值机选座
    private ImageView myOrderButton; //我的订单

    private RelativeLayout childLayout;
    private ImageView childSelectIcon;

    /**
     * Tag attached to the reverse-geocoding request, built from this class's simple name plus a
     * fixed suffix.
     */
    public final String locationTag = getClass().getSimpleName() + "_get_location_city";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageLoader.init(this);
        setContentView(R.layout.activity_inland_flight_home);

        onSureClicked();
        onResetClicked();
    }

    //初始化控件
    private void onSureClicked() {
        ivChange = (ImageView) findViewById(R.id.plane_book_iv_change);
        ivBack = (ImageView) findViewById(R.id.plane_book_iv_back);
        travelDoubleLayout = (RelativeLayout) findViewById(R.id.plane_book_travel_double);
        tvTimeStart = (TextView) findViewById(R.id.plane_book_time_start);
        tvTimeEnd = (TextView) findViewById(R.id.plane_book_time_end);
        childLayout = (RelativeLayout) findViewById(R.id.child_layout);
        childSelectIcon = (ImageView) findViewById(R.id.child_select);
        childSelectLayout = (LinearLayout) findViewById(R.id.child_select_layout);
        childBewareLayout = (LinearLayout) findViewById(R.id.child_beware);
        historyRecycle = (MyRecycleView) findViewById(R.id.history_recycle);
        historyClear = (ImageView) findViewById(R.id.history_clear);
        historyLayout = (RelativeLayout) findViewById(R.id.history_layout);
        travelSingleLayout = findViewById(R.id.plane_book_travel_single);

        tvFrom = (TextView) findViewById(R.id.plane_book_tv_from);
        tvTogo = (TextView) findViewById(R.id.plane_book_tv_togo);
        tvDate = (TextView) findViewById(R.id.plane_book_tv_date);
        searchView = (TextBorderView) findViewById(R.id.plane_book_tbv_search);
        checkInButton = (ImageView) findViewById(R.id.check_in);
        myOrderButton = (ImageView) findViewById(R.id.my_order);

        historyClear.setOnClickListener(this);
        childSelectLayout.setOnClickListener(this);
        childBewareLayout.setOnClickListener(this);
        checkInButton.setOnClickListener(this);
        myOrderButton.setOnClickListener(this);
        ivChange.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        tvTimeStart.setOnClickListener(this);
        tvTimeEnd.setOnClickListener(this);
        tvFrom.setOnClickListener(this);
        tvTogo.setOnClickListener(this);
        travelSingleLayout.setOnClickListener(this);
        searchView.setOnClickListener(this);

        tabLayout = (TabLayout) findViewById(R.id.tab_titel);
        tabLayout.addTab(tabLayout.newTab().setText("单程").setTag(0));
        tabLayout.addTab(tabLayout.newTab().setText("往返").setTag(1));
        // A transparent indicator color hides the tab underline.
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.transparent));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 shows the single-date row with weekday, and position 1 shows the
                // start and end dates. Both read startDate and endDate, which onResetClicked fills
                // in before any tab change can happen.
                switch (tab.getPosition()) {
                    case 0:
                        isSingle = true;
                        travelSingleLayout.setVisibility(View.VISIBLE);
                        travelDoubleLayout.setVisibility(View.GONE);
                        tvDate.setText(startDate.month_day + " " + DateUtils.getWeekdayName(startDate));

                        break;
                    case 1:
                        isSingle = false;
                        travelSingleLayout.setVisibility(View.GONE);
                        travelDoubleLayout.setVisibility(View.VISIBLE);

                        tvTimeStart.setText(startDate.month_day);
                        tvTimeEnd.setText(endDate.month_day);

                        break;
                    default:

                        break;
                }
                // The child option row is visible only for one-way trips.
                if (isSingle) {
                    childLayout.setVisibility(View.VISIBLE);
                } else {
                    childLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    //查询条件
    private void onResetClicked() {
        //查询历史
        String aa = PreferenceUtil.getFlightHistory(this);
        // A non-empty string is parsed as a JSON string array. An empty or failed parse leaves the
        // list empty, so the history area is hidden.
        if (StringUtils.isNotEmpty(aa)) {
            String[] results = JsonUtils.fromJson(aa, String[].class);
            if (results != null && results.length > 0) {
                Collections.addAll(historyList, results);
            }
        } else {
            historyList = new ArrayList<>();
        }

        // Runs before the adapter is created so the history container's visibility already matches
        // the restored list.
        releaseVelocityTracker();
        historyRecycle.setLayoutManager(new GridLayoutManager(this, 3));
        historyAdapter = new FlightHomeHistoryAdapter(PlaneBookActivity.this, historyList);
        historyRecycle.setAdapter(historyAdapter);

        startDate = JsonUtils.fromJson(PreferenceUtil.getFlightDate(this), CalendarDate.class);
        // A missing saved date, or one that compare reports as 2 against a fresh CalendarDate, is
        // replaced by that fresh date.
        if (startDate == null || CalendarDate.compare(startDate, new CalendarDate()) == 2) {
            startDate = new CalendarDate();
        }

        // endDate is still unset here, so this always derives it as the start day plus four, for
        // example start day 10 gives end day 14.
        if (endDate == null || CalendarDate.compare(startDate, endDate) == 1) {
            endDate = new CalendarDate(startDate.getYear(), startDate.getMonth(), startDate.getDay() + 4);
        }

        // Both cities come from the same preference group under separate keys; each is null when
        // nothing has been saved, and refreshCities handles that case.
        fromCity = JsonUtils.fromJson(PreferenceUtil.getString(this, "Plane_City", "City_departure"), City.class);
        toCity = JsonUtils.fromJson(PreferenceUtil.getString(this, "Plane_City", "City_Arrive"), City.class);

        tvDate.setText(startDate.month_day + " " + DateUtils.getWeekdayName(startDate));
        tvTimeStart.setText(startDate.month_day);
        tvTimeEnd.setText(endDate.month_day);

        refreshCities();
    }

    // 没有历史记录时隐藏历史区域
    private void releaseVelocityTracker() {
        // Shows the history container only when historyList has at least one entry; call it after
        // any change to the list.
        if (historyList.size() == 0) {
            historyLayout.setVisibility(View.GONE);
        } else {
            historyLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * 苏州临近上海和无锡两个机场，需要手动选择出发机场临近的城市
     */
    private void showNearbyAirportDialog(final City city) {
        if ("苏州".equals(city.short_name)) {
            DialogUtils.showConfirmDialog(this, "该地区暂无机场，请选择临近机场", "上海", "无锡",
                    new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            city.short_name = "上海";
                            tvFrom.setText(city.short_name);
                            dialog.dismiss();

                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            city.short_name = "无锡";
                            tvFrom.setText(city.short_name);
                            dialog.dismiss();
                        }
                    });
        }
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // If an earlier location attempt left no departure city, updates are stopped and a fresh
        // locate is started with request code 500 when the user returns to the screen.
        if (permissionHelper != null && fromCity == null) {
            permissionHelper.stopUpdates();
            permissionHelper.locateForRequest(500);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.plane_book_iv_back:
                finish();
                break;
            case R.id.plane_book_iv_change:
                // Swapping needs both cities. The arrival name gets the same short-name padding as
                // in onActivityResult and refreshCities, so all three places should be changed
                // together.
                if (fromCity == null) {
                    ToastUtils.show(this, "请选择出发城市");
                    return;
                }
                if (toCity == null) {
                    ToastUtils.show(this, "请选择到达城市");
                    return;
                }
                City td = fromCity;
                fromCity = toCity;
                toCity = td;
                tvFrom.setText(fromCity.short_name);
                if (toCity.short_name.length() < 3) {
                    tvTogo.setText("        " + toCity.short_name);
                } else {
                    tvTogo.setText(toCity.short_name);
                }

                break;
            case R.id.plane_book_time_start:
            case R.id.plane_book_time_end:
                openCalendar();
                break;
            case R.id.plane_book_tv_from:

                // The picker receives the opposite city under "City"; flag 0 marks a departure
                // pick, and the result returns with request code 200.
                Intent fromIntent = new Intent(this, CityListActivity.class);
                fromIntent.putExtra("City", toCity);
                fromIntent.putExtra("flag", 0);
                fromIntent.putExtra("type", 0);
                startActivityForResult(fromIntent, 200);
                break;
            case R.id.plane_book_tv_togo:
                // Flag 1 marks an arrival pick, with the departure city passed along; the result
                // returns with request code 300.
                Intent tocityIntent = new Intent(this, CityListActivity.class);
                tocityIntent.putExtra("City", fromCity);
                tocityIntent.putExtra("flag", 1);
                tocityIntent.putExtra("type", 0);
                startActivityForResult(tocityIntent, 300);
                break;
            case R.id.history_clear:
                // A null argument makes saveHistory clear the list and persist it empty. The
                // adapter shares the list, so notifying it is enough to refresh the grid.
                saveHistory(null);
                historyAdapter.notifyDataSetChanged();
                releaseVelocityTracker();
                break;
            case R.id.plane_book_tbv_search:
                if (fromCity == null) {
                    ToastUtils.show(this, "请选择出发城市");
                    return;
                }
                if (toCity == null) {
                    ToastUtils.show(this, "请选择到达城市");
                    return;
                }
                // The route is recorded before the search screen opens, so it sits first in the
                // history the next time this screen is shown.
                saveHistory(fromCity.short_name + "-" + toCity.short_name);

                StringBuffer sb = new StringBuffer();
                sb.append("出发站 = " + fromCity.short_name);
                sb.append(", 到达站 = " + toCity.short_name);
                sb.append(", 出发日期 = " + startDate.yyyy_MM_dd);
                // The analytics text is a readable summary of cities and dates. endDate has been
                // set since startup, so the return date is included even for one-way searches.
                if (endDate != null) {
                    sb.append(", 返程日期 = " + endDate.yyyy_MM_dd);
                }
                AnalyticsUtil.onEvent(activityContext, sb.toString(), "PlaneBookActivity_book");
                Intent intent = new Intent(this, PlaneServiceActivity.class);
                // The end date is always passed, and the search screen must use isSingle to know
                // whether it applies; the child flag is only passed for one-way trips.
                if (isSingle) {
                    intent.putExtra("isChild", isChild);
                }
                intent.putExtra("isSingle", isSingle);
                intent.putExtra("endCalendarDate", endDate);
                intent.putExtra("CalendarDate", startDate);
                intent.putExtra("from", fromCity);
                intent.putExtra("togo", toCity);
                startActivity(intent);
                break;
            case R.id.plane_book_travel_single:

                // Opens the single-date picker in mode 0, seeded with startDate; the result comes
                // back with request code 100.
                CalendarPicker.start(this, 540, 0, startDate, 100);
                break;
            case R.id.my_order:
                Intent orderIntent = new Intent(this, FlightOrderListActivityKT.class);
                orderIntent.putExtra("orderType", 0);
                orderIntent.putExtra("flag", 1);
                startActivity(orderIntent);
                break;
            case R.id.check_in:
                Intent checkInIntent = new Intent(this, MyWebActivityKT.class);
                checkInIntent.putExtra("url", "http://www.variflight.com/h5checkin/?AE71649A58c77=&id=10326");
                checkInIntent.putExtra("title", "值机选座");
                startActivity(checkInIntent);
                break;
            case R.id.child_select_layout:
                // Each click flips the flag and swaps the checkbox icon to match.
                isChild = !isChild;
                if (isChild) {
                    childSelectIcon.setImageResource(R.mipmap.icon_choice_select);
                } else {
                    childSelectIcon.setImageResource(R.mipmap.icon_choice_normal);
                }
                break;
            case R.id.child_beware:
                Intent childBewareIntent = new Intent(this, ShowChildBewareActivity.class);
                startActivity(childBewareIntent);
                break;
        }
    }


    /**
     * Adds a route to the front of the history, or clears the history when given null or empty,
     * then saves the whole list as JSON. The duplicate check compares fromCity and toCity against
     * each entry's two halves, so callers must set both cities to match the route string.
     */
    private void saveHistory(String bb) {
        if (StringUtils.isEmpty(bb)) {
            historyList.clear();
        } else {
            //判断集合中有没有和新增的一样的数据
            int length = -1;
            // The loop does not stop at a match, so the last matching index is the one removed.
            for (int i = 0; i < historyList.size(); i++) {
                if (fromCity.short_name.equals(historyList.get(i).split("-")[0])
                        && toCity.short_name.equals(historyList.get(i).split("-")[1])) {
                    length = i;
                }
            }
            // A repeat is moved to the front; otherwise the oldest entry is dropped once there are
            // three. Example: [A-B, C-D, E-F] plus G-H gives [G-H, A-B, C-D], while repeating C-D
            // gives [C-D, A-B, E-F].
            if (length != -1) {
                historyList.remove(length);
            } else if (historyList.size() >= 3) {
                historyList.remove(historyList.size() - 1);
            }
            historyList.add(0, bb);
        }
        PreferenceUtil.saveFlightHistory(this, JsonUtils.toJson(historyList));
    }

    //列表中的搜索条件
    public void restoreFromHistory(String str) {
        if (StringUtils.isNotEmpty(str)) {
            String[] strings = str.split("-");
            if (StringUtils.isNotEmpty(strings[0])) {
                fromCity = new City();
                fromCity.short_name = strings[0];
            }
            if (StringUtils.isNotEmpty(strings[1])) {
                toCity = new City();
                toCity.short_name = strings[1];
            }
        }
        refreshCities();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Single-date result: the first returned date becomes the start. The end date is
        // recomputed as start plus four only when it is missing or compare reports 1, and only the
        // start date is saved.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            ArrayList<CalendarDate> dats = (ArrayList<CalendarDate>) data.getExtras().get("CalendarDate");
            startDate = dats.get(0);
            if (endDate == null || CalendarDate.compare(startDate, endDate) == 1) {
                endDate = new CalendarDate(startDate.getYear(), startDate.getMonth(), startDate.getDay() + 4);
            }
            tvDate.setText(startDate.month_day + " " + DateUtils.getWeekdayName(startDate));

            PreferenceUtil.saveFlightDate(this, JsonUtils.toJson(startDate));
        } else if (requestCode == 200 && resultCode == RESULT_OK) {
            // When the picked city has a non-empty city_name, that name replaces short_name before
            // saving and display.
            fromCity = (City) data.getExtras().get("City");

            if (StringUtils.isNotEmpty(fromCity.city_name)) {
                fromCity.short_name = fromCity.city_name;
            }
            PreferenceUtil.putString(this, "Plane_City", "City_departure", JsonUtils.toJson(fromCity));
            showNearbyAirportDialog(fromCity);
            tvFrom.setText(fromCity.short_name);
        } else if (requestCode == 300 && resultCode == RESULT_OK) {
            toCity = (City) data.getExtras().get("City");

            if (StringUtils.isNotEmpty(toCity.city_name)) {
                toCity.short_name = toCity.city_name;
            }
            PreferenceUtil.putString(this, "Plane_City", "City_Arrive", JsonUtils.toJson(toCity));

            // Arrival names shorter than three characters get eight leading spaces, so a
            // two-character name is padded while a three-character one is not.
            if (toCity.short_name.length() < 3) {
                tvTogo.setText("        " + toCity.short_name);
            } else {
                tvTogo.setText(toCity.short_name);
            }
        } else if (requestCode == 500 && resultCode == RESULT_OK) {
            // This handles request code 500, the same code passed to locateWithCache. The location
            // request is repeated once that screen returns successfully.
            permissionHelper.locateWithCache(500, true);
        } else if (requestCode == 150 && resultCode == RESULT_OK) {
            // Range result: the first and last returned dates become start and end. When compare
            // does not report 2 for this pair, the end is reset to a new date on the start day; a
            // single-date list hits this case because first and last are the same entry.
            ArrayList<CalendarDate> dates = (ArrayList<CalendarDate>) data.getExtras().get("CalendarDate");
            startDate = dates.get(0);
            endDate = dates.get(dates.size() - 1);
            if (CalendarDate.compare(startDate, endDate) != 2) {
                endDate = new CalendarDate(startDate.getYear(), startDate.getMonth(), startDate.getDay());
            }

            tvTimeStart.setText(startDate.month_day);
            tvTimeEnd.setText(endDate.month_day);

            PreferenceUtil.saveFlightDate(this, JsonUtils.toJson(startDate));
        }

    }

    @Override
    public void onLocationResult(final Location location, int errorCode) {
        // Error code 0 means success. Every character of the two administrative suffixes is
        // removed, so a name ending in the city suffix becomes the bare name that the
        // nearby-airport check compares against.
        if (errorCode == 0) {
            String city = location.City;
            if (StringUtils.isNotEmpty(city)) {
                if (city.contains("市")) city = city.replace("市", "");
                if (city.contains("县")) city = city.replace("县", "");
                // The city code is looked up from the stripped name, and the nation is copied from
                // the location; the result is saved before the dialog can rename it.
                fromCity = new City(city, CityCodeHelper.getCityCode(city));
                fromCity.country = location.Nation;
                PreferenceUtil.putString(this, "Plane_City", "City_departure", JsonUtils.toJson(fromCity));
                showNearbyAirportDialog(fromCity);
                tvFrom.setText(fromCity.short_name);
            } else {
                //定位结果没有城市名称时通过经纬度请求城市名称
                requestCityByLocation(location);
            }
        } else {
            // On failure the user is asked to pick manually, and updates stop so the helper does
            // not keep reporting.
            ToastUtils.show(this, "定位失败，请手动选择出发城市");
            if (permissionHelper != null) {
                permissionHelper.stopUpdates();
            }
        }
    }

    /**
     * 获取地图定位的城市
     */
    private void requestCityByLocation(Location location) {
        // Coordinates are turned into strings and passed longitude first, then latitude. The
        // response is read with null checks at each level down to addressComponent.city.
        GetRequest request = RequestFactory.get(ApiUrls.geocoderUrl("" + location.Longitude, "" + location.Latitude))
                .tag(locationTag);
        request.execute(new DialogCallback<ResultResponse<CityLocationResult>>(this) {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<CityLocationResult>> response) {
                CityLocationResult data = response.body().data;
                if (data != null && data.result != null && data.result.addressComponent != null && StringUtils.isNotEmpty(data.result.addressComponent.city)) {
                    String city = data.result.addressComponent.city;

                    // The same suffix stripping and save-then-dialog order as in onLocationResult,
                    // except the country comes from the geocoder response.
                    if (city.contains("市")) {
                        city = city.replace("市", "");
                    }
                    if (city.contains("县")) {
                        city = city.replace("县", "");
                    }
                    fromCity = new City(city, CityCodeHelper.getCityCode(city));
                    fromCity.country = data.result.addressComponent.country;
                    PreferenceUtil.putString(PlaneBookActivity.this, "Plane_City", "City_departure", JsonUtils.toJson(fromCity));
                    showNearbyAirportDialog(fromCity);
                    tvFrom.setText(fromCity.short_name);
                } else {
                    ToastUtils.show(PlaneBookActivity.this, "定位失败，请手动选择出发城市");
                }

            }

            @Override
            public void onError(HttpResponse<ResultResponse<CityLocationResult>> response) {
                // A request failure and an empty city name both end with the same manual-selection
                // prompt.
                ToastUtils.show(PlaneBookActivity.this, "定位失败，请手动选择出发城市");
            }
        });
    }

    /**
     * 打开日期
     */
    private void openCalendar() {
        // 多选
        ArrayList<CalendarDate> dates = new ArrayList<>();
        dates.add(startDate);
        dates.add(endDate);
        CalendarPicker.start(this, 540, 1,
                dates, CalendarConfig.defaultConfig(), 150);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Location updates are stopped only if a helper was created during this screen's life.
        if (permissionHelper != null) {
            permissionHelper.stopUpdates();
        }
    }

    /**
     * Shows a known departure city, running the nearby-airport check first, or else starts
     * locating with request code 500 and cache allowed; the answer arrives through
     * onLocationResult. The arrival city is only shown when present, with the same short-name
     * padding.
     */
    public void refreshCities() {

        if (fromCity != null) {
            showNearbyAirportDialog(fromCity);
            tvFrom.setText(fromCity.short_name);
        } else {
            // The helper is created only here, so onRestart and onDestroy see null when a
            // departure city was already known.
            permissionHelper = new LocationHelper(this, this);
            permissionHelper.setRequestLevel(4);
            permissionHelper.locateWithCache(500, true);

        }


        if (toCity != null) {
            if (toCity.short_name.length() < 3) {
                tvTogo.setText("        " + toCity.short_name);
            } else {
                tvTogo.setText(toCity.short_name);
            }
        }
    }

}
