/*
 * Displays a read-only breakdown of an international itinerary: the outbound trip and, for round
 * trips, the return trip, each with a city pair, a formatted duration and a list of flight
 * segments. onCreate reads the search result, verify result and cities from the launching intent,
 * then onSureClicked binds the views and onResetClicked fills them. That order matters because
 * filling needs both the stored extras and the bound views. The only click handled is the back
 * arrow, which finishes the activity.
 */
package com.elrevex.enterprisehouse100.flight.international.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.flight.city.bean.City;
import com.elrevex.enterprisehouse100.flight.international.adapter.FlightSegmentAdapter;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightServiceResultBean;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightServiceVerifyBean;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.view.MyListView;

/**
 * 航班详情
 */
public class FlightAirDetailActivity extends BaseActivity {
    private ImageView backButton;//返回按钮
    private TextView goCityDetail;//去程-城市信息
    private TextView goFlyTime;//去程-飞行时间
    private MyListView goDetailList;//去程-详情列表
    private TextView backCityDetail;//返程-城市信息
    private TextView backFlyTime;//返程-飞行时间
    private MyListView backDetailList;//返程-详情列表

    private City fromCity, togoCity;//始发城市,到达城市
    private FlightSegmentAdapter goAdapter;//去程-詳情單程適配器
    private FlightSegmentAdapter backAdapter;//返程-詳情單程適配器
    private FlightServiceResultBean serviceResult;//搜索返回实例
    private FlightServiceVerifyBean verifyBean;//验证返回实例
    private Bundle extras;//参数实例
    /**
     * Read with a default of false, so a missing extra is treated as a round trip and the return
     * card stays visible.
     */
    private boolean isSingle;//是否是单程
    private TextView text1, text2;
    private CardView goLayout, backLayout;
    private ImageView singleIcon, iconBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor2(ContextCompat.getColor(this, R.color.white));
        setContentView(R.layout.activity_flight_air_detail);
        // Must run before the two setup calls, since onResetClicked reads isSingle, the cities and
        // serviceResult stored here.
        readIntentExtras();
        onSureClicked();
        onResetClicked();
    }

    private void readIntentExtras() {
        // Each value is cast directly from the bundle, so every extra must have been put with the
        // matching type or the cast throws ClassCastException.
        extras = getIntent().getExtras();
        serviceResult = (FlightServiceResultBean) extras.get("ServiceResult");
        verifyBean = (FlightServiceVerifyBean) extras.get("Verify");
        fromCity = (City) extras.get("fromCity");
        togoCity = (City) extras.get("togoCity");
        isSingle = extras.getBoolean("isSingle", false);
    }

    private void onSureClicked() {
        backButton = (ImageView) findViewById(R.id.back);
        goCityDetail = (TextView) findViewById(R.id.go_city_detail);
        goFlyTime = (TextView) findViewById(R.id.go_fly_time);
        goDetailList = (MyListView) findViewById(R.id.flight_double_go_detail_list);
        backCityDetail = (TextView) findViewById(R.id.back_city_detail);
        backFlyTime = (TextView) findViewById(R.id.back_fly_time);
        backDetailList = (MyListView) findViewById(R.id.flight_double_back_detail_list);
        goLayout = (CardView) findViewById(R.id.go_layout);
        backLayout = (CardView) findViewById(R.id.back_layout);
        singleIcon = (ImageView) findViewById(R.id.single_icon);
        iconBack = (ImageView) findViewById(R.id.icon_back);
        text1 = (TextView) findViewById(R.id.text_1);
        text2 = (TextView) findViewById(R.id.text_2);
        // Only the back arrow gets a listener; the activity itself is the listener and dispatches
        // by view id in onClick.
        backButton.setOnClickListener(this);
    }

    private void onResetClicked() {
        // A one-way trip hides the return card and both trip icons, while a round trip shows them
        // and switches the icon to the outbound image.
        if (isSingle) {
            backLayout.setVisibility(View.GONE);
            singleIcon.setVisibility(View.GONE);
            iconBack.setVisibility(View.GONE);
            singleIcon.setImageResource(R.mipmap.icon_flight_single);
        } else {
            singleIcon.setVisibility(View.VISIBLE);
            iconBack.setVisibility(View.VISIBLE);
            backLayout.setVisibility(View.VISIBLE);
            singleIcon.setImageResource(R.mipmap.icon_flight_go);
        }
        // Only the part before the first "/" of each short_name is shown. Example: from "AAA/aa"
        // and to "BBB/bb" give "AAA-BBB" for the outbound line and "BBB-AAA" for the return line;
        // a null togoCity or empty name leaves toCity as "", giving "AAA-".
        String toCity = "";
        if (togoCity != null && StringUtils.isNotEmpty(togoCity.short_name)) {
            toCity = togoCity.short_name.split("/")[0];//到达地
        }
        goCityDetail.setText(fromCity.short_name.contains("/") ? fromCity.short_name.split("/")[0] + "-" + toCity : fromCity.short_name + "-" + toCity);
        backCityDetail.setText(toCity + "-" + (fromCity.short_name.contains("/") ? fromCity.short_name.split("/")[0] : fromCity.short_name));

        // Each trip section is filled only when the search result carries that trip; the go
        // adapter gets false and the back adapter true as its third argument.
        if (serviceResult.getGoTrip() != null) {
            goFlyTime.setText(DateUtils.formatMinuteString(serviceResult.getGoTrip().getDuration()));//飞行时间
            goAdapter = new FlightSegmentAdapter(this, serviceResult.getGoTrip().getFlightSegments(), false);
            goDetailList.setAdapter(goAdapter);
        }
        if (serviceResult.getBackTrip() != null) {
            backFlyTime.setText(DateUtils.formatMinuteString(serviceResult.getBackTrip().getDuration()));//飞行时间
            backAdapter = new FlightSegmentAdapter(this, serviceResult.getBackTrip().getFlightSegments(), true);
            backDetailList.setAdapter(backAdapter);
        }
        // These two labels follow whether a return trip exists in the result, independently of
        // isSingle.
        if (serviceResult.getBackTrip() == null) {
            text1.setVisibility(View.GONE);
            text2.setVisibility(View.GONE);
        } else {
            text1.setVisibility(View.VISIBLE);
            text2.setVisibility(View.VISIBLE);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // The click is reported to VdsAgent before the view id is dispatched.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            default:
                break;

        }
    }
}
