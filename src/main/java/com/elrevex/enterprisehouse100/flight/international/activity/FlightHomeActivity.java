/*
 * Runs the international flight search screen, where the user picks departure and arrival cities,
 * one-way or round-trip dates and a cabin class. The search button checks the route and then opens
 * FlightServiceActivity with those choices as extras. onCreate first looks up the views and
 * attaches listeners (onSureClicked), then loads saved state (onResetClicked): route history, the
 * departure date and both cities from PreferenceUtil. When no departure city is saved, it falls
 * back to device location. City and calendar pickers return under request codes 100 and 150
 * (calendars), 200 and 300 (cities), and 500 is the location code; onActivityResult writes each
 * result back into the shared fields and labels and saves it. Searches go into a most-recent-first
 * list of from-to strings, and saveHistory drops the last entry once three are stored.
 */
package com.elrevex.enterprisehouse100.flight.international.activity;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.bean.Location.CityLocationResult;
import com.elrevex.enterprisehouse100.bean.Location.Location;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.flight.city.CityCodeHelper;
import com.elrevex.enterprisehouse100.flight.city.activity.CityListActivity;
import com.elrevex.enterprisehouse100.flight.city.bean.City;
import com.elrevex.enterprisehouse100.flight.inland.adapter.FlightHomeHistoryAdapter;
import com.elrevex.enterprisehouse100.flight.international.dialog.CabinSelectDialog;
import com.elrevex.enterprisehouse100.flight.labour.IntlFlightOrderListActivity;
import com.elrevex.enterprisehouse100.hotel.wight.MyRecycleView;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils;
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
 * <p>
 * 1，（默认当前城市，历史查询的）
 * 2，用户选择时间 （出发时间，返程时间）
 * 3，舱位类型
 */
public class FlightHomeActivity extends BaseActivity implements View.OnClickListener, LocationHelper.LocationCallback {

    private TabLayout tabLayout;  // 单程 往返 选择条
    private ImageView changeButton; // 两个城市 交换 按钮
    private ImageView backButton; // 返回
    private ImageView historyClearView; // 清空历史 按钮

    private TextBorderView searchButton; // 搜索机票按钮

    // 这两个控件 收起，打开 切换显示
    private View singleTravelLayout; // 单程 时间选择
    private RelativeLayout doubleTravelLayout; // 往返 时间选择

    // 单程
    private TextView fromText; // 出发城市
    private TextView toText; // 目的地城市
    private TextView dateText; // 出发时间

    // 往返（多 一个 返回时间）
    private TextView timeStartText; // 往返 出发时间
    private TextView timeEndText; // 往返 返回时间

    // 订单跳转
    private ImageView orderButton;

    // 历史记录 区域
    private RelativeLayout historyLayout;
    private MyRecycleView historyRecycle;
    private FlightHomeHistoryAdapter historyAdapter;

    /// 舱位 区域
    private RelativeLayout cabinLayout;
    private CabinSelectDialog cabinDialog;
    private TextView cabinTypeText;

    /**
     * Set only by the tab listener and sent to the search screen as the isSingle extra.
     */
    private boolean isSingle = true; // 是否是单程

    /// 日历 选择的日期
    private CalendarDate departDate;
    /**
     * Never written to preferences, so each new activity rebuilds it from departDate in
     * onResetClicked, and calendar results may reset it relative to departDate.
     */
    private CalendarDate returnDate;

    /// 选择 舱位类型 值
    private ArrayList<String> cabinNames = new ArrayList<>();
    /**
     * Index into cabinNames, so 0 shows the first name added in onResetClicked; the cabin dialog
     * changes it and the search sends it as the cabinIndex extra.
     */
    private int cabinIndex = 0;

    /// 用户选择的 出发城市
    private City fromCity;

    /// 用户选择的 目的地城市
    private City toCity;

    /// 保存用户 查询过的城市的 列表 字符串形式
    private ArrayList<String> historyList = new ArrayList<>();

