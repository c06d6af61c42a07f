/*
 * Lists domestic flights for one route and date, for one-way or round trips, and passes the chosen
 * flights on for booking. onCreate reads the search from the launching intent, binds the views (an
 * approval order can override cities and dates), then requests flights. A successful response
 * fills departList and returnList, which go to FlightFilterDialog; only its onFilterResult
 * callback fills serviceList, the list the adapter shows. On a round trip the first pick is stored
 * in selectedGo, and the date controls, header and list then switch to the return leg. The final
 * pick opens PlaneNewDetailActivity, and a 15-minute timer asks the user to search again.
 */
package com.elrevex.enterprisehouse100.flight.inland.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.flight.city.bean.City;
import com.elrevex.enterprisehouse100.flight.inland.adapter.PlaneServiceAdapter;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneServiceBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneServiceResultBean;
import com.elrevex.enterprisehouse100.flight.inland.dialog.FlightFilterDialog;
import com.elrevex.enterprisehouse100.flight.inland.planescreen.PlaneFilterListener;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarPicker;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.ImageLoader;
import com.elrevex.enterprisehouse100.util.NetworkUtil;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the swipe-refresh listener, the click listener for the header, date and tab views, and
 * the listener the filter dialog reports back to.
 */
public class PlaneServiceActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, PlaneFilterListener
{
    /**
     * Created on the first search that returns a result object, then reused; each later call to
     * start() begins a new full countdown.
     */
    private CountDownTimer countDownTimer;       //15分倒计时
    private boolean isChild;                     //是否是儿童票
    /**
     * Null while the outbound leg (or the only leg) is being chosen; set only on round trips, and
     * from then on the date controls, calendar and date text use returnDate instead of departDate.
     */
    private PlaneServiceBean selectedGo;//已选的去程
    private boolean isSingle;                                 //是否是单程
    private TextView fromText;                   //出发地
    private TextView toText;                     //目的地
    private City fromCity;                       //选中的出发地
    private City toCity;                         //选中的目的地
    private View beforeLayout;                   //前一天
    private RelativeLayout nextLayout;                  //后一天
    private TextView dateText;                   //当前出行日期
    private SwipeRefreshLayout refreshLayout;    //刷新layout
    private ImageView emptyView;                 //空View
    private ImageView errorBackground;           //错误显示
    private RelativeLayout goLayout;                    //往程机票信息layout
    private TextView airText;                    //往程机票信息
    private TextView timeText;                   //往程起降时间
    private ListView serviceListView;            //航班列表
    private PlaneServiceAdapter serviceAdapter;  //航班列表适配器
    private ImageView selectCalendar;
    private CalendarDate departDate;                  //往程日期
    private CalendarDate returnDate;                 //返程日期
    /**
     * -1 means no approval order; only when it differs from -1 and approvalDetail.service_order
     * exists are the date controls locked.
     */
    private int approveId;//审批单id
    private String approveItemId;
    private PlaneInfoBean approvalDetail;

    //筛选对话框
    private FlightFilterDialog screenDialog;
    //三个筛选条件tab的灰色图标
    private int[] grayIcons = new int[]{R.mipmap.train_service_icon_pay_gray, R.mipmap.train_service_icon_time_gray,
            R.mipmap.train_service_icon_screen_gray};
    //三个筛选条件tab选中后的蓝色图标
    private int[] blueIcons = new int[]{R.mipmap.train_service_icon_pay_blue, R.mipmap.train_service_icon_time_blue,
            R.mipmap.train_service_icon_screen_blue};
    //筛选条件tab文字
    private TextView[] tabTexts = new TextView[3];
    //筛选条件tab图标
    private ImageView[] tabIcons = new ImageView[3];
    //筛选条件tab
    private View[] tabViews = new View[3];

    //往程航班
    private List<PlaneServiceBean> departList = new ArrayList<>();
    //返程航班
    private List<PlaneServiceBean> returnList = new ArrayList<>();
    //列表中显示的航班（筛选结果）
    private List<PlaneServiceBean> serviceList = new ArrayList<>();
    //航班结果
    private PlaneServiceResultBean serviceResult;
    //是否已经加载完数据

    private boolean dataLoaded = false;
    //当前日期

    private CalendarDate today;
    /**
     * Kept one day before the active leg's date: setAdjacentDates writes it in place, and the
     * arrow clicks shift it together with that date.
     */
    private CalendarDate dayBefore;              //前一天的日期
    /**
     * Kept one day after the active leg's date, updated in place the same way as dayBefore.
     */
    private CalendarDate dayAfter;              //后一天的日期

