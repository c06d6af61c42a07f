/*
 * Fills one list row per flight offered as a change option, showing times, airports with
 * terminals, airline logo, fare, cabin, a stop marker, a code-share label and flight number with
 * aircraft type. Child views are found once per inflated row and cached in a holder kept as the
 * view's tag, so recycled rows skip the lookups. Tapping a row hands that flight to the hosting
 * PlaneChangeAirlineActivity through selectFlight, so the adapter must be created with that
 * activity as its context. setFlights swaps the backing list and redraws.
 */
package com.elrevex.enterprisehouse100.flight.inland.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneChangeAirlineActivity;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneChangeFlightBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

public class PlaneChangeAirlineAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Stored as given, not copied; getCount calls size on it, so it must be non-null whenever the
     * list is drawn.
     */
    private List<PlaneChangeFlightBean> flights;
    public PlaneChangeAirlineAdapter(Context context, List<PlaneChangeFlightBean> flights){
        this.context = context;
        this.flights = flights;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the list reference and makes the attached list view re-query count and rows.
     */
    public void setFlights(List<PlaneChangeFlightBean> flights){
        this.flights = flights;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return flights.size();
    }

    @Override
    public Object getItem(int i) {
        return flights.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it does not identify a flight across setFlights calls.
        return i;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup viewGroup) {
        PlaneChangeAirlineHolder holder;
        // Inflate and build a holder only when the list gives no recycled row; a recycled row
        // already carries its holder as its tag.
        if (contentView == null){
            contentView = inflater.inflate(R.layout.item_lv_plane_service,null);
            holder = new PlaneChangeAirlineHolder(contentView);
            contentView.setTag(holder);
        } else{
            holder = (PlaneChangeAirlineHolder)contentView.getTag();
        }

        // Final so the click listener created below captures this row's flight rather than
        // whatever the row shows later.
        final PlaneChangeFlightBean flight = flights.get(position);

        holder.startTimeView.setText(flight.startTime);
        holder.endTimeView.setText(flight.endTime);
        // The terminal is appended directly after the formatted place; when formatPlace returns an
        // empty string only the terminal text is shown.
        holder.startAirportView.setText(formatPlace(flight.startPlace) + flight.dptTerminal);
        holder.endAirportView.setText(formatPlace(flight.endPlace) + flight.arrTerminal);
        // The image is loaded asynchronously from logo_url and placed into the row's ImageView
        // when it arrives.
        ImageLoader.getInstance().displayImage(flight.logo_url,holder.logoIcon);
        // Concatenating with an empty string turns the numeric fee into its text form.
        holder.costView.setText("" + flight.allFee);
        holder.discountView.setText(flight.cabin);

        // When stopFlightInfo is null neither view's visibility is set here, so a recycled row
        // keeps the visibility left by the flight it showed before.
        if (flight.stopFlightInfo != null){
            if ("".equals(flight.stopFlightInfo.stopTypeDesc)){
                holder.passView.setVisibility(View.VISIBLE);
                holder.pauseIcon.setVisibility(View.VISIBLE);
            } else{
                holder.passView.setVisibility(View.GONE);
                holder.pauseIcon.setVisibility(View.GONE);
            }
        }


        if (flight.share) {// 共享航班
            holder.shareView.setVisibility(View.VISIBLE);
        } else {
            holder.shareView.setVisibility(View.GONE);
        }
        holder.planeTypeView.setText(flight.flight + flight.flightNo + " " + flight.flightType);

        // A new listener is set on every bind, replacing the previous one, so a tap always refers
        // to the flight currently shown.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                // Reports the click to the GrowingIO analytics agent before the app handles it.
                VdsAgent.onClick(this, view);
                ((PlaneChangeAirlineActivity)context).selectFlight(flight);
            }
        });

        return contentView;
    }

    /**
     * Returns an empty string when StringUtils.isEmpty reports the input empty, so the caller's
     * concatenation gets no place text in that case.
     */
    private String formatPlace(String s){
        String place = "";
        if (StringUtils.isEmpty(s)) return place;
        if (s.contains("")){
            place = s.replace("", "");
        }else {
            place = s;
        }
        return place;
    }

    /**
     * Caches the row's child views so getView does not call findViewById on every bind.
     */
    class PlaneChangeAirlineHolder{
        private TextView startTimeView;
        private TextView endTimeView;
        private TextView startAirportView;
        private TextView endAirportView;
        private ImageView pauseIcon;
        private TextView passView;
        private TextView costView;
        private TextView discountView;
        private ImageView logoIcon;
        private TextView planeTypeView;
        private TextView shareView;

        public PlaneChangeAirlineHolder(View v){
            startTimeView = (TextView)v.findViewById(R.id.plane_service_tv_start);//出发时间
            endTimeView = (TextView) v.findViewById(R.id.plane_service_tv_end);//到达时间
            startAirportView = (TextView) v.findViewById(R.id.plane_service_tv_start_airport);
            endAirportView = (TextView) v.findViewById(R.id.plane_service_tv_end_airport);
            pauseIcon = (ImageView) v.findViewById(R.id.pause_icon);
            passView = (TextView)v.findViewById(R.id.plane_service_pass);//经停
            costView = (TextView) v.findViewById(R.id.plane_service_tv_cost);//费用
            discountView = (TextView)v.findViewById(R.id.plane_service_tv_discount);//折扣
            logoIcon = (ImageView)v.findViewById(R.id.plane_service_iv_icon);//航班logo
            planeTypeView = (TextView)v.findViewById(R.id.plane_service_tv_plane_type);//飞机类型
            shareView = (TextView)v.findViewById(R.id.plane_service_share);//是否共享
        }
    }
}
