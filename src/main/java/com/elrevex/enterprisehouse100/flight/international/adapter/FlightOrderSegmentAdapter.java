/*
 * Supplies rows for a list of an order's flight segments, one FlightOrderSegmentBean per row, all
 * drawn with the item_flight_double_detail layout. getView reuses a recycled row through the view
 * holder stored in its tag. It then picks the route-line graphic and text sizes from the row's
 * position: the only segment, the first, a middle one or the last. Finally it fills airline,
 * dates, times, airports and the connection city from the segment. The highlighted flag fixed at
 * construction switches the transit text colour between light green and blue.
 */
package com.elrevex.enterprisehouse100.flight.international.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightListUtils;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderSegmentBean;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.ArrayList;

/**
 * 航班列表适配器
 */
public class FlightOrderSegmentAdapter extends BaseAdapter {

    /**
     * Used to resolve colour resources while binding rows.
     */
    private Context context;

    /**
     * Assigned from the constructor argument and read on every getCount and getView call, so it
     * must be non-null. Changes to it appear once the list is notified through
     * notifyDataSetChanged.
     */
    private ArrayList<FlightOrderSegmentBean> segments;

    private LayoutInflater inflater;
    /**
     * True colours the transit text light green; false colours it blue.
     */
    private boolean highlighted;//是否高亮显示

    public FlightOrderSegmentAdapter(Context context, ArrayList<FlightOrderSegmentBean> data, boolean highlighted) {
        this.context = context;
        this.segments = data;
        this.highlighted = highlighted;
        // Created once from the constructor's context and reused for every newly inflated row.
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return segments.size();
    }

    @Override
    public Object getItem(int i) {
        return segments.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids do not stay attached to a segment when the list
        // changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        FlightOrderSegmentViewHolder holder;
        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // views are cached in a holder kept as the tag. Otherwise the cached holder is reused, and
        // the values below overwrite the ones from the earlier segment.
        if (view == null) {
            view = inflater.inflate(R.layout.item_flight_double_detail, null);
            holder = new FlightOrderSegmentViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (FlightOrderSegmentViewHolder) view.getTag();
        }
        FlightOrderSegmentBean segment = segments.get(i);

        if (highlighted) {
            holder.transitText.setTextColor(ContextCompat.getColor(context, R.color.light_green));
        } else {
            holder.transitText.setTextColor(ContextCompat.getColor(context, R.color.blue));
        }

        // A single segment means no connection: only the single line shows and all four texts are
        // 14sp. With connections, the first row gets the start line and transit block, the last
        // row gets the end line and no transit block, and rows between get the center line and
        // transit block. The journey's outer ends are drawn at 14sp and the connection side at
        // 12sp. For three segments, row 0 has start at 14sp and end at 12sp, row 1 is all 12sp,
        // and row 2 has start at 12sp and end at 14sp.
        if (segments.size() == 1) {//没有中转
            holder.singleLine.setVisibility(View.VISIBLE);
            holder.startLine.setVisibility(View.GONE);
            holder.endLine.setVisibility(View.GONE);
            holder.centerLine.setVisibility(View.GONE);
            holder.transitLayout.setVisibility(View.GONE);

            holder.startTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.startCity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.endTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.endCity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } else {
            holder.singleLine.setVisibility(View.GONE);
            if (i == 0) {
                holder.startLine.setVisibility(View.VISIBLE);
                holder.endLine.setVisibility(View.GONE);
                holder.centerLine.setVisibility(View.GONE);
                holder.transitLayout.setVisibility(View.VISIBLE);

                holder.startTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                holder.startCity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                holder.endTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                holder.endCity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            } else if (i == segments.size() - 1) {
                holder.transitLayout.setVisibility(View.GONE);
                holder.endLine.setVisibility(View.VISIBLE);
                holder.startLine.setVisibility(View.GONE);
                holder.centerLine.setVisibility(View.GONE);

                holder.startTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                holder.startCity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                holder.endTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                holder.endCity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            } else {
                holder.transitLayout.setVisibility(View.VISIBLE);
                holder.endLine.setVisibility(View.GONE);
                holder.startLine.setVisibility(View.GONE);
                holder.centerLine.setVisibility(View.VISIBLE);

                holder.startTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                holder.startCity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                holder.endTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                holder.endCity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }
        }

        // The operating-carrier line shows when any of carrier, carrier_ail or carrier_ail_name is
        // non-empty. Its text is carrier_ail_name, a space, then carrier. Its logo stays hidden in
        // both cases.
        if (!StringUtils.isNotEmpty(segment.carrier)
                && !StringUtils.isNotEmpty(segment.carrier_ail)
                && !StringUtils.isNotEmpty(segment.carrier_ail_name)) {
            holder.realAirlineLayout.setVisibility(View.GONE);
            holder.realAirlineLogo.setVisibility(View.GONE);
            holder.realAirlineName.setVisibility(View.GONE);
        } else {
            holder.realAirlineLayout.setVisibility(View.VISIBLE);
            holder.realAirlineLogo.setVisibility(View.GONE);
            holder.realAirlineName.setVisibility(View.VISIBLE);
            holder.realAirlineName.setText(segment.carrier_ail_name + " " + segment.carrier);
        }


        // org_time and dst_time must contain "T". The part before it goes to
        // FlightListUtils.parseDate and is shown as month-day plus the weekday name, and the part
        // after it supplies the clock time.
        CalendarDate departDate = FlightListUtils.parseDate(segment.org_time.split("T")[0]);
        CalendarDate arriveDate = FlightListUtils.parseDate(segment.dst_time.split("T")[0]);
        holder.startDate.setText(departDate.getMonth() + "-" + departDate.getDay() + " " + DateUtils.getWeekdayName(departDate));
        holder.endDate.setText(arriveDate.getMonth() + "-" + arriveDate.getDay() + " " + DateUtils.getWeekdayName(arriveDate));
        // Takes the first five characters of the time part, so "HH:mm:ss" shows as "HH:mm". A time
        // part shorter than five characters makes substring throw.
        String startTime = segment.org_time.split("T")[1].substring(0, 5);
        String endTime = segment.dst_time.split("T")[1].substring(0, 5);
        holder.startTime.setText(startTime);
        holder.endTime.setText(endTime);
        // Airport name and terminal are joined with no separator and no empty check.
        holder.startCity.setText(segment.org_name + segment.org_terminal);
        holder.endCity.setText(segment.dst_name + segment.dst_terminal);
        holder.airlineFlyTime.setText(FlightListUtils.formatDuration(segment.duration_hour_minute));
        holder.airlineName.setText(segment.airline_name + segment.flight_no);
        //加载航空公司logo图标
        holder.airlineLogo.setImageResource(FlightListUtils.getAirlineLogo(segment.airline_name));
        holder.flightType.setText("机型: " + segment.plan_style);
        // The transit block names this segment's destination city, which is the connection point.
        // The block is visible only on the first and middle rows, so the last row's destination
        // never shows there.
        holder.transitCity.setText(segment.dst_city_name);
        // No layover time is computed, and the field is cleared so a recycled row shows none.
        holder.transitFlyTime.setText("");
        return view;
    }