    //当前加载的tab
    private int currentTab = 0;
    //各tab当前的筛选状态，用于判断条件反转
    private boolean[] tabReversed = new boolean[]{false, false};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ImageLoader.init(this);
        setContentView(R.layout.activity_inland_flight_service);

        // Order matters: the intent values must be read before view binding uses fromCity, toCity
        // and the dates, and views must be bound before loadServiceList touches emptyView and
        // refreshLayout.
        onResetClicked();
        releaseVelocityTracker();
        loadServiceList();

    }
    /**
     * 初始化页面
     */
    private void onResetClicked()
    {
        // Precondition: the launching intent carries extras, including "from" and "togo" cities,
        // because later code reads their short_name directly.
        departDate = (CalendarDate) getIntent().getExtras().get("CalendarDate");
        isChild = getIntent().getBooleanExtra("isChild", false);
        fromCity = (City) getIntent().getExtras().get("from");
        toCity = (City) getIntent().getExtras().get("togo");
        isSingle = getIntent().getBooleanExtra("isSingle", true);
        returnDate = (CalendarDate) getIntent().getExtras().get("endCalendarDate");
        approvalDetail = (PlaneInfoBean) getIntent().getExtras().get("approvalDetail");
        // The default -1 is the marker for "not booking against an approval".
        approveId = getIntent().getIntExtra("approve_id", -1);
        approveItemId = getIntent().getStringExtra("approve_item_id");

        // dayBefore and dayAfter must exist before setAdjacentDates, which copies into these
        // objects instead of creating new ones.
        today = new CalendarDate();
        dayBefore = new CalendarDate();
        dayAfter = new CalendarDate();
        if (departDate == null) departDate = new CalendarDate();
        setAdjacentDates(departDate);
        // The default return date is the departure's year and month with the day field plus one;
        // any month rollover is left to the CalendarDate constructor.
        if (returnDate == null) returnDate = new CalendarDate(departDate.getYear(), departDate.getMonth(), departDate.getDay() + 1);
    }
    /**
     * Binds all views and listeners, applies approval-order overrides or sets the previous-day
     * arrow state, attaches the adapter and fills the header; it relies on onResetClicked having
     * run first.
     */
    private void releaseVelocityTracker()
    {
        ImageView backBtn = (ImageView) findViewById(R.id.plane_service_iv_back);
        fromText = (TextView) findViewById(R.id.plane_service_tv_from);
        toText = (TextView) findViewById(R.id.plane_service_tv_togo);
        beforeLayout = findViewById(R.id.plane_service_ll_before);
        nextLayout = (RelativeLayout) findViewById(R.id.plane_service_ll_next);
        dateText = (TextView) findViewById(R.id.plane_service_tv_date);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.plane_service_srl_refresh);
        refreshLayout.setColorSchemeResources(R.color.text_main_blue, R.color.text_main_blue, R.color.text_main_blue);
        serviceListView = (ListView) findViewById(R.id.plane_service_lv_service);
        emptyView = (ImageView) findViewById(R.id.plane_service_tv_empty);
        errorBackground = (ImageView) findViewById(R.id.error_background);
        goLayout = (RelativeLayout) findViewById(R.id.go_layout);
        airText = (TextView) findViewById(R.id.air_text);
        timeText = (TextView) findViewById(R.id.time_text);
        selectCalendar = (ImageView) findViewById(R.id.select_calendar);
        backBtn.setOnClickListener(this);
        beforeLayout.setOnClickListener(this);
        nextLayout.setOnClickListener(this);
        dateText.setOnClickListener(this);
        selectCalendar.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);

        // The three tab views, icons and texts are found by resource name with suffixes 0 to 2, so
        // the layout must define all nine ids or setOnClickListener is called on null.
        for (int i = 0; i < 3; i++)
        {
            tabViews[i] = findViewById(getResources().getIdentifier("plane_service_rl_tab_" + i, "id", getPackageName()));
            tabIcons[i] = (ImageView) findViewById(getResources().getIdentifier("plane_service_iv_tab_" + i, "id", getPackageName()));
            tabTexts[i] = (TextView) findViewById(getResources().getIdentifier("plane_service_tv_tab_" + i, "id", getPackageName()));
            tabViews[i].setOnClickListener(this);
        }
        // Approval mode: the previous-day arrow, next-day arrow, date text and calendar icon are
        // disabled so the search stays on the approved route and dates.
        if (approvalDetail != null && approvalDetail.service_order != null && approveId != -1)
        {
            beforeLayout.setEnabled(false);
            nextLayout.setEnabled(false);
            dateText.setEnabled(false);
            selectCalendar.setEnabled(false);
            // An approved departure city replaces both names, creating a City if none came in, and
            // is stored as JSON under "Plane_City"/"City_departure".
            if (StringUtils.isNotEmpty(approvalDetail.service_order.dept_city))
            {
                if (fromCity == null) fromCity = new City();
                fromCity.short_name = approvalDetail.service_order.dept_city;
                fromCity.city_name = approvalDetail.service_order.dept_city;
                PreferenceUtil.putString(this, "Plane_City", "City_departure", JsonUtils.toJson(fromCity));
            }

            if (StringUtils.isNotEmpty(approvalDetail.service_order.arr_city))
            {
                if (toCity == null) toCity = new City();
                toCity.short_name = approvalDetail.service_order.arr_city;
                toCity.city_name = approvalDetail.service_order.arr_city;
                PreferenceUtil.putString(this, "Plane_City", "City_Arrive", JsonUtils.toJson(toCity));
            }

            if (StringUtils.isNotEmpty(approvalDetail.service_order.dept_date))
            {
                // The date is split on "-" and used only with exactly three parts, read as year,
                // month and day; otherwise the intent's date stays. A non-numeric part makes
                // Integer.valueOf throw.
                String[] dates = approvalDetail.service_order.dept_date.split("-");
                if (dates.length == 3)
                {
                    departDate = new CalendarDate(Integer.valueOf(dates[0]), Integer.valueOf(dates[1]), Integer.valueOf(dates[2]));
                }
                if (departDate == null) departDate = new CalendarDate();
                // The departure date is saved as JSON through PreferenceUtil.saveFlightDate after
                // any override.
                PreferenceUtil.saveFlightDate(this, JsonUtils.toJson(departDate));
            }
            if (StringUtils.isNotEmpty(approvalDetail.service_order.arr_date))
            {
                String[] dates = approvalDetail.service_order.arr_date.split("-");
                if (dates.length == 3)
                {
                    // Parsed the same way as dept_date; with a part count other than three the
                    // earlier return date is kept.
                    returnDate = new CalendarDate(Integer.valueOf(dates[0]), Integer.valueOf(dates[1]), Integer.valueOf(dates[2]));
                }
                if (returnDate == null) returnDate = new CalendarDate(departDate.getYear(), departDate.getMonth(), departDate.getDay() + 1);
            }
            // Neighbouring days are recomputed because departDate may have just been replaced.
            setAdjacentDates(departDate);

        }
        else
        {
            // Outside approval mode this only sets whether the previous-day arrow is enabled.
            onSureClicked();
        }
        // serviceList starts empty and is only cleared and refilled, never reassigned; showList
        // then calls notifyDataSetChanged to redraw the list.
        serviceAdapter = new PlaneServiceAdapter(this, serviceList);
        serviceListView.setAdapter(serviceAdapter);
        serviceListView.setSelected(true);
        // For a round trip the "去: " prefix marks the outbound leg; selectService later switches
        // to "返: " and swaps the two cities.
        if (isSingle)
        {
            fromText.setText(fromCity.short_name);
            toText.setText(toCity.short_name);
        }
        else
        {
            fromText.setText("去: " + fromCity.short_name);
            toText.setText(toCity.short_name);
        }
        //出发地没有机场时提示选择临近机场
        showAirportHint(fromCity);
        // The date line shows the departure date, because selectedGo is still null at this point.
        updateDateText();
    }
    /**
     * Only a city whose short_name is "苏州" triggers the dialog; either choice rewrites short_name
     * on the passed object (fromCity here), leaves city_name unchanged, and reloads so the search
     * URL uses the new name.
     */
    private void showAirportHint(final City city)
    {
        //苏州没有机场，提示选择上海或无锡
        if ("苏州".equals(city.short_name))
        {
            DialogUtils.showConfirmDialog(this, -1, "该地区暂无机场，请选择临近机场", "上海", "无锡", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Changing short_name is enough for the reload, because loadServiceList builds
                    // the URL from fromCity.short_name.
                    city.short_name = "上海";
                    fromText.setText(city.short_name);
                    //重新加载列表
                    loadServiceList();
                    dialog.dismiss();
                }
            }, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    city.short_name = "无锡";
                    fromText.setText(city.short_name);
                    //重新加载列表
                    loadServiceList();
                    dialog.dismiss();
                }
            });
        }
    }
    @Override
    public void onClick(View v)
    {
        // Views are told apart by id; the date text and calendar icon share one branch.
        switch (v.getId())
        {
            case R.id.plane_service_iv_back:
                finish();
                break;
            case R.id.plane_service_ll_before:
                // Previous day, one-way: departDate and both neighbours move back one day
                // together, but only when CalendarDate.compare(today, departDate) returns 2.
                if (isSingle)
                {
                    //如果出发日期大于今天，点击后出发日期减一天
                    if (CalendarDate.compare(today, departDate) == 2)
                    {
                        dayBefore.setDay(dayBefore.getDay() - 1);
                        departDate.setDay(departDate.getDay() - 1);
                        dayAfter.setDay(dayAfter.getDay() - 1);
                    }
                }
                else
                {
                    // Round trip before the outbound pick: same rule as one-way, tested against
                    // today.
                    if (selectedGo == null)
                    {
                        //如果出发日期大于今天，点击后出发日期减一天
                        if (CalendarDate.compare(today, departDate) == 2)
                        {
                            dayBefore.setDay(dayBefore.getDay() - 1);
                            departDate.setDay(departDate.getDay() - 1);
                            dayAfter.setDay(dayAfter.getDay() - 1);
                        }
                    }
                    else
                    {
                        //如果返程日期大于去程日期，点击后返程日期减一天
                        if (CalendarDate.compare(departDate, returnDate) == 2)
                        {
                            dayBefore.setDay(dayBefore.getDay() - 1);
                            returnDate.setDay(returnDate.getDay() - 1);
                            dayAfter.setDay(dayAfter.getDay() - 1);
                        }
                    }
                }

                // These three steps run even when no date moved: the text is redrawn, onRefresh
                // reloads unless a load is still pending, and onSureClicked resets the
                // previous-day arrow.
                updateDateText();
                onRefresh();
                onSureClicked();
                break;
            case R.id.plane_service_ll_next:
                // Next day has no upper bound; one-way moves departDate and both neighbours
                // forward.
                if (isSingle)
                {
                    dayBefore.setDay(dayBefore.getDay() + 1);
                    departDate.setDay(departDate.getDay() + 1);
                    dayAfter.setDay(dayAfter.getDay() + 1);
                }
                else
                {
                    if (selectedGo == null)
                    {
                        dayBefore.setDay(dayBefore.getDay() + 1);
                        departDate.setDay(departDate.getDay() + 1);
                        dayAfter.setDay(dayAfter.getDay() + 1);
                        //如果此时去程日期大于等于返程日期，点击后返回日期+1
                        if (CalendarDate.compare(departDate, returnDate) <= 1)
                        {
                            returnDate.setYear(departDate.getYear());
                            returnDate.setMonth(departDate.getMonth());
                            returnDate.setDay(departDate.getDay());
                            // The day is copied first and then incremented, so the result is
                            // always based on the new departure date.
                            returnDate.setDay(returnDate.getDay() + 1);
                        }
                    }
                    else
                    {
                        // In the return phase only the return date and its neighbours advance;
                        // departDate stays fixed.
                        returnDate.setDay(returnDate.getDay() + 1);
                        dayBefore.setDay(dayBefore.getDay() + 1);
                        dayAfter.setDay(dayAfter.getDay() + 1);
                    }
                }

                // Same refresh sequence as the previous-day branch.
                updateDateText();
                onRefresh();
                onSureClicked();
                break;
            // Tabs 0 and 1 select or reverse the current tab; tab 2 opens the filter dialog.
            case R.id.plane_service_rl_tab_0:
                isLightColor(0);
                break;
            case R.id.plane_service_rl_tab_1:
                //出发时间
                isLightColor(1);
                break;
            case R.id.plane_service_rl_tab_2:
                //机票筛选
                isLightColor(2);

                break;
            case R.id.plane_service_tv_date:
            case R.id.select_calendar:
                // Request code 100 is the one onActivityResult checks; the picker is seeded with
                // the active leg's date.
                if (selectedGo == null)
                {
                    CalendarPicker.start(this, 540, 0, departDate, 100);
                }
                else
                {
                    CalendarPicker.start(this, 540, 0, returnDate, 100);
                }
                break;
        }
    }

    /**
     * 点击更换筛选条件
     */
    private void isLightColor(int index)
    {
        // Tab 2 only shows the dialog; currentTab and tabReversed stay unchanged.
        if (index == 2)
        {
            //刷新筛选弹出窗中的数据
            if (screenDialog == null)
            {
                // The first time, the dialog is built from the list for the active leg.
                if (selectedGo == null)
                {
                    setScreenList(departList);
                }
                else
                {
                    setScreenList(returnList);
                }
            }
            //如果上述情况都没有执行setScreenList方法，那么执行一遍
            if (screenDialog == null)
            {
                setScreenList(serviceList);
            }
            //显示筛选弹出窗
            screenDialog.show();
        }
        else
        {
            // Clicking the active tab toggles its direction; switching clears both the old and new
            // flags. Example: on tab 0, click 0 gives reversed true, click 0 again gives false,
            // click 1 sets both to false and currentTab to 1.
            if (index == currentTab)
            {
                tabReversed[index] = !tabReversed[index];
            }
            else
            {
                tabReversed[currentTab] = false;
                tabReversed[index] = false;
            }
            currentTab = index;
            // The dialog must exist before updateCurIndex; at this point it is built from the
            // shown serviceList.
            if (screenDialog == null)
            {
                setScreenList(serviceList);
            }
            // Passes the tab and its direction to the dialog.
            screenDialog.updateCurIndex(currentTab, tabReversed[currentTab]);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        // Only results from the CalendarPicker started with request code 100 and confirmed with
        // RESULT_OK are handled.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK)
        {
            // The picker returns an ArrayList under "CalendarDate"; only its first element is
            // used, and a null or empty list keeps the current date.
            ArrayList<CalendarDate> list = (ArrayList<CalendarDate>) data.getExtras().get("CalendarDate");
            //出发日期
            if (selectedGo == null)
            {
                if (list != null && list.size() > 0) departDate = list.get(0);
                //如果现在的去程日期大于返程日期，那么返回日期等于去程日期+1
                if (CalendarDate.compare(returnDate, departDate) == 2)
                {
                    returnDate.setYear(departDate.getYear());
                    returnDate.setMonth(departDate.getMonth());
                    returnDate.setDay(departDate.getDay());
                    returnDate.setDay(returnDate.getDay() + 1);
                }
                // In the outbound phase the neighbouring days follow the departure date.
                setAdjacentDates(departDate);
                updateDateText();
                // A pending load blocks onRefresh (toast only); onSureClicked then resets the
                // previous-day arrow for the new date.
                onRefresh();
                onSureClicked();
            }
            //返程日期
            else
            {
                if (list != null && list.size() > 0) returnDate = list.get(0);
                // The same check as the outbound branch, so a picked return date can also be reset
                // to departure plus one.
                if (CalendarDate.compare(returnDate, departDate) == 2)
                {
                    returnDate.setYear(departDate.getYear());
                    returnDate.setMonth(departDate.getMonth());
                    returnDate.setDay(departDate.getDay());
                    returnDate.setDay(returnDate.getDay() + 1);
                }
                // In the return phase, the neighbours follow the return date.
                setAdjacentDates(returnDate);
                updateDateText();
                onRefresh();
                onSureClicked();
            }
        }

    }
    @Override
    public void onRefresh()
    {
        // dataLoaded blocks overlapping searches; both swipes and date changes pass through here,
        // and while a load is pending only a toast appears.
        if (dataLoaded)
        {
            refreshLayout.setRefreshing(true);
            loadServiceList();
        }
        else
        {
            ToastUtils.show(this, "请等待上一次加载完成...");
        }
    }

    /**
     * 加载航班数据
     */
    private void loadServiceList()
    {
        // Stays false until onSuccess or onError (through showList) sets it back to true.
        dataLoaded = false;
        //无网络时显示空布局
        if (!NetworkUtil.isNetworkAvailable(this))
        {
            // Without a network the empty image is shown, but the request is still sent.
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
        }
        //获取 接口数据列表
        GetRequest<ResultResponse<PlaneServiceResultBean>> request = RequestFactory.get(ApiUrls.flightSearchUrl(isSingle, fromCity.short_name,
                toCity.short_name, departDate.yyyy_MM_dd, returnDate == null ? "" : returnDate.yyyy_MM_dd));
        // The URL uses the city short names and the yyyy_MM_dd fields, with a null returnDate sent
        // as an empty string; the tag is derived from the class's simple name.
        request.tag(getClass().getSimpleName() + "_flight_service_list").execute(new
                DialogCallback<ResultResponse<PlaneServiceResultBean>>(this, "正在获取数据")
                {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<PlaneServiceResultBean>> httpResponse)
                    {
                        // serviceList is not filled here. In the shown code it is filled only by
                        // onFilterResult, after the filter dialog has produced its result from
                        // departList or returnList.
                        dataLoaded = true;
                        // Stops the spinner started in onRefresh.
                        refreshLayout.setRefreshing(false);
                        // All three lists are cleared first so each response replaces the previous
                        // one instead of adding to it.
                        departList.clear();
                        returnList.clear();
                        serviceList.clear();
                        // A null data object leaves both legs empty and does not start the timer.
                        serviceResult = httpResponse.body().data;
                        if (serviceResult != null)
                        {
                            // The 15-minute timer starts or restarts on every non-null result.
                            startCountDown();
                        }
                        // Each leg is copied only when the response contains a non-empty list for
                        // it.
                        if (serviceResult != null && serviceResult.departure_trip != null && serviceResult.departure_trip.size() > 0) {

                            departList.addAll(serviceResult.departure_trip);
                        }
                        if (serviceResult != null && serviceResult.return_trip != null && serviceResult.return_trip.size() > 0) {
                            returnList.addAll(serviceResult.return_trip);
                        }
                        //刷新筛选弹出窗中的数据
                        if (selectedGo == null)
                        {
                            // The dialog gets the flights for the active leg.
                            setScreenList(departList);
                        }
                        else
                        {
                            setScreenList(returnList);
                        }
                        // screenDialog is non-null here because setScreenList has just created or
                        // updated it.
                        screenDialog.updateCurIndex(currentTab, tabReversed[currentTab]);
                        serviceListView.setVisibility(View.VISIBLE);
                        // Scrolls back to the first row after a new search.
                        serviceListView.setSelection(0);
                    }
                    @Override
                    public void onError(HttpResponse<ResultResponse<PlaneServiceResultBean>> httpResponse) {
                        // On failure all lists are emptied and the list view is hidden; showList
                        // then shows the error background, stops the spinner and allows the next
                        // refresh.
                        returnList.clear();
                        departList.clear();
                        serviceList.clear();
                        serviceListView.setVisibility(View.GONE);
                        showList();
                    }

                }
        );


    }

    /**
     * The first call builds the dialog, with this activity as both context and filter listener,
     * using the current tab and direction; later calls only swap its flight list.
     */
    private void setScreenList(List<PlaneServiceBean> inputList)
    {
        if (screenDialog == null)
        {
            screenDialog = new FlightFilterDialog(this, this, inputList, currentTab, tabReversed[currentTab]);
        }
        else
        {
            screenDialog.setPlaneServices(inputList);
        }
    }
    /**
     * Runs after each filter result and after a failed search; it is one of the two places that
     * set dataLoaded back to true.
     */
    private void showList()
    {
        //如果航班服务列表为空则显示空布局
        if (serviceList == null || serviceList.size() == 0)
        {
            errorBackground.setVisibility(View.VISIBLE);
        }
        else
        {
            errorBackground.setVisibility(View.GONE);
        }
        // Tab colours are recomputed here, so a change to the filter state shows after the next
        // result.
        updateTabColors();
        dataLoaded = true;
        refreshLayout.setRefreshing(false);
        serviceAdapter.notifyDataSetChanged();
    }
    /**
     * 修改tab颜色
     */
    private void updateTabColors()
    {
        // When currentTab is 2 the colours are left as they are.
        if (currentTab == 2)
        {
            return;
        }
        // Of tabs 0 and 1, the current one is blue and the other grey.
        for (int i = 0; i < 2; i++)
        {
            if (i == currentTab)
            {
                tabTexts[i].setTextColor(Color.parseColor("#3783d7"));
                tabIcons[i].setImageResource(blueIcons[i]);
            }
            else
            {
                tabTexts[i].setTextColor(Color.parseColor("#666666"));
                tabIcons[i].setImageResource(grayIcons[i]);
            }
        }
        // The filter tab is blue only when the dialog reports an active filter.
        if (screenDialog != null && screenDialog.hasActiveFilter())
        {
            tabTexts[2].setTextColor(Color.parseColor("#3783d7"));
            tabIcons[2].setImageResource(blueIcons[2]);
        }
        else
        {
            tabTexts[2].setTextColor(Color.parseColor("#666666"));
            tabIcons[2].setImageResource(grayIcons[2]);
        }
    }
    //筛选弹出窗消失

    @Override
    public void onFilterStart()
    {
        // The wait dialog shown here is hidden when the filtered list arrives in onFilterResult.
        showLoadingDialog();
    }
    //筛选结果过来

    @Override
    public void onFilterResult(List<PlaneServiceBean> planeServiceList)
    {
        // Closes the wait dialog opened in onFilterStart.
        hideWaitDialog();
        // Refilled in place so the adapter keeps seeing the same list object.
        serviceList.clear();
        serviceList.addAll(planeServiceList);
        showList();
        serviceListView.smoothScrollToPosition(0);
    }
    //选择航班

    public void confirmService(final PlaneServiceBean bean)
    {
        // With no bean or no departure date the departure-time check is skipped.
        if (bean == null || departDate == null)
        {
            selectService(bean);
            return;
        }
        long now = System.currentTimeMillis();
        // The departure time is built from the active leg's date plus bean.dptTime and ":00", e.g.
        // a dptTime of "08:30" gives "<date> 08:30:00".
        long dptTime = DateUtils.parseDateTimeMillis((selectedGo == null ? departDate : returnDate).yyyy_MM_dd + " " + bean.dptTime + ":00");
        //判断距起飞是否已不足两小时
        long timeLeft = dptTime - now;
        // 7,200,000 ms is two hours; e.g. 90 minutes left (5,400,000 ms) or a time already past
        // (negative) shows the warning, and agreeing continues through selectAfterConfirm.
        if (timeLeft < 7200000L)
        {
            //显示弹窗提示
            DialogUtils.showConfirmDialog(this, -1, "临近起飞航班", "该航班临近起飞时间,如因供应商原因导致旅客无法正常办理乘机," +
                    "所产生的损失需要乘客自行承担.", "取消预订", "同意并预订", PlaneServiceActivity::dismissDialog,
                    (dialog, which) -> selectAfterConfirm(bean, dialog, which));
        }
        else
        {
            //继续下一步
            selectService(bean);
        }
    }
    /**
     * Cancel listener for the warning dialog: dismisses without booking.
     */
    static final void dismissDialog(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
    /**
     * Agree listener: dismisses the warning, then continues as if no warning had been needed.
     */
    final void selectAfterConfirm(PlaneServiceBean bean, DialogInterface dialog, int which)
    {
        dialog.dismiss();
        selectService(bean);
    }
    private void selectService(PlaneServiceBean bean)
    {
        // The first pick on a round trip is stored as the outbound flight, and the screen switches
        // to the return leg without a new request.
        if (!isSingle && selectedGo == null)
        {
            selectedGo = bean;
            if (returnList == null)
            {
                returnList = new ArrayList<>();
            }
            //刷新筛选弹出窗中的数据
            setScreenList(returnList);
            // The dialog refilters returnList with the current tab and direction, so the return
            // flights come back through onFilterResult.
            screenDialog.updateCurIndex(currentTab, tabReversed[currentTab]);

            // The header reverses direction for the return leg.
            fromText.setText("返: " + toCity.short_name);
            toText.setText(fromCity.short_name);
            // From here on the neighbouring days and the date text follow the return date.
            setAdjacentDates(returnDate);
            updateDateText();
            // In approval mode the previous-day arrow keeps the disabled state set during view
            // binding.
            if (!(approvalDetail != null && approvalDetail.service_order != null && approveId != -1))
            {
                onSureClicked();
            }
            showSelectedReturn();
        }
        else
        {
            // Hides the outbound banner before opening the detail screen; selectedGo is not
            // cleared, so this screen stays in its current phase.
            goLayout.setVisibility(View.GONE);
            Intent intent;
            if (isSingle)
            {
                // One-way: the picked flight goes as "mGo".
                intent = new Intent(this, PlaneNewDetailActivity.class);
                intent.putExtra("mGo", bean);
                intent.putExtra("isChild", isChild);
            }
            else
            {
                //跳转至详情页
                intent = new Intent(this, PlaneNewDetailActivity.class);
                // Round trip: the stored outbound flight goes as "mGo", the current pick as
                // "mBack", and the return date as well.
                intent.putExtra("mGo", selectedGo);
                intent.putExtra("mBack", bean);
                intent.putExtra("endCalendarDate",returnDate);
            }
            // The remaining extras are set for both trip types.
            intent.putExtra("CalendarDate", departDate);
            intent.putExtra("from", fromCity);
            intent.putExtra("togo", toCity);
            intent.putExtra("isSingle", isSingle);
            // Approval data is forwarded only when an approval id came in.
            if (approveId != -1)
            {
                intent.putExtra("approve_id", approveId);
                intent.putExtra("approve_item_id", approveItemId);
                intent.putExtra("approvalDetail", approvalDetail);
            }

            startActivity(intent);
        }
    }
    private void showSelectedReturn()
    {
        // Shows a banner with the chosen outbound flight above the list of return flights.
        goLayout.setVisibility(View.VISIBLE);
        // Airline name: carrier_text with "公司" removed, or, when carrier_text is empty, the name
        // RuleTextUtil.airlineName gives for the carrier code.
        String airName = StringUtils.isNotEmpty(selectedGo.carrier_text) ? selectedGo.carrier_text.contains("公司") ? selectedGo.carrier_text.replace("公司", "") : selectedGo
                .carrier_text : RuleTextUtil.airlineName(selectedGo.carrier);
        airText.setText(departDate.MM_dd + " " + DateUtils.getWeekdayName(departDate) + " " + airName);
        // Format: "dptTime(airport terminal) - arrTime(airport terminal)".
        timeText.setText(selectedGo.dptTime + "(" + selectedGo.dptAirport + selectedGo.dptTerminal + ") - " + selectedGo.arrTime + "(" + selectedGo
                .arrAirport + selectedGo.arrTerminal + ")");
        ToastUtils.show(this, "请选择返程机票");
    }
    private void setAdjacentDates(CalendarDate date)
    {
        // A null date leaves both neighbours unchanged.
        if (date != null)
        {
            dayBefore.setYear(date.getYear());
            dayBefore.setMonth(date.getMonth());
            dayBefore.setDay(date.getDay());
            // Copy, then step back one day; any rollover is left to CalendarDate.setDay.
            dayBefore.setDay(dayBefore.getDay() - 1);//当前日期-1

            dayAfter.setYear(date.getYear());
            dayAfter.setMonth(date.getMonth());
            dayAfter.setDay(date.getDay());
            // Copy, then step forward one day.
            dayAfter.setDay(dayAfter.getDay() + 1);//当前日期+1
        }
    }

    public void onSureClicked()
    {
        // Outbound phase: the previous-day arrow is disabled only when year, month and day of
        // departDate all equal today's.
        if (selectedGo == null)
        {
            if (departDate.getDay() == today.getDay() && departDate.getMonth() == today.getMonth() && today.getYear() == departDate.getYear())
            {
                beforeLayout.setEnabled(false);
            }
            else
            {
                beforeLayout.setEnabled(true);
            }
        }
        else
        {
            // Return phase: disabled only when the return date equals the departure date, field by
            // field.
            if (returnDate.getDay() == departDate.getDay() && returnDate.getMonth() == departDate.getMonth() && departDate.getYear() == returnDate.getYear())
            {
                beforeLayout.setEnabled(false);
            }
            else
            {
                beforeLayout.setEnabled(true);
            }
        }
    }

    private void updateDateText()
    {

        // Shows the active leg's date as MM_dd followed by the weekday name.
        if (selectedGo == null)
        {
            dateText.setText(departDate.MM_dd + " " + DateUtils.getWeekdayName(departDate));
        }
        else
        {
            dateText.setText(returnDate.MM_dd + " " + DateUtils.getWeekdayName(returnDate));
        }
    }
    /**
     * 开始倒计时
     */
    private void startCountDown()
    {
        // One timer is created and reused; a later result restarts it instead of adding another.
        if (countDownTimer == null)
        {
            // 15 * 60,000 ms is 900,000 ms (15 minutes), with 1,000 ms ticks; onTick does nothing,
            // so only onFinish matters.
            countDownTimer = new CountDownTimer(15 * 60000L, 1000L)
            {
                @Override
                public void onTick(long millisUntilFinished)
                {
                }
                @Override
                public void onFinish()
                {
                    // Skipped when another dialog is showing or the activity is finishing.
                    if (DialogUtils.isShowing() || isFinishing())
                    {
                        return;
                    }
                    // Confirming runs a fresh search; loadServiceList is called directly, without
                    // the dataLoaded check in onRefresh.
                    DialogUtils.showDialog(PlaneServiceActivity.this, -1, "您终于回来了~航班可能有变," +
                            "请重新查询", "确定", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            //刷新列表
                            loadServiceList();
                        }
                    });

                }
            };
            countDownTimer.start();
        }
        else
        {
            countDownTimer.start();
        }
    }


}
