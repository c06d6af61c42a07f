/*
 * Flight picker for a ticket change. It reads the date, change data and order info from the
 * intent, shows route and date as a header, and lists the offered flights. selectFlight returns
 * the chosen flight together with all changeable passengers and the date.
 */
package com.elrevex.enterprisehouse100.flight.inland.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.flight.inland.adapter.PlaneChangeAirlineAdapter;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneChangeBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneChangeFlightBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneChangePsBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoOrderBean;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;

/**
 * 改签选择新航班。选中的航班、可改签乘机人和日期返回给改签页
 */
public class PlaneChangeAirlineActivity extends BaseActivity {
    private CalendarDate changeDate;
    private PlaneChangeBean changeBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plane_change_airline);
        // The change page passes the date under the same key the result uses for the flight.
        changeDate = (CalendarDate) getIntent().getExtras().get("");
        // Required: onCreate and selectFlight dereference it without a null check.
        changeBean = (PlaneChangeBean) getIntent().getExtras().get("data");
        PlaneInfoOrderBean orderInfo = (PlaneInfoOrderBean) getIntent().getExtras().get("OrderInfo");

        new ToolbarHelper(this).setTitle("选择改签航班", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView routeView = (TextView) findViewById(R.id.change_airline_route);
        // The header reads like "北京-上海", plus "  MM_dd weekday" when a date is given; without
        // order info it starts empty.
        String route = orderInfo == null ? "" : orderInfo.dept_city + "-" + orderInfo.arr_city;
        if (changeDate != null) {
            route = route + "  " + changeDate.MM_dd + " " + DateUtils.getWeekdayName(changeDate);
        }
        routeView.setText(route);

        ListView listView = (ListView) findViewById(R.id.change_airline_list);
        // A null segment list is shown as an empty list rather than passed on.
        listView.setAdapter(new PlaneChangeAirlineAdapter(this,
                changeBean.changeFlightSegmentList == null ? new ArrayList<PlaneChangeFlightBean>() : changeBean.changeFlightSegmentList));
    }

    /**
     * 选中改签航班，返回改签页
     */
    public void selectFlight(PlaneChangeFlightBean flight) {
        Intent data = new Intent();
        // The chosen flight is stored under the empty-string key.
        data.putExtra("", flight);
        // Every passenger from the change data is returned, copied into a new ArrayList so it goes
        // in as a Serializable list; a null list becomes empty.
        data.putExtra("passenger", changeBean.pasenger == null ? new ArrayList<PlaneChangePsBean>() : new ArrayList<>(changeBean.pasenger));
        // Null here when the intent had no date.
        data.putExtra("CalendarDate", changeDate);
        setResult(RESULT_OK, data);
        finish();
    }
}
