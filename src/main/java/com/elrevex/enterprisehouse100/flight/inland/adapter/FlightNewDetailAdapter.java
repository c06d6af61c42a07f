/*
 * Renders the details of one flight as a single-row list from a PlaneDetail. The row holds dates,
 * times, airports with terminals, airline with logo, an optional stop-over line, an optional
 * operating-carrier line, and a meal and on-time line. The two setters change display state and
 * then rebind the row. The flight type override is shown only while the real airline line is on.
 * Each visibility is set in both branches, so a recycled row never keeps state from an earlier
 * bind.
 */
package com.elrevex.enterprisehouse100.flight.inland.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneDetail;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightListUtils;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.StringUtils;

/**
 * 机票详情
 */
public class FlightNewDetailAdapter extends RecyclerView.Adapter<FlightNewDetailAdapter.DetailViewHolder> {

    public Context context;
    public PlaneDetail planeDetail;
    /**
     * Changed only by setRealAirline. While false, the real airline row is hidden and
     * flightTypeOverride is ignored.
     */
    private boolean showRealAirline;
    private String realAirlineName;
    /**
     * Replaces planeDetail.flight_type only while showRealAirline is true. If empty, the plain
     * flight type is shown instead.
     */
    private String flightTypeOverride;

    public FlightNewDetailAdapter(Context context, PlaneDetail planeDetail) {
        this.context = context;
        this.planeDetail = planeDetail;
    }

    @Override
    public DetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_flight_detail, parent, false);
        return new DetailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DetailViewHolder h, int i) {
        // With a stop city, the fly time and the transit row are shown. Without one, the fly time
        // turns INVISIBLE and keeps its space, while the transit row turns GONE and collapses. The
        // transit text is cleared so it cannot carry over.
        if (StringUtils.isNotEmpty(planeDetail.stop_city_name)) {
            h.airlineFlyTime.setVisibility(View.VISIBLE);
            h.transitLayout.setVisibility(View.VISIBLE);
            h.transitCity.setText("经停 " + planeDetail.stop_city_name);
        } else {
            h.airlineFlyTime.setVisibility(View.INVISIBLE);
            h.transitLayout.setVisibility(View.GONE);
            h.transitCity.setText("");
        }

        if (showRealAirline) {
            h.realAirlineLayout.setVisibility(View.VISIBLE);
            h.realAirlineNameView.setVisibility(View.VISIBLE);
            h.realAirlineNameView.setText(realAirlineName);
            // The override wins only if it is non-empty. Otherwise the detail's own flight type is
            // used.
            if (StringUtils.isNotEmpty(flightTypeOverride)) {
                h.flightType.setText(flightTypeOverride);
            } else {
                h.flightType.setText(planeDetail.flight_type);
            }
        } else {
            h.realAirlineLayout.setVisibility(View.GONE);
            h.realAirlineNameView.setVisibility(View.GONE);
            h.flightType.setText(planeDetail.flight_type);
        }

        // Both parsed dates are used without a null check, so dept_date and arrive_date must be in
        // a form parseDate accepts.
        CalendarDate startDate = FlightListUtils.parseDate(planeDetail.dept_date);
        CalendarDate endDate = FlightListUtils.parseDate(planeDetail.arrive_date);
        // Dates are shown as month, "-", day, a space, then the weekday name from DateUtils.
        h.startDate.setText(startDate.getMonth() + "-" + startDate.getDay() + " " + DateUtils.getWeekdayName(startDate));
        h.endDate.setText(endDate.getMonth() + "-" + endDate.getDay() + " " + DateUtils.getWeekdayName(endDate));
        h.startTime.setText(planeDetail.start_time);
        h.endTime.setText(planeDetail.end_time);
        // Airport and terminal are joined with no separator, and so are airline name and flight
        // number below.
        h.startCity.setText(planeDetail.dept_airport + planeDetail.dept_terminal);
        h.endCity.setText(planeDetail.arrive_airport + planeDetail.arrive_terminal);
        h.airlineFlyTime.setText(planeDetail.travel_time);
        h.airlineName.setText(planeDetail.airline_name + planeDetail.flight_no);
        // The logo is chosen from the airline name, not from the flight number.
        h.airlineLogo.setImageResource(FlightListUtils.getAirlineLogo(planeDetail.airline_name));
        // Meal status and punctuality share one line. correct is appended as given, with no unit
        // added, or "-" when it is empty.
        String correct = StringUtils.isNotEmpty(planeDetail.correct) ? planeDetail.correct : "-";
        if (planeDetail.has_meal)
            h.flightFood.setText("有餐食  准点率" + correct);
        else
            h.flightFood.setText("无餐食  准点率" + correct);
    }

    @Override
    public int getItemCount() {
        // Always one row, since the adapter shows only this single planeDetail.
        return 1;
    }

    /**
     * Stores the flag and the carrier name, then rebinds. With show false the row is hidden
     * whatever name is passed.
     */
    public void setRealAirline(boolean show, String realCarrier) {
        showRealAirline = show;
        realAirlineName = realCarrier;
        notifyDataSetChanged();
    }

    /**
     * Stores the override and rebinds. It has a visible effect only while the real airline line is
     * shown.
     */
    public void setFlightType(String flightType) {
        this.flightTypeOverride = flightType;
        notifyDataSetChanged();
    }

    class DetailViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout startLine, centerLine, endLine, singleLine;
        private TextView startDate, startTime, startCity, endDate, endTime, endCity, airlineFlyTime,
                airlineName, flightType, transitCity, transitFlyTime, realAirlineNameView;
        private ImageView airlineLogo;
        private RelativeLayout transitLayout, realAirlineLayout;
        private TextView flightFood;

        /**
         * Looks up every view once when a row is inflated, so binding reads fields instead of
         * searching the layout.
         */
        public DetailViewHolder(View view) {
            super(view);
            startLine = (RelativeLayout) view.findViewById(R.id.start_line);
            centerLine = (RelativeLayout) view.findViewById(R.id.center_line);
            endLine = (RelativeLayout) view.findViewById(R.id.end_line);
            singleLine = (RelativeLayout) view.findViewById(R.id.single_line);
            startDate = (TextView) view.findViewById(R.id.start_date);
            startTime = (TextView) view.findViewById(R.id.start_time);
            startCity = (TextView) view.findViewById(R.id.start_city);
            endDate = (TextView) view.findViewById(R.id.end_date);
            endTime = (TextView) view.findViewById(R.id.end_time);
            endCity = (TextView) view.findViewById(R.id.end_city);
            airlineFlyTime = (TextView) view.findViewById(R.id.airline_fly_time);
            airlineName = (TextView) view.findViewById(R.id.airline_name);
            airlineLogo = (ImageView) view.findViewById(R.id.airline_logo);
            flightType = (TextView) view.findViewById(R.id.flight_type);
            transitLayout = (RelativeLayout) view.findViewById(R.id.transit_layout);
            transitCity = (TextView) view.findViewById(R.id.transit_city);
            transitFlyTime = (TextView) view.findViewById(R.id.transit_fly_time);
            realAirlineLayout = (RelativeLayout) view.findViewById(R.id.real_airline_layout);
            realAirlineNameView = (TextView) view.findViewById(R.id.real_airline_name);
            flightFood = (TextView) view.findViewById(R.id.flight_food);
        }
    }
}
