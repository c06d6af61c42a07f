/*
 * Shows a detail screen for a one-way or round-trip flight, filled once from data carried in the
 * launching Intent. onCreate sets up the image loader and the layout. It then calls
 * initIntentData, which copies every extra into fields, and only after that onSureClicked, which
 * looks up the views and binds them from those fields. Two data shapes can arrive:
 * PlaneInfoOrderBean pairs are bound by releaseVelocityTracker (outbound) and onResetClicked
 * (return), and PlaneDetail pairs by bindGoPlaneDetail and bindBackPlaneDetail. The return card
 * appears only when return data of the same shape is present, and the back button finishes the
 * screen.
 */
package com.elrevex.enterprisehouse100.flight.inland.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneDetail;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoOrderBean;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightListUtils;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.StringUtils;

/**
 * Views prefixed "go" hold the outbound flight and most unprefixed views hold the return flight;
 * the exceptions are city and iconGo, which belong to the outbound header, while backCity,
 * backTime and backIcon belong to the return header.
 */
public class PlaneShowDetailActivity extends BaseActivity {
    private ImageView backButton; // 返回按钮
    private CardView backLayout; // 返程信息卡片
    private RelativeLayout singleLine; // 返程单独样式块
    private RelativeLayout startLine; // 返程起飞样式
    private RelativeLayout centerLine; // 返程中间样式
    private RelativeLayout endLine; // 返程降落样式
    private TextView startDate; // 返程起飞日期
    private TextView startTime; // 返程起飞时间
    private TextView startCity; // 返程起飞机场
    private TextView endDate; // 返程降落日期
    private TextView endTime; // 返程降落时间
    private TextView endCity; // 返程降落机场
    private TextView airlineFlyTime; // 返程航线飞行时间
    private TextView airlineName; // 返程航空公司名称
    private ImageView airlineLogo; // 返程航空公司图标
    private TextView flightType; // 返程机型
    private RelativeLayout transitLayout; // 返程经停城市信息
    private TextView transitCity; // 返程经停城市
    private TextView transitFlyTime; // 返程经停飞行时间
    private TextView city; // 往程 出发城市-降落城市
    private TextView goTime; // 往程飞行时间
    private ImageView iconGo; // 往程图标
    private TextView flightFood; // 返程航班 餐食 准点率
    private RelativeLayout realAirlineLayout; // 返程实际承运航班信息
    private TextView realAirlineName; // 返程实际承运航班航空公司名称

    private RelativeLayout goStartLine; // 往程起飞样式块
    private RelativeLayout goCenterLine; // 往程起飞中间样式块
    private RelativeLayout goEndLine; // 往程起飞结尾样式块
    private RelativeLayout goSingleLine; // 往程单独样式块
    private TextView goStartDate; // 往程起飞日期
    private TextView goStartTime; // 往程起飞时间
    private TextView goStartCity; // 往程起飞机场
    private TextView goEndDate; // 往程降落日期
    private TextView goEndTime; // 往程降落时间
    private TextView goEndCity; // 往程降落机场
    private TextView goAirlineFlyTime; // 往程航线飞行时间
    private TextView goAirlineName; // 往程航空公司名称
    private ImageView goAirlineLogo; // 往程航空公司图标
    private TextView goFlightType; // 往程机型
    private RelativeLayout goTransitLayout; // 往程经停城市信息
    private TextView goTransitCity; // 往程经停城市
    private TextView goTransitFlyTime; // 往程经停飞行时间
    private ImageView backIcon; // 返程图标
    private TextView goFlightFood; // 往程航班 餐食 准点率
    private RelativeLayout goRealAirlineLayout; // 往程实际承运航班信息
    private TextView goRealAirlineName; // 往程实际承运航班航空公司名称
    private TextView backCity; // 返程 出发城市-降落城市
    private TextView backTime; // 返程飞行时间

