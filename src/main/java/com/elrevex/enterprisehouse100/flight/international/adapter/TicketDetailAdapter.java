/*
 * Flattens the outbound and return segments of one FlightServiceResultBean into a single list for
 * a ListView, with outbound segments first. The constructor records where the outbound part ends.
 * getView uses that boundary to label each row as outbound or return, then fills in the date,
 * route and flight text.
 */
package com.elrevex.enterprisehouse100.flight.international.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightServiceResultBean;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightServiceResultBean.TripBean.FlightSegmentsBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 国际机票填写订单页的行程明细：去程各航段，往返时再列返程各航段
 */
public class TicketDetailAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<FlightSegmentsBean> segments = new ArrayList<>();
    /**
     * Number of outbound segments; positions below this value belong to the outbound trip.
     */
    private int goCount;

    public TicketDetailAdapter(Context context, FlightServiceResultBean serviceResult) {
        this.inflater = LayoutInflater.from(context);
        if (serviceResult.getGoTrip() != null && serviceResult.getGoTrip().getFlightSegments() != null) {
            segments.addAll(serviceResult.getGoTrip().getFlightSegments());
        }
        // Taken before the return segments are appended. For example, 2 outbound and 1 return
        // segment give goCount 2, so rows 0 and 1 read 去程 and row 2 reads 返程. With no outbound
        // trip, goCount is 0 and every row is a return row.
        goCount = segments.size();
        if (serviceResult.getBackTrip() != null && serviceResult.getBackTrip().getFlightSegments() != null) {
            segments.addAll(serviceResult.getBackTrip().getFlightSegments());
        }
    }

    @Override
    public int getCount() {
        return segments.size();
    }

    @Override
    public Object getItem(int position) {
        return segments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are reused when convertView is given, so every text field is set again on each
            // call.
            convertView = inflater.inflate(R.layout.item_intl_ticket_detail, null);
        }
        FlightSegmentsBean segment = segments.get(position);
        ((TextView) convertView.findViewById(R.id.trip_label)).setText(position < goCount ? "去程" : "返程");
        ((TextView) convertView.findViewById(R.id.ticket_date)).setText(segment.getDepDate() + " " + segment.getDepTime() + " - " + segment.getArrTime());
        ((TextView) convertView.findViewById(R.id.ticket_route)).setText(segment.getDepCityName() + " " + segment.getDepAirportName()
                + " → " + segment.getArrCityName() + " " + segment.getArrAirportName());
        ((TextView) convertView.findViewById(R.id.ticket_flight)).setText(segment.getCarrierShortName() + " " + segment.getFlightNum());
        return convertView;
    }
}