    /**
     * 定位 帮助类
     */
    private LocationHelper permissionHelper;
    /**
     * Tags the reverse-geocoding GET in requestCityByLocation; it is built from the runtime
     * class's simple name, so here it reads FlightHomeActivity_get_location_city.
     */
    public final String locationRequestTag = getClass().getSimpleName() +
            "_get_location_city";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageLoader.init(this);

        // The layout must be set before onSureClicked looks up views, and onSureClicked must run
        // before onResetClicked, which writes into those views.
        setContentView(R.layout.activity_intl_flight_home);

        /**
         * 初始化 视图
         */
        onSureClicked();

        /**
         * 加载 数据
         */
        onResetClicked();
    }

    /**
     * 初始化 视图内容
     */
    private void onSureClicked() {
        // The view fields stay null until these lookups run, so later code relies on this having
        // been called first.
        changeButton = (ImageView) findViewById(R.id.plane_book_iv_change);
        backButton = (ImageView) findViewById(R.id.plane_book_iv_back);
        doubleTravelLayout = (RelativeLayout) findViewById(R.id.plane_book_travel_double);
        timeStartText = (TextView) findViewById(R.id.plane_book_time_start);
        timeEndText = (TextView) findViewById(R.id.plane_book_time_end);
        orderButton = (ImageView) findViewById(R.id.plane_book_iv_order);
        singleTravelLayout = findViewById(R.id.plane_book_travel_single);
        fromText = (TextView) findViewById(R.id.plane_book_tv_from);
        toText = (TextView) findViewById(R.id.plane_book_tv_togo);
        dateText = (TextView) findViewById(R.id.plane_book_tv_date);
        searchButton = (TextBorderView) findViewById(R.id.plane_book_tbv_search);

        cabinLayout = (RelativeLayout) findViewById(R.id.cabin_layout);
        cabinTypeText = (TextView) findViewById(R.id.cabin_type_text);
        historyLayout = (RelativeLayout) findViewById(R.id.history_layout);
        historyRecycle = (MyRecycleView) findViewById(R.id.history_recycle);
        historyClearView = (ImageView) findViewById(R.id.history_clear);


        // A single listener, this activity's onClick, serves all of these views and dispatches on
        // view id.
        historyClearView.setOnClickListener(this);
        cabinLayout.setOnClickListener(this);
        orderButton.setOnClickListener(this);
        changeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        timeStartText.setOnClickListener(this);
        timeEndText.setOnClickListener(this);
        fromText.setOnClickListener(this);
        toText.setOnClickListener(this);
        singleTravelLayout.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        tabLayout = (TabLayout) findViewById(R.id.tab_titel);
        // The tag values 0 and 1 are not read back; the listener switches on tab position, so
        // position 0 is one-way and 1 is round-trip.
        tabLayout.addTab(tabLayout.newTab().setText("单程").setTag(0));
        tabLayout.addTab(tabLayout.newTab().setText("往返").setTag(1));
        // 这句话是特地为了消除 选择下那条选中线
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.transparent));

        // Attached after both tabs are added, so the automatic selection of the first tab inside
        // addTab does not reach this listener while departDate and returnDate are still null;
        // later tab changes find both set by onResetClicked.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                switch (tab.getPosition()) {

                    case 0:
                        isSingle = true;
                        singleTravelLayout.setVisibility(View.VISIBLE);
                        doubleTravelLayout.setVisibility(View.GONE);
                        // Rebuilds the one-way label from departDate, which the round-trip picker
                        // may have changed while the other layout was showing.
                        dateText.setText(departDate.month_day + " " + DateUtils.getDayLabel(departDate));
                        break;

                    case 1:
                        isSingle = false;
                        singleTravelLayout.setVisibility(View.GONE);
                        doubleTravelLayout.setVisibility(View.VISIBLE);
                        // Round-trip labels show month and day only, without the day label used on
                        // the one-way line.
                        timeStartText.setText(departDate.month_day);
                        timeEndText.setText(returnDate.month_day);
                        break;
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d("onTabUnselected", "onTabUnselected" + tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.d("onTabReselected", "onTabReselected" + tab.getPosition());
            }
        });
    }

    /**
     * 更新 视图内容
     */
    private void onResetClicked() {
        /// 1 获取 保存在文件中的 历史内容
        String historyJsonStr = PreferenceUtil.getFlightHistory(this);
        // Only a non-empty stored string is parsed, and a parse that yields null or an empty array
        // leaves historyList unchanged.
        if (StringUtils.isNotEmpty(historyJsonStr)) {
            String[] historyStr = JsonUtils.fromJson(historyJsonStr, String[].class);
            if (historyStr != null && historyStr.length > 0) {
                Collections.addAll(historyList, historyStr);
            }
        }
        // Hides the history section when nothing was restored and shows it otherwise.
        releaseVelocityTracker();

        /// 2 设置历史列表的 适配器
        historyRecycle.setLayoutManager(new GridLayoutManager(this, 3));
        // The grid has three columns per row, and the adapter receives historyList itself;
        // saveHistory and onResume later change that list and then call notifyDataSetChanged.
        historyAdapter = new FlightHomeHistoryAdapter(this, historyList);
        historyRecycle.setAdapter(historyAdapter);

        /// 3 保存在文件中的 出发时间
        departDate = JsonUtils.fromJson(PreferenceUtil.getFlightDate(this), CalendarDate.class);
        // A saved date that fails to parse, or for which compare against today's CalendarDate
        // returns 2, is replaced by today.
        if (departDate == null || CalendarDate.compare(departDate, new CalendarDate()) == 2) {
            departDate = new CalendarDate();
        }

        /// 4 设置时间
        if (returnDate == null || CalendarDate.compare(departDate, returnDate) == 1) {
            // returnDate is built four days after departure when it is unset or compare with
            // departDate returns 1, e.g. departure day 10 gives return day 14, the day being
            // raised by four in the constructor call.
            returnDate = new CalendarDate(departDate.getYear(), departDate.getMonth(), departDate.getDay() + 4);
        }
        // Both the one-way and the round-trip labels are filled now, so either tab shows current
        // values before any pick.
        dateText.setText(departDate.month_day + " " + DateUtils.getDayLabel(departDate));

        this.timeStartText.setText(departDate.month_day);
        timeEndText.setText(returnDate.month_day);

        /// 5 保存在文件中的 出发城市 目的地城市
        fromCity = JsonUtils.fromJson(PreferenceUtil.getString(
                this, "International_City", "City_departure"), City.class);
        // Both cities come from the International_City preference group, which the city-picker
        // results and the location callbacks write; a field whose parse yields null stays null.
        toCity = JsonUtils.fromJson(PreferenceUtil.getString(
                this, "International_City", "City_Arrive"), City.class);

        // Shows the restored cities, or starts a location lookup when no departure city was
        // restored.
        this.updateCityViews();


        /// 6 默认 舱位类型
        cabinNames.add("经济舱");
        // The order of these three names fixes which name each cabinIndex shows, here and in the
        // cabin dialog that receives this list.
        cabinNames.add("头等舱");
        cabinNames.add("商务舱");
        // cabinIndex is still 0 here, so the label starts on the first name.
        cabinTypeText.setText(cabinNames.get(cabinIndex));

    }

    /**
     * 是否隐藏 历史列表
     */
    private void releaseVelocityTracker() {
        // Called after history is loaded or cleared, so the section is hidden whenever the list is
        // empty.
        if (historyList.size() == 0) {
            historyLayout.setVisibility(View.GONE);
        } else {
            historyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 苏州 暂无机场，提示选择 上海 或 无锡
     *
     * @param city 目前选择的 城市对象
     */
    private void showUnsupportedCityDialog(final City city) {
        // Only a short name equal to 苏州 opens the dialog; the check runs when a departure comes
        // from preferences, the picker, location or a restored route.
        if ("苏州".equals(city.short_name)) { // 苏州
            DialogUtils.showConfirmDialog(FlightHomeActivity.this,
                    "该地区暂无机场，请选择临近机场",
                    "上海", "无锡",
                    new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            // Changes the passed City in place; callers pass fromCity, so the
                            // departure used by later swaps and searches becomes 上海.
                            city.short_name = "上海";
                            fromText.setText(city.short_name);
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            // Same as the first button, with 无锡 as the name.
                            city.short_name = "无锡";
                            fromText.setText(city.short_name);
                            dialog.dismiss();
                        }
                    }
            );
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Retries location on return to the activity when there is still no departure city;
        // permissionHelper is set only by updateCityViews, and running updates are stopped before
        // asking again under code 500.
        if (permissionHelper != null && fromCity == null) {
            permissionHelper.stopUpdates();
            permissionHelper.locateForRequest(500);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to VdsAgent before dispatching on the view id.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.plane_book_iv_change: // 切换城市
                // The swap needs both cities; each missing one gets its own toast and nothing
                // changes.
                if (fromCity == null) {
                    ToastUtils.show(this, "请选择出发城市");
                    return;
                }

                if (toCity == null) {
                    ToastUtils.show(this, "请选择到达城市");
                    return;
                }

                City cityTemp = fromCity;
                fromCity = toCity;
                toCity = cityTemp;

                // Only the part before the first slash is displayed, e.g. a short name A/B shows
                // A, while the City keeps the full name.
                if (fromCity.short_name.contains("/")) {
                    fromText.setText(fromCity.short_name.split("/")[0]);
                } else {
                    fromText.setText(fromCity.short_name);
                }

                if (toCity != null) {
                    String togo;
                    if (toCity.short_name.contains("/")) {
                        togo = toCity.short_name.split("/")[0];
                    } else {
                        togo = toCity.short_name;
                    }
                    // Arrival names are left-padded by length: eight spaces under three
                    // characters, six at exactly three, none above, so a two-character name such
                    // as 东京 gets eight leading spaces.
                    if (togo.length() < 3) {
                        toText.setText("        " + togo);

                    } else if (togo.length() == 3) {
                        toText.setText("      " + togo);
                    } else {
                        toText.setText(togo);
                    }
                }
                break;
            case R.id.plane_book_iv_back: // 返回
                finish();
                break;
            case R.id.plane_book_iv_order: // 跳转到 订单
                Intent intent = new Intent(FlightHomeActivity.this, IntlFlightOrderListActivity.class);
                intent.putExtra("orderType", 1);
                intent.putExtra("flag", 2);
                startActivity(intent);
                break;
            // Opens the single-date picker with departDate preselected; the result comes back
            // under request code 100.
            case R.id.plane_book_travel_single:

                // 跳转到 日历 界面
                CalendarPicker.start(this, 540, 0, departDate, 100); // 跳转到 日历，属于单选的
                break;
            case R.id.plane_book_tv_from: // 选择 出发城市
                Intent intentFrom = new Intent(this, CityListActivity.class);
                // Each city picker receives the opposite city under the key City, and the choice
                // returns under code 200 for departure or 300 for arrival.
                intentFrom.putExtra("City", toCity);
                intentFrom.putExtra("type", 1); //  城市选择 类型
                startActivityForResult(intentFrom, 200);
                break;
            case R.id.plane_book_tv_togo: // 选择 目的地城市
                Intent intentTo = new Intent(this, CityListActivity.class);
                intentTo.putExtra("City", fromCity);
                intentTo.putExtra("type", 1); //  城市选择 类型
                startActivityForResult(intentTo, 300);
                break;
            case R.id.history_clear: // 清空历史城市

                // A null route makes saveHistory clear and save the list; the adapter and the
                // section visibility are then refreshed.
                saveHistory(null);
                historyAdapter.notifyDataSetChanged();
                releaseVelocityTracker();
                break;

            case R.id.plane_book_tbv_search: // 搜索按钮

                // Checks run in order: both cities chosen, different short names, and not both
                // with country 中国; the first failure shows its message and stops the search.
                if (fromCity == null) {
                    ToastUtils.show(this, "请选择出发城市");
                    return;
                }

                if (toCity == null) {
                    ToastUtils.show(this, "请选择到达城市");
                    return;
                }

                if (fromCity.short_name.equals(toCity.short_name)) {
                    DialogUtils.showDialog(this, "出发地和目的地不能为同一个城市");
                    return;
                }

                if ("中国".equals(fromCity.country) && "中国".equals(toCity.country)) {
                    DialogUtils.showDialog(this, "国际机票入口暂时不支持购买国内机票!");
                    return;
                }

                // 历史城市的 保存
                saveHistory(fromCity.short_name + "-" + toCity.short_name);

                // Builds a readable summary for AnalyticsUtil; the return date is included
                // whenever returnDate is set, even for a one-way search.
                StringBuffer sb = new StringBuffer();
                sb.append("出发站 = " + fromCity.short_name);
                sb.append(", 到达站 = " + toCity.short_name);
                sb.append(", 出发日期 = " + departDate.yyyy_MM_dd);
                if (returnDate != null) {
                    sb.append(", 返程日期 = " + returnDate.yyyy_MM_dd);
                }
                AnalyticsUtil.onEvent(activityContext, sb.toString(), "FlightHomeActivity_book");

                // 参数：往返 时间 出发 / 返回  出发/到达 城市 舱位类型
                Intent intentSearch = new Intent(this, FlightServiceActivity.class);
                // Both dates are sent regardless of mode, with isSingle alongside them.
                intentSearch.putExtra("isSingle", isSingle); // 是否是 单程
                intentSearch.putExtra("endCalendarDate", returnDate);
                intentSearch.putExtra("CalendarDate", departDate);
                intentSearch.putExtra("from", fromCity);
                intentSearch.putExtra("togo", toCity);
                intentSearch.putExtra("cabinIndex", cabinIndex);
                startActivity(intentSearch);
                break;

            case R.id.cabin_layout: // 舱位的选择 按钮

                showCabinDialog();
                break;
            case R.id.plane_book_time_start:
            // Either round-trip date opens the same range picker with both dates preselected;
            // results come back under request code 150.
            case R.id.plane_book_time_end:
                showCalendarPicker();
                break;
        }
    }

    /**
     * 保存 历史 出发和到达 城市，参数为空时 清空
     */
    private void saveHistory(String s) {

        // A null or empty route clears the whole history, which is how the clear button uses this
        // method.
        if (StringUtils.isEmpty(s)) {
            historyList.clear();
        } else {
            // Looks for an entry whose halves around '-' equal fromCity's and toCity's short
            // names; if several match, index ends on the last one.
            int index = -1;
            for (int i = 0; i < historyList.size(); i++) {
                if (fromCity.short_name.equals(historyList.get(i).split("-")[0]) &&
                        toCity.short_name.equals(historyList.get(i).split("-")[1])) {
                    index = i;
                }
            }
            // A repeated route is removed and re-added at the front, while a new route drops the
            // last entry once three are stored: [X-Y, P-Q, M-N] plus A-B gives [A-B, X-Y, P-Q],
            // and searching P-Q again gives [P-Q, A-B, X-Y].
            if (index != -1) {
                historyList.remove(index);
            } else if (historyList.size() >= 3) {
                historyList.remove(historyList.size() - 1);
            }
            historyList.add(0, s);
        }
        // Every call, including a clear, writes the whole list back as a JSON array, which
        // onResetClicked and onResume read.
        PreferenceUtil.saveFlightHistory(this, JsonUtils.toJson(historyList));
    }

    /**
     * 舱位类型对话框
     */
    private void showCabinDialog() {
        // The dialog is created once and reused, so the listener captured here serves every later
        // show; it stores the chosen index and relabels from cabinNames.
        if (cabinDialog == null) {
            cabinDialog = new CabinSelectDialog(this, new CabinSelectDialog.OnCabinSelectedListener() {
                @Override
                public void onCabinSelected(Dialog dialog, int index, String name) {
                    cabinIndex = index;
                    cabinTypeText.setText(cabinNames.get(index));
                }
            }, cabinNames);
        }
        // The VdsAgent.isRightClass checks are tried in turn, and the first match reports the show
        // to VdsAgent; tracked stops the later checks.
        cabinDialog.show();
        // 统计 SDK 的 显示回调
        boolean tracked = false;
        if (VdsAgent.isRightClass("com/rongyu/enterprisehouse100/flight/international/dialog/CabinSelectDialog", "show",
                "()V", "android/app/Dialog")) {
            VdsAgent.showDialog(cabinDialog);
            tracked = true;
        }
        if (!tracked
                && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/flight/international/dialog/CabinSelectDialog",
                "show", "()V", "android/widget/Toast")) {
            VdsAgent.showToast((Toast) (Object) cabinDialog);
            tracked = true;
        }
        if (!tracked
                && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/flight/international/dialog/CabinSelectDialog",
                "show", "()V", "android/app/TimePickerDialog")) {
            VdsAgent.showDialog((TimePickerDialog) (Object) cabinDialog);
            tracked = true;
        }
        if (!tracked
                && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/flight/international/dialog/CabinSelectDialog",
                "show", "()V", "android/widget/PopupMenu")) {
            VdsAgent.showPopupMenu((PopupMenu) (Object) cabinDialog);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every branch requires RESULT_OK, so a cancelled picker leaves the fields and labels
        // unchanged.
        if (requestCode == 100 && resultCode == RESULT_OK) {

            //选择单程 回调
            ArrayList<CalendarDate> values = (ArrayList<CalendarDate>) data.getExtras().get("CalendarDate");
            departDate = values.get(0);


            // When compare of the new departure against returnDate does not return 2, returnDate's
            // fields are rewritten in place to four days after departure, e.g. day 20 gives day
            // 24.
            if (departDate != null && returnDate != null && CalendarDate.compare(departDate, returnDate) != 2) {
                returnDate.setYear(departDate.getYear());
                returnDate.setMonth(departDate.getMonth());
                returnDate.setDay(departDate.getDay() + 4);
            }

            dateText.setText(departDate.month_day + " " + DateUtils.getDayLabel(departDate));
            // Only departDate is saved; on the next launch onResetClicked rebuilds the return date
            // from it.
            PreferenceUtil.saveFlightDate(this, JsonUtils.toJson(departDate));

        } else if (requestCode == 200 && resultCode == RESULT_OK) {

            // 选择出发城市回调
            fromCity = (City) data.getExtras().get("City");
            // A non-empty city_name replaces short_name, so the label, the search and the history
            // all use city_name from here on.
            if (StringUtils.isNotEmpty(fromCity.city_name)) {
                fromCity.short_name = fromCity.city_name;
            }
            PreferenceUtil.putString(this, "International_City", "City_departure",
                    JsonUtils.toJson(fromCity));

            // Runs after the new departure has already been written to preferences.
            showUnsupportedCityDialog(fromCity);

            if (fromCity.short_name.contains("/")) {
                fromText.setText(fromCity.short_name.split("/")[0]);
            } else {
                fromText.setText(fromCity.short_name);
            }

        } else if (requestCode == 300 && resultCode == RESULT_OK) {

            // The arrival branch mirrors the departure branch without the 苏州 check and is saved
            // under City_Arrive.
            toCity = (City) data.getExtras().get("City");
            if (StringUtils.isNotEmpty(toCity.city_name)) {
                toCity.short_name = toCity.city_name;
            }

            PreferenceUtil.putString(this, "International_City", "City_Arrive",
                    JsonUtils.toJson(toCity));

            if (toCity != null) {
                String togo;
                if (toCity.short_name.contains("/")) {
                    togo = toCity.short_name.split("/")[0];
                } else {
                    togo = toCity.short_name;
                }

                if (togo.length() < 3) {
                    toText.setText("        " + togo);
                } else if (togo.length() == 3) {
                    toText.setText("      " + togo);
                } else {
                    toText.setText(togo);
                }
            }

            // 定位 权限 回调
        } else if (requestCode == 500 && resultCode == RESULT_OK) {
            // Code 500 is the request code given to locateWithCache and locateForRequest, so an OK
            // result here restarts the cached location lookup.
            permissionHelper.locateWithCache(500, true);
        } else if (requestCode == 150 && resultCode == RESULT_OK) {

            // 往返 时间的 回调

            ArrayList<CalendarDate> values = (ArrayList<CalendarDate>) data.getExtras().get("CalendarDate");
            // The range picker returns the selection in order: the first element is departure, the
            // last is return.
            departDate = values.get(0); // 出发时间
            returnDate = values.get(values.size() - 1); // 往返 时间

            // If compare does not return 2, the return date becomes a new date one day after
            // departure, e.g. day 10 gives day 11; a one-element result, where first and last are
            // the same object, goes through the same test.
            if (CalendarDate.compare(departDate, returnDate) != 2) {
                returnDate = new CalendarDate(departDate.getYear(), departDate.getMonth(), departDate.getDay());
                returnDate.setDay(departDate.getDay() + 1);
            }
            timeStartText.setText(departDate.month_day);
            timeEndText.setText(returnDate.month_day);
            // As in the one-way branch, only the departure is saved.
            PreferenceUtil.saveFlightDate(this, JsonUtils.toJson(departDate));
        }
    }

    /**
     * 地址定位 回调 灌入 出发城市 位置
     */
    @Override
    public void onLocationResult(Location location, int errorCode) {
        // errorCode 0 is the only success path; any other code shows a toast and stops updates.
        if (errorCode == 0) {

            String locationCity = location.City;
            if (StringUtils.isNotEmpty(locationCity)) {
                // Every 市 and 县 character is removed, e.g. 杭州市 becomes 杭州.
                if (locationCity.contains("市")) {
                    locationCity = locationCity.replace("市", "");
                }
                if (locationCity.contains("县")) {
                    locationCity = locationCity.replace("县", "");
                }

                // The new City carries the stripped name, the code from CityCodeHelper and
                // location.Nation as country, which the 中国 check in the search later reads.
                fromCity = new City(locationCity, CityCodeHelper.getCityCode(locationCity), location.Nation);

                // This writes the "International_City" group, from which onResetClicked restores
                // the departure.
                PreferenceUtil.putString(this, "International_City", "City_departure",
                        JsonUtils.toJson(fromCity));
                showUnsupportedCityDialog(fromCity);

                if (fromCity.short_name.contains("/")) {
                    fromText.setText(fromCity.short_name.split("/")[0]);
                } else {
                    fromText.setText(fromCity.short_name);
                }
            } else {
                // When the location has no city name, its coordinates are reverse-geocoded
                // instead.
                requestCityByLocation(location);
            }

        } else {
            ToastUtils.show(this, "定位失败，请手动选择出发城市");
            if (permissionHelper != null) {
                permissionHelper.stopUpdates();
            }
        }
    }

    private void requestCityByLocation(Location location) {
        GetRequest get = RequestFactory.get(ApiUrls.geocoderUrl("" + location.Longitude, "" + location.Latitude));
        // The request is tagged with locationRequestTag and runs through DialogCallback; onSuccess
        // applies the same 市/县 stripping, saving and 苏州 check as onLocationResult.
        get.tag(locationRequestTag).execute(new DialogCallback<ResultResponse<CityLocationResult>>(this) {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<CityLocationResult>> responseInfo) {
                CityLocationResult cityLocationResult = responseInfo.body().data;
                // Each step of the result chain is null-checked, and a missing or empty city gives
                // the manual-selection toast.
                if (cityLocationResult != null && cityLocationResult.result != null && cityLocationResult.result.addressComponent != null
                        && StringUtils.isNotEmpty(cityLocationResult.result.addressComponent.city)) {
                    String locationCity = cityLocationResult.result.addressComponent.city;
                    if (locationCity.contains("市")) {
                        locationCity = locationCity.replace("市", "");
                    }
                    if (locationCity.contains("县")) {
                        locationCity = locationCity.replace("县", "");
                    }
                    fromCity = new City(locationCity, CityCodeHelper.getCityCode(locationCity), cityLocationResult.result.addressComponent.country);

                    PreferenceUtil.putString(FlightHomeActivity.this, "International_City", "City_departure",
                            JsonUtils.toJson(fromCity));
                    showUnsupportedCityDialog(fromCity);
                    fromText.setText(fromCity.short_name);
                } else {
                    ToastUtils.show(FlightHomeActivity.this, "定位失败，请手动选择出发城市");
                }
            }

            // On error, fromCity and the label stay as they were.
            @Override
            public void onError(HttpResponse<ResultResponse<CityLocationResult>> errResponse) {
            }
        });
    }

    // 跳转到 日历界面
    private void showCalendarPicker() {

        // Passes the current departure and return, in that order, as the preselected range, with
        // mode 1 and the default CalendarConfig.
        ArrayList<CalendarDate> lastTravelSelected = new ArrayList<>();
        lastTravelSelected.add(departDate);
        lastTravelSelected.add(returnDate);

        CalendarPicker.start(this, 540, 1,
                lastTravelSelected, CalendarConfig.defaultConfig(), 150); // 打开 日历  选择 多个的
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any location updates started by updateCityViews once the activity is destroyed.
        if (permissionHelper != null) {
            permissionHelper.stopUpdates();
        }
    }

    /**
     * Takes a from-to string as stored in history, e.g. A-B; each non-empty half replaces that
     * city with a new City holding only short_name, and then the labels are redrawn.
     */
    public void restoreRouteFromString(String route) {
        if (StringUtils.isNotEmpty(route)) {
            String[] cities = route.split("-");
            if (StringUtils.isNotEmpty(cities[0])) {
                fromCity = new City();
                fromCity.short_name = cities[0];
            }
            if (StringUtils.isNotEmpty(cities[1])) {
                toCity = new City();
                toCity.short_name = cities[1];
            }
        }
        this.updateCityViews();
    }

    /**
     * A null fromCity starts a new LocationHelper, with this activity as its callback, at request
     * level 4 and a cached lookup under code 500; otherwise the departure label is shown after the
     * 苏州 check.
     */
    public void updateCityViews() {
        if (fromCity != null) {
            showUnsupportedCityDialog(fromCity);

            if (fromCity.short_name.contains("/")) {
                fromText.setText(fromCity.short_name.split("/")[0]);
            } else {
                fromText.setText(fromCity.short_name);
            }

        } else {
            // 定位
            permissionHelper = new LocationHelper(this, this);
            permissionHelper.setRequestLevel(4);
            permissionHelper.locateWithCache(500, true);
        }
        // A null toCity leaves the arrival label as it was; otherwise the same slash split and
        // length padding as in onClick apply.
        if (toCity != null) {

            String togo;
            if (toCity.short_name.contains("/")) {
                togo = toCity.short_name.split("/")[0];
            } else {
                togo = toCity.short_name;
            }
            if (togo.length() < 3) {
                toText.setText("        " + togo);

            } else if (togo.length() == 3) {
                toText.setText("      " + togo);
            } else {
                toText.setText(togo);
            }
        }
    }

    @Override
    protected void onResume() {
        // Reloads history on every resume, including the first one after onCreate and returns from
        // the search screen, so routes saved by a search appear.
        super.onResume();

        /// 1 获取 保存在文件中的 历史内容
        String historyJsonStr = PreferenceUtil.getFlightHistory(this);
        if (StringUtils.isNotEmpty(historyJsonStr)) {
            String[] historyStr = JsonUtils.fromJson(historyJsonStr, String[].class);
            if (historyStr != null && historyStr.length > 0) {
                // Clearing first stops entries loaded by onResetClicked or an earlier resume from
                // appearing twice.
                historyList.clear();
            }
            Collections.addAll(historyList, historyStr);
        }
        releaseVelocityTracker();
        // historyAdapter is set in onResetClicked during onCreate, before the first onResume; this
        // check only guards against it being absent.
        if (historyAdapter != null) {
            historyAdapter.notifyDataSetChanged();
        }


    }

}