    /**
     * Read only by the PlaneDetail binders; the PlaneInfoOrderBean binders instead detect a shared
     * flight by comparing carrier with real_carrier.
     */
    private boolean goIsShare; // 往程是否是共享航班
    private boolean backIsShare; // 返程是否是共享航班
    /**
     * When the matching share flag is true, the real flight number is shown as-is in the
     * real-carrier row, and a non-empty real flight type replaces the PlaneDetail flight_type.
     */
    private String goRealFlightNum; // 往程真实航班号
    private String backRealFlightNum; // 返程真实航班号
    private String goRealFlightType; // 往程真实的机型号
    private String backRealFlightType; // 返程真实的机型号

    private PlaneDetail goPlaneDetail; // 往程信息
    private PlaneDetail backPlaneDetail; // 返程信息

    private PlaneInfoOrderBean goInfoData; // 往程信息
    private PlaneInfoOrderBean backInfoData; // 返程信息

    /**
     * Used only as the outbound header fallback in releaseVelocityTracker when
     * goInfoData.flight_times is empty; neither the return trip nor the PlaneDetail path reads it.
     */
    private String flightTimes; // 往程飞行时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the layout is inflated and before any binding, so it has already been called
        // by the time a logo is requested.
        com.elrevex.enterprisehouse100.util.ImageLoader.init(this);
        setStatusBarColor2(ContextCompat.getColor(this, R.color.white));
        setContentView(R.layout.activity_plane_show_detail);

