/*
 * Shows the flight segments of an international order in an outbound section and a return section.
 * Segments are split by voyage_no and both sections are filled. The return section, with its
 * related icons and labels, is then hidden unless the order is not single and has return segments.
 */
package com.elrevex.enterprisehouse100.flight.international.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.flight.international.adapter.FlightOrderSegmentAdapter;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderBean;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderSegmentBean;

import java.util.ArrayList;

/**
 * 国际机票订单的航班详情：去程航段，往返订单再列返程航段（voyage_no 为 "2"）
 */
public class FlightDoubleInfoDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flight_air_detail);
        FlightOrderBean order = (FlightOrderBean) getIntent().getExtras().get("OrderData");
        boolean isSingle = getIntent().getBooleanExtra("isSingle", false);

        // The activity itself is the click listener, and onClick below finishes when the back view
        // is tapped.
        findViewById(R.id.back).setOnClickListener(this);
        ArrayList<FlightOrderSegmentBean> goSegments = new ArrayList<>();
        ArrayList<FlightOrderSegmentBean> backSegments = new ArrayList<>();
        if (order.service_order.international_flight_segments != null) {
            for (FlightOrderSegmentBean segment : order.service_order.international_flight_segments) {
                // Only voyage_no "2" counts as return. Any other value, including null, goes to
                // the outbound list.
                if ("2".equals(segment.voyage_no)) {
                    backSegments.add(segment);
                } else {
                    goSegments.add(segment);
                }
            }
        }
        // A round-trip order with no return segments still shows only the outbound section.
        boolean hasBack = !isSingle && backSegments.size() > 0;
        // A city name without a slash is shown whole, and a null one becomes an empty string.
        String fromCity = cityName(order.service_order.dept_city);
        String toCity = cityName(order.service_order.arr_city);

        ((TextView) findViewById(R.id.go_city_detail)).setText(fromCity + "-" + toCity);
        ((TextView) findViewById(R.id.go_fly_time)).setText(FlightListUtils.formatDuration(order.service_order.org_all_time));
        ((ListView) findViewById(R.id.flight_double_go_detail_list)).setAdapter(new FlightOrderSegmentAdapter(this, goSegments, false));
        ((TextView) findViewById(R.id.back_city_detail)).setText(toCity + "-" + fromCity);
        ((TextView) findViewById(R.id.back_fly_time)).setText(FlightListUtils.formatDuration(order.service_order.dst_all_time));
        ((ListView) findViewById(R.id.flight_double_back_detail_list)).setAdapter(new FlightOrderSegmentAdapter(this, backSegments, true));

        // The return views are filled even when they are hidden, so visibility alone decides what
        // the user sees.
        findViewById(R.id.back_layout).setVisibility(hasBack ? View.VISIBLE : View.GONE);
        findViewById(R.id.single_icon).setVisibility(hasBack ? View.VISIBLE : View.GONE);
        findViewById(R.id.icon_back).setVisibility(hasBack ? View.VISIBLE : View.GONE);
        findViewById(R.id.text_1).setVisibility(hasBack ? View.VISIBLE : View.GONE);
        findViewById(R.id.text_2).setVisibility(hasBack ? View.VISIBLE : View.GONE);
    }

    // "A/B" 显示为 "A"
    private static String cityName(String city) {
        return city == null ? "" : city.split("/")[0];
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }
}
