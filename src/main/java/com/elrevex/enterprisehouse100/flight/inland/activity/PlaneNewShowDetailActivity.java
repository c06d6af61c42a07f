/*
 * Shows a read-only detail card for one flight segment. onCreate loads the intent extras into
 * fields, binds every view, and then fills those views from the fields. Two sources feed the same
 * views one after the other: a change-flight bean with separate start and end dates, and a parent
 * order bean whose dates are parsed from strings. When both are present, the parent order is
 * written second and its values replace the first. A non-empty flight-times extra is applied last
 * and overrides both for the duration label, and the back icon is the only interactive control.
 */
package com.elrevex.enterprisehouse100.flight.inland.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneChangeFlightBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneChangeParentOrdreBean;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightListUtils;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.ImageLoader;
import com.elrevex.enterprisehouse100.util.StringUtils;

public class PlaneNewShowDetailActivity extends BaseActivity {
    private ImageView backButton;
    private ImageView goIcon;
    private RelativeLayout transitLayout;
    private TextView transitCityView;
    private ImageView airlineLogo;
    private RelativeLayout realAirlineLayout;
    private TextView realAirlineNameView;
    private ImageView realAirlineLogo;
    private TextView goTimeView;
    private TextView goStartDate;
    private TextView goStartTime;
    private TextView startCityView;
    private TextView goEndDate;
    private TextView goEndTime;
    private TextView goEndCityView;
    private TextView airlineFlyTime;
    private TextView airlineNameView;
    private TextView flightTypeView;
    private TextView cityView;
    private TextView flightFoodView;
    /**
     * Route label used only in the change-flight branch; the parent order branch builds its own
     * label from its city fields.
     */
    private String flightCity;
    private CalendarDate startDate;
    private CalendarDate endDate;
    private PlaneChangeFlightBean changeData;
    /**
     * When non-null, this drives the second fill pass, so any view it sets ends with its value
     * rather than the change-flight value.
     */
    private PlaneChangeParentOrdreBean parentOrder;
    /**
     * Duration text from the intent, applied after both beans so it takes priority over the parent
     * order's own flight times.
     */
    private String flightTimes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageLoader.init(this);
        setStatusBarColor2(ContextCompat.getColor(this, R.color.white));
        setContentView(R.layout.activity_plane_new_show_detail);
        // The order matters: the extras must be read and the views bound before onResetClicked
        // runs, because it reads the fields and writes to the view references; calling it earlier
        // would dereference null views.
        loadIntentData();
        onSureClicked();
        onResetClicked();
    }

    /**
     * 获取上个界面传递过来的数据
     */
    private void loadIntentData() {
        // A missing extra gives null here, which onResetClicked treats as empty.
        flightCity = getIntent().getStringExtra("flight_city");
        flightTimes = getIntent().getStringExtra("flight_times");
        Bundle bundle = getIntent().getExtras();
        // Without an extras bundle both beans stay null, so onResetClicked skips both branches and
        // only the flight-times extra can change anything.
        if (null != bundle) {
            changeData = (PlaneChangeFlightBean) bundle.get("change_data");
            startDate = (CalendarDate) bundle.get("start_date");
            endDate = (CalendarDate) bundle.get("end_date");
            parentOrder = (PlaneChangeParentOrdreBean) bundle.get("parent_order");
        }
    }

    /**
     * This method binds all views and registers the back click; it does not react to a click
     * itself and must run before any view is filled.
     */
    private void onSureClicked() {
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        goIcon = (ImageView) findViewById(R.id.icon_go);
        cityView = (TextView) findViewById(R.id.city);
        goTimeView = (TextView) findViewById(R.id.go_time);
        goStartDate = (TextView) findViewById(R.id.go_start_date);
        goStartTime = (TextView) findViewById(R.id.go_start_time);
        startCityView = (TextView) findViewById(R.id.go_start_city);
        transitLayout = (RelativeLayout) findViewById(R.id.go_transit_layout);
        transitCityView = (TextView) findViewById(R.id.go_transit_city);
        goEndDate = (TextView) findViewById(R.id.go_end_date);
        goEndTime = (TextView) findViewById(R.id.go_end_time);
        goEndCityView = (TextView) findViewById(R.id.go_end_city);
        airlineFlyTime = (TextView) findViewById(R.id.go_airline_fly_time);
        airlineNameView = (TextView) findViewById(R.id.go_airline_name);
        airlineLogo = (ImageView) findViewById(R.id.go_airline_logo);
        realAirlineLayout = (RelativeLayout) findViewById(R.id.go_real_airline_layout);
        realAirlineNameView = (TextView) findViewById(R.id.go_real_airline_name);
        flightTypeView = (TextView) findViewById(R.id.go_flight_type);
        realAirlineLogo = (ImageView) findViewById(R.id.go_real_airline_logo);
        flightFoodView = (TextView) findViewById(R.id.go_flight_food);
    }

    /**
     * Fills the views in two passes, change-flight data first and then parent order data, so for
     * shared views the later pass decides the final text.
     */
    private void onResetClicked() {
        if (null != changeData) {
            if (StringUtils.isNotEmpty(flightCity) ) {
                cityView.setText(flightCity);
            }else {
                cityView.setText("");
            }

            if (null != startDate) {
                // The label is the month-day text followed by a space and the weekday name that
                // DateUtils derives from the same date.
                goStartDate.setText(startDate.MM_dd + " " + DateUtils.getWeekdayName(startDate));
            }else {
                goStartDate.setText("");
            }
            // There is no else branch, so a null end date leaves whatever text the layout
            // inflated.
            if (null != endDate) {
                goEndDate.setText(endDate.MM_dd + " " + DateUtils.getWeekdayName(endDate));
            }

            if (null != changeData) {
                goStartTime.setText(changeData.startTime);
                goEndTime.setText(changeData.endTime);
                // The terminal is appended with no separator, so a place "X" and a terminal "T2"
                // display as "XT2".
                startCityView.setText(cleanPlaceName(changeData.startPlace) + changeData.dptTerminal);
                goEndCityView.setText(cleanPlaceName(changeData.endPlace) + changeData.arrTerminal);
                airlineLogo.setImageResource(FlightListUtils.getAirlineLogo(changeData.flight));
                //航空公司名+航班号
                airlineNameView.setText(changeData.flight + changeData.flightNo);
                flightTypeView.setText(changeData.flightType);
                // The transit row is shown only when stop info exists with a non-empty type
                // description; its city text is cleared because this bean supplies no stop city
                // here.
                if (null != changeData.stopFlightInfo && !"".equals(changeData.stopFlightInfo.stopTypeDesc)) {
                    transitLayout.setVisibility(View.VISIBLE);
                    transitCityView.setText("");
                } else {
                    transitLayout.setVisibility(View.GONE);
                }
            }
        }
        if (null != parentOrder) {
            cityView.setText(parentOrder.dept_city + "-" + parentOrder.arr_city);
            // dept_date must hold three dash-separated integers, passed to CalendarDate in the
            // order they appear; fewer parts or non-numeric parts throw during onCreate.
            String [] startDates = parentOrder.dept_date.split("-");
            CalendarDate calendarDate = new CalendarDate(Integer.parseInt(startDates[0]), Integer.parseInt(startDates[1]), Integer.parseInt(startDates[2]));
            goStartDate.setText(calendarDate.MM_dd + " " + DateUtils.getWeekdayName(calendarDate));
            // Only this branch and the final flight-times check touch goTimeView's visibility; the
            // change-flight branch leaves it as laid out.
            if (StringUtils.isNotEmpty(parentOrder.flight_times)) {
                goTimeView.setVisibility(View.VISIBLE);
                goTimeView.setText(parentOrder.flight_times);
            }else {
                goTimeView.setVisibility(View.GONE);
            }
            goStartTime.setText(parentOrder.dept_time);

            String [] endDates = parentOrder.arr_date.split("-");
            CalendarDate calendarDate2 = new CalendarDate(Integer.parseInt(endDates[0]), Integer.parseInt(endDates[1]), Integer.parseInt(endDates[2]));
            goEndDate.setText(calendarDate2.MM_dd + " " + DateUtils.getWeekdayName(calendarDate2));
            goEndTime.setText(parentOrder.arr_time);

            startCityView.setText(parentOrder.dept_airport + parentOrder.dept_terminal);
            goEndCityView.setText(parentOrder.arr_airport + parentOrder.arr_terminal);
            // The operating carrier is preferred; the marketing carrier and number are used only
            // when flight_real_com is empty, and the logo follows whichever carrier was chosen.
            if (StringUtils.isNotEmpty(parentOrder.flight_real_com)) {
                airlineNameView.setText(parentOrder.flight_real_com + parentOrder.flight_real_num);
                airlineLogo.setImageResource(FlightListUtils.getAirlineLogo(parentOrder.flight_real_com));
            }else {
                airlineNameView.setText(parentOrder.flight_com + parentOrder.flight_num);
                airlineLogo.setImageResource(FlightListUtils.getAirlineLogo(parentOrder.flight_com));
            }

            flightTypeView.setText(parentOrder.flight_type);
            // Unlike the change-flight branch, this branch has a real stop city to show in the
            // transit row.
            if (StringUtils.isNotEmpty(parentOrder.stop_city)) {
                transitLayout.setVisibility(View.VISIBLE);
                transitCityView.setText(parentOrder.stop_city);
            }else {
                transitLayout.setVisibility(View.GONE);
            }
        }
        // When flightTimes is empty, no else runs, so the visibility and text chosen by the parent
        // order branch stay in place.
        if(StringUtils.isNotEmpty(flightTimes))
        {
            goTimeView.setVisibility(View.VISIBLE);
            goTimeView.setText(flightTimes);
        } }

    /**
     * Turns a null or empty name into an empty string, so concatenating it with a terminal never
     * yields the literal text "null" for the place part.
     */
    private String cleanPlaceName(String name) {
        if (StringUtils.isEmpty(name)) {
            name = "";
        } else if (name.contains("")) {
            name = name.replace("", "");
        }
        return name;
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        // The click is passed to the GrowingIO agent before it is handled here.
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case  R.id.back:
                finish();
                break;
            default:
                break;
        }
    }
}