        // Must stay in this order: onSureClicked reads the fields that initIntentData sets, so
        // swapping the calls would bind every section from null data.
        initIntentData();
        onSureClicked();
    }

    /**
     * 初始化传递的数据
     */
    private void initIntentData() {
        // Missing boolean extras default to false, so a caller that omits them gets the non-shared
        // layout.
        goIsShare = getIntent().getBooleanExtra("goIsShare", false);
        backIsShare = getIntent().getBooleanExtra("backIsShare", false);
        // Missing string extras come back as null; the binders treat a null or empty real flight
        // type as absent and fall back to the detail's own flight_type.
        goRealFlightNum = getIntent().getStringExtra("goRealFlightNum");
        backRealFlightNum = getIntent().getStringExtra("backRealFlightNum");
        goRealFlightType = getIntent().getStringExtra("goRealFlightType");
        backRealFlightType = getIntent().getStringExtra("backRealFlightType");
        // A missing key yields null, and onSureClicked treats a null object as "no data of this
        // shape" for that leg.
        goPlaneDetail = (PlaneDetail) getIntent().getExtras().get("goPlaneDetail");
        backPlaneDetail = (PlaneDetail) getIntent().getExtras().get("backPlaneDetail");
        // The outbound bean uses the key "infoData" and the return bean uses "back_infoData", so
        // callers must use these exact, differently styled keys.
        goInfoData = (PlaneInfoOrderBean) getIntent().getExtras().get("infoData");
        backInfoData = (PlaneInfoOrderBean) getIntent().getExtras().get("back_infoData");
        flightTimes = getIntent().getStringExtra("flight_times");
    }

    /**
     * 初始化控件并填充数据
     */
    private void onSureClicked() {
        // The activity registers itself as the listener, so taps on this view reach onClick below,
        // which finishes the screen.
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        // 返程
        startLine = (RelativeLayout) findViewById(R.id.start_line);
        centerLine = (RelativeLayout) findViewById(R.id.center_line);
        endLine = (RelativeLayout) findViewById(R.id.end_line);
        singleLine = (RelativeLayout) findViewById(R.id.single_line);
        startDate = (TextView) findViewById(R.id.start_date);
        startTime = (TextView) findViewById(R.id.start_time);
        startCity = (TextView) findViewById(R.id.start_city);
        endDate = (TextView) findViewById(R.id.end_date);
        endTime = (TextView) findViewById(R.id.end_time);
        endCity = (TextView) findViewById(R.id.end_city);
        airlineFlyTime = (TextView) findViewById(R.id.airline_fly_time);
        airlineName = (TextView) findViewById(R.id.airline_name);
        airlineLogo = (ImageView) findViewById(R.id.airline_logo);
        flightType = (TextView) findViewById(R.id.flight_type);
        transitLayout = (RelativeLayout) findViewById(R.id.transit_layout);
        transitCity = (TextView) findViewById(R.id.transit_city);
        transitFlyTime = (TextView) findViewById(R.id.transit_fly_time);
        // Card holding the whole return section; it and the outbound icon are hidden together when
        // no return data exists.
        backLayout = (CardView) findViewById(R.id.back_layout);
        iconGo = (ImageView) findViewById(R.id.icon_go);
        city = (TextView) findViewById(R.id.city);
        goTime = (TextView) findViewById(R.id.go_time);
        goRealAirlineLayout = (RelativeLayout) findViewById(R.id.go_real_airline_layout);
        goRealAirlineName = (TextView) findViewById(R.id.go_real_airline_name);
        realAirlineLayout = (RelativeLayout) findViewById(R.id.real_airline_layout);
        realAirlineName = (TextView) findViewById(R.id.real_airline_name);
        flightFood = (TextView) findViewById(R.id.flight_food);
        // 往程
        goStartLine = (RelativeLayout) findViewById(R.id.go_start_line);
        goCenterLine = (RelativeLayout) findViewById(R.id.go_center_line);
        goEndLine = (RelativeLayout) findViewById(R.id.go_end_line);
        goSingleLine = (RelativeLayout) findViewById(R.id.go_single_line);
        goStartDate = (TextView) findViewById(R.id.go_start_date);
        goStartTime = (TextView) findViewById(R.id.go_start_time);
        goStartCity = (TextView) findViewById(R.id.go_start_city);
        goEndDate = (TextView) findViewById(R.id.go_end_date);
        goEndTime = (TextView) findViewById(R.id.go_end_time);
        goEndCity = (TextView) findViewById(R.id.go_end_city);
        goAirlineFlyTime = (TextView) findViewById(R.id.go_airline_fly_time);
        goAirlineName = (TextView) findViewById(R.id.go_airline_name);
        goAirlineLogo = (ImageView) findViewById(R.id.go_airline_logo);
        goFlightType = (TextView) findViewById(R.id.go_flight_type);
        goTransitLayout = (RelativeLayout) findViewById(R.id.go_transit_layout);
        goTransitCity = (TextView) findViewById(R.id.go_transit_city);
        goTransitFlyTime = (TextView) findViewById(R.id.go_transit_fly_time);
        backIcon = (ImageView) findViewById(R.id.icon_back);
        backCity = (TextView) findViewById(R.id.back_city);
        backTime = (TextView) findViewById(R.id.back_time);
        goFlightFood = (TextView) findViewById(R.id.go_flight_food);

        // Bean-shaped data: the outbound leg is always bound first, and the return leg only when a
        // return bean also arrived.
        if (goInfoData != null) {
            releaseVelocityTracker();
            // One-way trip, so the return card and the outbound icon are removed from layout
            // instead of being shown empty.
            if (backInfoData == null) {
                iconGo.setVisibility(View.GONE);
                backLayout.setVisibility(View.GONE);
            } else {
                iconGo.setVisibility(View.VISIBLE);
                backLayout.setVisibility(View.VISIBLE);
                onResetClicked();
            }
        }

        // Runs after the bean block. If both shapes are present, PlaneDetail values overwrite the
        // shared views, and this block's visibility choice wins; for example, an outbound bean
        // with a return bean plus a PlaneDetail with no return still ends with the return card
        // hidden.
        if (goPlaneDetail != null) {
            bindGoPlaneDetail();
            if (backPlaneDetail == null) {
                iconGo.setVisibility(View.GONE);
                backLayout.setVisibility(View.GONE);
            } else {
                iconGo.setVisibility(View.VISIBLE);
                backLayout.setVisibility(View.VISIBLE);
                bindBackPlaneDetail();
            }
        }
    }

    /**
     * Binds backInfoData into the return views. It is only reached when both goInfoData and
     * backInfoData are non-null, which is why the fields are dereferenced without checks.
     */
    private void onResetClicked() {
        // 数据填充,返程
        if (StringUtils.isNotEmpty(backInfoData.stop_city)) {
            airlineFlyTime.setVisibility(View.VISIBLE);
            transitLayout.setVisibility(View.VISIBLE);
            transitCity.setText("\u7ecf\u505c " + backInfoData.stop_city);
        } else {
            airlineFlyTime.setVisibility(View.INVISIBLE);
            transitLayout.setVisibility(View.GONE);
            transitCity.setText("");
        }
        // A code-share flight is detected when the marketing carrier differs from the operating
        // one. For example, carrier "X" with real_carrier "Y" shows RuleTextUtil.airlineName("Y")
        // followed by "Y" and hides the flight type; equal carriers hide the real-carrier row
        // instead.
        if (!backInfoData.carrier.equals(backInfoData.real_carrier)) {
            realAirlineLayout.setVisibility(View.VISIBLE);
            realAirlineName.setVisibility(View.VISIBLE);
            flightType.setVisibility(View.GONE);
            realAirlineName.setText(RuleTextUtil.airlineName(backInfoData.real_carrier) + backInfoData.real_carrier);
        } else {
            realAirlineLayout.setVisibility(View.GONE);
            realAirlineName.setVisibility(View.GONE);
            flightType.setVisibility(View.VISIBLE);
        }
        // Dates are shown as month and day joined by a dash, then a space and DateUtils' weekday
        // name; month 3 and day 5 give "3-5 " plus the weekday, with no zero padding added here.
        CalendarDate dept = FlightListUtils.parseDate(backInfoData.dept_date);
        CalendarDate arr = FlightListUtils.parseDate(backInfoData.arr_date);
        startDate.setText(dept.getMonth() + "-" + dept.getDay() + " " + DateUtils.getWeekdayName(dept));
        endDate.setText(arr.getMonth() + "-" + arr.getDay() + " " + DateUtils.getWeekdayName(arr));
        startTime.setText(backInfoData.dept_time);
        endTime.setText(backInfoData.arr_time);
        // Airport and terminal are concatenated with no separator, so any spacing has to come from
        // the data itself.
        startCity.setText(backInfoData.dept_airport + backInfoData.dept_terminal); // 出发城市
        endCity.setText(backInfoData.arr_airport + backInfoData.arr_terminal); // 降落城市
        airlineFlyTime.setText(backInfoData.flight_times);
        airlineName.setText(backInfoData.flight_com + backInfoData.flight_num); // 航班号
        // This path loads the logo asynchronously from a URL, whereas the PlaneDetail path uses a
        // local drawable picked by airline name.
        ImageLoader.getInstance().displayImage(backInfoData.logo_url, airlineLogo); // 航空公司logo
        flightType.setText(backInfoData.flight_type); // 机型号
        // 餐食，准点率
        if (backInfoData.has_meal) {
            flightFood.setText("\u6709\u9910\u98df  \u51c6\u70b9\u7387" + (StringUtils.isNotEmpty(backInfoData.correct) ? backInfoData.correct : "-"));
        } else {
            flightFood.setText("\u65e0\u9910\u98df  \u51c6\u70b9\u7387" + (StringUtils.isNotEmpty(backInfoData.correct) ? backInfoData.correct : "-"));
        }

        // The header line reads "departure city-arrival city"; for example, dept_city A and
        // arr_city B give "A-B".
        backCity.setText(backInfoData.dept_city + "-" + backInfoData.arr_city); // 出发城市-降落城市
        // Unlike the outbound leg, the return header has no fallback duration and is simply hidden
        // when flight_times is empty.
        if (StringUtils.isNotEmpty(backInfoData.flight_times)) {
            backTime.setVisibility(View.VISIBLE);
            backTime.setText(backInfoData.flight_times);
        } else {
            backTime.setVisibility(View.GONE);
        }
    }

    /**
     * Binds goInfoData into the outbound views. It is called whenever goInfoData is non-null,
     * before any return binding, and follows the same visibility rules as onResetClicked.
     */
    private void releaseVelocityTracker() {
        // 数据填充,往程
        if (StringUtils.isNotEmpty(goInfoData.stop_city)) {
            goAirlineFlyTime.setVisibility(View.VISIBLE);
            goTransitLayout.setVisibility(View.VISIBLE);
            goTransitCity.setText("\u7ecf\u505c " + goInfoData.stop_city);
        } else {
            goAirlineFlyTime.setVisibility(View.INVISIBLE);
            goTransitLayout.setVisibility(View.GONE);
            goTransitCity.setText("");
        }
        // Same code-share rule as the return leg: a differing real_carrier shows the real-carrier
        // row and hides goFlightType.
        if (!goInfoData.carrier.equals(goInfoData.real_carrier)) {
            goRealAirlineLayout.setVisibility(View.VISIBLE);
            goRealAirlineName.setVisibility(View.VISIBLE);
            goFlightType.setVisibility(View.GONE);
            goRealAirlineName.setText(RuleTextUtil.airlineName(goInfoData.real_carrier) + goInfoData.real_carrier);
        } else {
            goRealAirlineLayout.setVisibility(View.GONE);
            goRealAirlineName.setVisibility(View.GONE);
            goFlightType.setVisibility(View.VISIBLE);
        }
        CalendarDate dept = FlightListUtils.parseDate(goInfoData.dept_date);
        CalendarDate arr = FlightListUtils.parseDate(goInfoData.arr_date);
        goStartDate.setText(dept.getMonth() + "-" + dept.getDay() + " " + DateUtils.getWeekdayName(dept));
        goEndDate.setText(arr.getMonth() + "-" + arr.getDay() + " " + DateUtils.getWeekdayName(arr));
        goStartTime.setText(goInfoData.dept_time);
        goEndTime.setText(goInfoData.arr_time);
        goStartCity.setText(goInfoData.dept_airport + goInfoData.dept_terminal); // 出发城市
        goEndCity.setText(goInfoData.arr_airport + goInfoData.arr_terminal); // 降落城市
        goAirlineFlyTime.setText(goInfoData.flight_times);
        goAirlineName.setText(goInfoData.flight_com + goInfoData.flight_num); // 航班号
        ImageLoader.getInstance().displayImage(goInfoData.logo_url, goAirlineLogo); // 航空公司logo
        goFlightType.setText(goInfoData.flight_type); // 机型号
        // 餐食，准点率
        if (goInfoData.has_meal) {
            if (StringUtils.isNotEmpty(goInfoData.correct)) {
                goFlightFood.setText("\u6709\u9910\u98df  \u51c6\u70b9\u7387" + goInfoData.correct);
            } else {
                goFlightFood.setText("\u6709\u9910\u98df  \u51c6\u70b9\u7387-");
            }
        } else {
            if (StringUtils.isNotEmpty(goInfoData.correct)) {
                goFlightFood.setText("\u65e0\u9910\u98df  \u51c6\u70b9\u7387" + goInfoData.correct);
            } else {
                goFlightFood.setText("\u65e0\u9910\u98df  \u51c6\u70b9\u7387-");
            }
        }

        city.setText(goInfoData.dept_city + "-" + goInfoData.arr_city); // 出发城市-降落城市
        // Three-way choice for the header duration: the bean's flight_times, else the
        // "flight_times" extra, else the view is hidden. For example, an empty bean value with the
        // extra set to "2h" shows "2h".
        if (StringUtils.isNotEmpty(goInfoData.flight_times)) {
            goTime.setVisibility(View.VISIBLE);
            goTime.setText(goInfoData.flight_times);
        } else if (StringUtils.isNotEmpty(flightTimes)) { // 没有航班飞行时间时使用传入的飞行时间
            goTime.setVisibility(View.VISIBLE);
            goTime.setText(flightTimes);
        } else {
            goTime.setVisibility(View.GONE);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Passes the click to the GrowingIO SDK agent before the activity handles it.
        VdsAgent.onClick(this, v);
        // Only the back button has an action; clicks from any other view fall through and do
        // nothing.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 往程数据填充
     */
    private void bindGoPlaneDetail() {
        // 往程航班经停
        if (StringUtils.isNotEmpty(goPlaneDetail.stop_city_name)) {
            // bindGoPlaneDetail: unlike the bean path, it never changes the visibility of
            // goAirlineFlyTime or goFlightType, so those keep whatever state the layout or an
            // earlier bean binding left.
            goTransitLayout.setVisibility(View.VISIBLE);
            goTransitCity.setText("\u7ecf\u505c " + goPlaneDetail.stop_city_name);
        } else {
            goTransitLayout.setVisibility(View.GONE);
            goTransitCity.setText("");
        }
        // 往程真实航班信息
        if (goIsShare) {
            goRealAirlineLayout.setVisibility(View.VISIBLE);
            goRealAirlineName.setVisibility(View.VISIBLE);
            goRealAirlineName.setText(goRealFlightNum);
            if (StringUtils.isNotEmpty(goRealFlightType)) {
                goFlightType.setText(goRealFlightType);
            } else {
                goFlightType.setText(goPlaneDetail.flight_type);
            }
        } else {
            goRealAirlineLayout.setVisibility(View.GONE);
            goRealAirlineName.setVisibility(View.GONE);
            goFlightType.setText(goPlaneDetail.flight_type);
        }
        CalendarDate gostartDate = FlightListUtils.parseDate(goPlaneDetail.dept_date);
        // PlaneDetail names the arrival fields arrive_date, arrive_airport and arrive_terminal,
        // while the bean uses arr_*; these must match when data is mapped between the shapes.
        CalendarDate goendDate = FlightListUtils.parseDate(goPlaneDetail.arrive_date);
        goStartDate.setText(gostartDate.getMonth() + "-" + gostartDate.getDay() + " " + DateUtils.getWeekdayName(gostartDate));
        goEndDate.setText(goendDate.getMonth() + "-" + goendDate.getDay() + " " + DateUtils.getWeekdayName(goendDate));
        goStartTime.setText(goPlaneDetail.start_time);
        goEndTime.setText(goPlaneDetail.end_time);
        goStartCity.setText(goPlaneDetail.dept_airport + goPlaneDetail.dept_terminal); // 出发城市
        goEndCity.setText(goPlaneDetail.arrive_airport + goPlaneDetail.arrive_terminal); // 降落城市
        goAirlineFlyTime.setText(goPlaneDetail.travel_time);
        goAirlineName.setText(goPlaneDetail.airline_name + goPlaneDetail.flight_no); // 航班号
        // The logo comes from a local drawable chosen by FlightListUtils for the airline name, not
        // from a URL.
        goAirlineLogo.setImageResource(FlightListUtils.getAirlineLogo(goPlaneDetail.airline_name)); // 航空公司logo
        if (goPlaneDetail.has_meal) {
            if (StringUtils.isNotEmpty(goPlaneDetail.correct)) {
                goFlightFood.setText("\u6709\u9910\u98df  \u51c6\u70b9\u7387" + goPlaneDetail.correct);
            } else {
                goFlightFood.setText("\u6709\u9910\u98df  \u51c6\u70b9\u7387-");
            }
        } else {
            if (StringUtils.isNotEmpty(goPlaneDetail.correct)) {
                goFlightFood.setText("\u65e0\u9910\u98df  \u51c6\u70b9\u7387" + goPlaneDetail.correct);
            } else {
                goFlightFood.setText("\u65e0\u9910\u98df  \u51c6\u70b9\u7387-");
            }
        }
        city.setText(goPlaneDetail.dept_city + "-" + goPlaneDetail.arr_city); // 出发城市-降落城市
        // The header duration here comes only from travel_time, with no fallback to the
        // flightTimes extra.
        if (StringUtils.isNotEmpty(goPlaneDetail.travel_time)) {
            goTime.setVisibility(View.VISIBLE);
            goTime.setText(goPlaneDetail.travel_time);
        } else {
            goTime.setVisibility(View.GONE);
        }
    }

    /**
     * 返程数据填充
     */
    private void bindBackPlaneDetail() {
        // 返程航班经停
        if (StringUtils.isNotEmpty(backPlaneDetail.stop_city_name)) {
            // bindBackPlaneDetail mirrors bindGoPlaneDetail for the return views and is called
            // only when both goPlaneDetail and backPlaneDetail are non-null; an empty stop city
            // collapses the transit row and clears its text.
            transitLayout.setVisibility(View.VISIBLE);
            transitCity.setText("\u7ecf\u505c " + backPlaneDetail.stop_city_name);
        } else {
            transitLayout.setVisibility(View.GONE);
            transitCity.setText("");
        }
        // 返程真实航班信息
        if (backIsShare) {
            realAirlineLayout.setVisibility(View.VISIBLE);
            realAirlineName.setVisibility(View.VISIBLE);
            realAirlineName.setText(backRealFlightNum);
            if (StringUtils.isNotEmpty(backRealFlightType)) {
                flightType.setText(backRealFlightType);
            } else {
                flightType.setText(backPlaneDetail.flight_type);
            }
        } else {
            realAirlineLayout.setVisibility(View.GONE);
            realAirlineName.setVisibility(View.GONE);
            flightType.setText(backPlaneDetail.flight_type);
        }
        CalendarDate startDate1 = FlightListUtils.parseDate(backPlaneDetail.dept_date);
        CalendarDate endDate1 = FlightListUtils.parseDate(backPlaneDetail.arrive_date);
        startDate.setText(startDate1.getMonth() + "-" + startDate1.getDay() + " " + DateUtils.getWeekdayName(startDate1));
        endDate.setText(endDate1.getMonth() + "-" + endDate1.getDay() + " " + DateUtils.getWeekdayName(endDate1));
        startTime.setText(backPlaneDetail.start_time);
        endTime.setText(backPlaneDetail.end_time);
        startCity.setText(backPlaneDetail.dept_airport + backPlaneDetail.dept_terminal); // 出发城市
        endCity.setText(backPlaneDetail.arrive_airport + backPlaneDetail.arrive_terminal); // 降落城市
        airlineFlyTime.setText(backPlaneDetail.travel_time);
        // Airline name and flight number are joined with no separator, so for example airline_name
        // A and flight_no 123 give "A123".
        airlineName.setText(backPlaneDetail.airline_name + backPlaneDetail.flight_no); // 航班号
        airlineLogo.setImageResource(FlightListUtils.getAirlineLogo(backPlaneDetail.airline_name)); // 航空公司logo
        if (backPlaneDetail.has_meal) {
            if (StringUtils.isNotEmpty(backPlaneDetail.correct)) {
                flightFood.setText("\u6709\u9910\u98df  \u51c6\u70b9\u7387" + backPlaneDetail.correct);
            } else {
                flightFood.setText("\u6709\u9910\u98df  \u51c6\u70b9\u7387-");
            }
        } else {
            if (StringUtils.isNotEmpty(backPlaneDetail.correct)) {
                flightFood.setText("\u65e0\u9910\u98df  \u51c6\u70b9\u7387" + backPlaneDetail.correct);
            } else {
                flightFood.setText("\u65e0\u9910\u98df  \u51c6\u70b9\u7387-");
            }
        }

        backCity.setText(backPlaneDetail.dept_city + "-" + backPlaneDetail.arr_city); // 出发城市-降落城市
        // An empty travel_time hides the return duration in the header, though the same value was
        // already written to airlineFlyTime above.
        if (StringUtils.isNotEmpty(backPlaneDetail.travel_time)) {
            backTime.setVisibility(View.VISIBLE);
            backTime.setText(backPlaneDetail.travel_time);
        } else {
            backTime.setVisibility(View.GONE);
        }
    }
}
