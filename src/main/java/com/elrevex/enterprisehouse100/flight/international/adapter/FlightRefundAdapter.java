/*
 * Renders the segments of an international order, one row per segment. Each row shows a go or
 * return label, the departure and arrival times, the route and the flight number. Every field is
 * rewritten on each getView call, so recycled rows carry no stale text.
 */
package com.elrevex.enterprisehouse100.flight.international.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderSegmentBean;

import java.util.List;

/**
 * 国际机票订单（及退票页）的机票列表：每个航段一行
 */
public class FlightRefundAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<FlightOrderSegmentBean> segments;

    public FlightRefundAdapter(Context context, List<FlightOrderSegmentBean> segments) {
        this.inflater = LayoutInflater.from(context);
        this.segments = segments;
    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        return segments == null ? 0 : segments.size();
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
            convertView = inflater.inflate(R.layout.item_intl_ticket_detail, null);
        }
        FlightOrderSegmentBean segment = segments.get(position);
        ((TextView) convertView.findViewById(R.id.trip_label)).setText("2".equals(segment.voyage_no) ? "返程" : "去程");
        ((TextView) convertView.findViewById(R.id.ticket_date)).setText(formatTime(segment.org_time) + " - " + formatTime(segment.dst_time));
        ((TextView) convertView.findViewById(R.id.ticket_route)).setText(segment.org_city_name + " " + segment.org_name
                + " → " + segment.dst_city_name + " " + segment.dst_name);
        ((TextView) convertView.findViewById(R.id.ticket_flight)).setText(segment.airline_name + " " + segment.flight_no);
        return convertView;
    }

    // "2018-01-01T08:30:00" 显示为 "2018-01-01 08:30"
    private static String formatTime(String time) {
        if (time == null) {
            return "";
        }
        String text = time.replace("T", " ");
        // After the T is replaced, only the first 16 characters are kept; shorter strings pass
        // through whole. A null time gives an empty string.
        return text.length() > 16 ? text.substring(0, 16) : text;
    }
}