    /**
     * Holds the row's views, looked up once per inflated row, so that rebinding a recycled row
     * needs no further findViewById calls.
     */
    class FlightOrderSegmentViewHolder {
        private RelativeLayout startLine;
        private RelativeLayout centerLine;
        private RelativeLayout endLine;
        private RelativeLayout singleLine;
        private TextView startTime;
        private TextView startCity;
        private TextView startDate;
        private TextView endDate;
        private TextView endTime;
        private TextView endCity;
        private TextView airlineFlyTime;
        private TextView airlineName;
        private RelativeLayout realAirlineLayout;
        private TextView realAirlineName;
        private TextView flightType;
        private RelativeLayout transitLayout;
        private TextView transitCity;
        private TextView transitFlyTime;
        private ImageView airlineLogo;
        private ImageView realAirlineLogo;
        private TextView transitText;

        public FlightOrderSegmentViewHolder(View view) {
            this.startLine = view.findViewById(R.id.start_line);
            this.centerLine = view.findViewById(R.id.center_line);
            this.endLine = view.findViewById(R.id.end_line);
            this.singleLine = view.findViewById(R.id.single_line);
            this.startTime = view.findViewById(R.id.start_time);
            this.startCity = view.findViewById(R.id.start_city);
            this.startDate = view.findViewById(R.id.start_date);
            this.endDate = view.findViewById(R.id.end_date);
            this.endTime = view.findViewById(R.id.end_time);
            this.endCity = view.findViewById(R.id.end_city);
            this.airlineFlyTime = view.findViewById(R.id.airline_fly_time);
            this.airlineName = view.findViewById(R.id.airline_name);
            this.realAirlineLayout = view.findViewById(R.id.real_airline_layout);
            this.realAirlineName = view.findViewById(R.id.real_airline_name);
            this.flightType = view.findViewById(R.id.flight_type);
            this.transitLayout = view.findViewById(R.id.transit_layout);
            this.transitCity = view.findViewById(R.id.transit_city);
            this.transitFlyTime = view.findViewById(R.id.transit_fly_time);
            this.airlineLogo = view.findViewById(R.id.airline_logo);
            this.realAirlineLogo = view.findViewById(R.id.real_airline_logo);
            this.transitText = view.findViewById(R.id.transit_text);

        }
    }

}
