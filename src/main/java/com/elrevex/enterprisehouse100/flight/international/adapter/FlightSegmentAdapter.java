/*
 * Renders the flight segments of a search-result trip, one
 * FlightServiceResultBean.TripBean.FlightSegmentsBean per row, in the same
 * item_flight_double_detail layout that FlightOrderSegmentAdapter uses. getView recycles rows
 * through a view holder kept in the tag and chooses the route line and text sizes from the row's
 * position among the segments. It then fills dates, times, airports, flight duration, flight
 * number and carrier logos from the bean's getters. Logos are fetched from the segment's logo_url
 * through Universal Image Loader's singleton. A code-share segment also shows the
 * operating-carrier line.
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightListUtils;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightServiceResultBean;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

/**
 * 航班列表适配器
 */
public class FlightSegmentAdapter extends BaseAdapter {

    /**
     * Used to resolve colour resources for the transit text.
     */
    private Context context;

    /**
     * Assigned from the constructor argument and read on every getCount and getView call, so it
     * must be non-null. Edits to it show after notifyDataSetChanged.
     */
    private List<FlightServiceResultBean.TripBean.FlightSegmentsBean> segments;

    private LayoutInflater inflater;
    private boolean highlighted;//是否高亮显示

    public FlightSegmentAdapter(Context context, List<FlightServiceResultBean.TripBean.FlightSegmentsBean> data, boolean highlighted) {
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
        // The id is the position itself, so it does not follow a segment when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        FlightSegmentViewHolder holder;
        // With no row to recycle, a new one is inflated and its views are cached in a holder set
        // as the tag. A recycled row reuses its holder, and the bindings below overwrite the
        // earlier segment's values.
        if (view == null) {
            view = inflater.inflate(R.layout.item_flight_double_detail, null);
            holder = new FlightSegmentViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (FlightSegmentViewHolder) view.getTag();
        }
        FlightServiceResultBean.TripBean.FlightSegmentsBean segment = segments.get(i);

        if (highlighted) {
            holder.transitText.setTextColor(ContextCompat.getColor(context, R.color.blue));
        } else {
            holder.transitText.setTextColor(ContextCompat.getColor(context, R.color.blue));
        }

        // A single segment hides the duration with INVISIBLE, which keeps its space in the layout,
        // and shows only the single line with all texts at 14sp. With connections, the duration is
        // shown. The first row gets the start line and transit block, middle rows get the center
        // line and transit block, and the last row gets the end line alone. The journey's outer
        // ends use 14sp and connection sides 12sp. For three segments, row 0 has start at 14sp,
        // row 1 is all 12sp and row 2 has end at 14sp.
        if (segments.size() == 1) {//没有中转
            holder.airlineFlyTime.setVisibility(View.INVISIBLE);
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
            holder.airlineFlyTime.setVisibility(View.VISIBLE);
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

        // A codeShareStatus of "1" shows the operating-carrier row with its logo, the carrier full
        // name, a space and the flight number. Any other value, including null, hides all three
        // views.
        if ("1".equals(segment.getCodeShareStatus())) {
            //代码共享
            holder.realAirlineLayout.setVisibility(View.VISIBLE);
            holder.realAirlineLogo.setVisibility(View.VISIBLE);
            holder.realAirlineName.setVisibility(View.VISIBLE);
            holder.realAirlineName.setText(segment.getCarrierFullName() + " " + segment.getFlightNum());
        } else {
            holder.realAirlineLayout.setVisibility(View.GONE);
            holder.realAirlineLogo.setVisibility(View.GONE);
            holder.realAirlineName.setVisibility(View.GONE);
        }


        // getDepDate and getArrDate go straight to FlightListUtils.parseDate and are shown as
        // month-day plus weekday. getDepTime and getArrTime are displayed exactly as returned.
        CalendarDate departDate = FlightListUtils.parseDate(segment.getDepDate());
        CalendarDate arriveDate = FlightListUtils.parseDate(segment.getArrDate());
        holder.startDate.setText(departDate.getMonth() + "-" + departDate.getDay() + " " + DateUtils.getWeekdayName(departDate));
        holder.endDate.setText(arriveDate.getMonth() + "-" + arriveDate.getDay() + " " + DateUtils.getWeekdayName(arriveDate));
        holder.startTime.setText(segment.getDepTime());
        holder.endTime.setText(segment.getArrTime());
        //候机楼处理，有候机楼时才显示
        if (StringUtils.isNotEmpty(segment.getDepTerminal())) {
            holder.startCity.setText(segment.getDepAirportName() + segment.getDepTerminal());
        } else {
            holder.startCity.setText(segment.getDepAirportName());
        }
        if (StringUtils.isNotEmpty(segment.getArrTerminal())) {
            holder.endCity.setText(segment.getArrAirportName() + segment.getArrTerminal());
        } else {
            holder.endCity.setText(segment.getArrAirportName());
        }
        // getDuration is read as whole minutes and converted to milliseconds for
        // DateUtils.formatMillisDuration, so "135" becomes 135 × 60 × 1000 = 8,100,000 ms. A null
        // or non-numeric duration makes Long.parseLong throw NumberFormatException.
        holder.airlineFlyTime.setText(DateUtils.formatMillisDuration(Long.parseLong(segment.getDuration()) * 60 * 1000));
        // Carrier short name and flight number are joined with no separator.
        holder.airlineName.setText(segment.getCarrierShortName()+ segment.getFlightNum());
        //加载航空公司logo图标
        ImageLoader.getInstance().displayImage(segment.getLogo_url(), holder.airlineLogo);
        // The same logo_url is loaded into both logo views. displayImage loads asynchronously, so
        // a logo can appear after the row is already on screen.
        ImageLoader.getInstance().displayImage(segment.getLogo_url(), holder.realAirlineLogo);
        holder.flightType.setText("机型: " + segment.getPlaneTypeName());
        // The transit block shows this segment's arrival city, where the connection happens. It is
        // visible only on the first and middle rows of a multi-segment trip.
        holder.transitCity.setText(segment.getArrCityName());
        // Layover time is not computed, and the field is cleared so a recycled row shows none.
        holder.transitFlyTime.setText("");
        return view;
    }


    /**
     * Holds the row's views, looked up once when the row is inflated, so that rebinding a recycled
     * row needs no further findViewById calls.
     */
    class FlightSegmentViewHolder {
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

        public FlightSegmentViewHolder(View view) {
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
