/*
 * Lists international flight search results as rows of item_inlt_flight_service, one
 * FlightServiceResultBean per row. isDouble picks which leg of each result a row describes, the
 * back trip when true and the go trip otherwise, and also which activity type receives the
 * selection. A row shows the price, the departure from the leg's first segment and the arrival
 * from its last segment. It also shows a stop summary from the segment count, carrier and flight
 * number, duration, code-share and day-crossing badges, and the airline logo loaded through the
 * shared Universal Image Loader instance. A row click is handled by a
 * FlightServiceItemClickListener built with this adapter and the position, and onServiceClicked
 * hands the whole result bean to the activity.
 */
package com.elrevex.enterprisehouse100.flight.international.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightDoubleServiceActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightServiceActivity;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightServiceResultBean;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;
import java.util.regex.Pattern;

public class FlightServiceAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Assigned in getView only when a new row is inflated but used for every row, so at least one
     * inflation must happen before any logo is displayed.
     */
    private ImageLoader imageLoader;
    private List<FlightServiceResultBean> services;
    /**
     * Selects both the leg shown in each row and the activity type the context is cast to on
     * selection.
     */
    private boolean isDouble;

    public FlightServiceAdapter(Context context, List<FlightServiceResultBean> services, boolean isDouble) {
        this.context = context;
        this.services = services;
        this.isDouble = isDouble;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return services.size();
    }

    @Override
    public Object getItem(int position) {
        return services.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FlightServiceViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_inlt_flight_service, null);
            imageLoader = ImageLoader.getInstance();
            viewHolder = new FlightServiceViewHolder(convertView);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (FlightServiceViewHolder) convertView.getTag();
        }
        // The price is shown as returned by getRy_price, with a currency sign prefixed.
        viewHolder.priceText.setText("¥" + services.get(position).getRy_price());

        // The chosen leg must be non-null and hold at least one segment, since
        // getFlightSegments().get(0) below throws otherwise.
        FlightServiceResultBean.TripBean trip;
        if (isDouble) {
            trip = services.get(position).getBackTrip();
        } else {
            trip = services.get(position).getGoTrip();
        }
        // The label looks at the result's back trip, whichever leg the row shows. It switches to
        // the round-trip wording only when the back trip exists and has more than one segment.
        if ((services.get(position).getBackTrip() != null) && (services.get(position).getBackTrip().getFlightSegments().size() > 1)) {
            viewHolder.priceExplainText.setText("含税往返总价");
        } else {
            viewHolder.priceExplainText.setText("含税总价");
        }
        // First and last segments of the leg; for a direct leg both are the same bean.
        FlightServiceResultBean.TripBean.FlightSegmentsBean segmentsBean0 = trip.getFlightSegments().get(0);
        FlightServiceResultBean.TripBean.FlightSegmentsBean segmentsBean1 = trip.getFlightSegments().get(trip.getFlightSegments().size() - 1);

        // One segment shows the direct arrow and no stop text. Two show the change arrow and the
        // first segment's arrival city, which is where the connection happens. Three or more show
        // fixed multi-stop text.
        if (trip.getFlightSegments().size() == 1) {
            viewHolder.arrowImage.setImageResource(R.mipmap.icon_arrow_flight_start);
            viewHolder.passText.setText("");
        } else if (trip.getFlightSegments().size() == 2) {
            viewHolder.arrowImage.setImageResource(R.mipmap.icon_arrow_flight_change);
            if (StringUtils.isNotEmpty(segmentsBean0.getArrCityName())) {
                viewHolder.passText.setText(segmentsBean0.getArrCityName());
            } else {
                viewHolder.passText.setText("");
            }
        } else {
            viewHolder.arrowImage.setImageResource(R.mipmap.icon_arrow_flight_change);
            viewHolder.passText.setText("经停多次");
        }
        if (StringUtils.isNotEmpty(segmentsBean0.getDepTime())) {
            viewHolder.startTimeText.setText(segmentsBean0.getDepTime());
        } else {
            viewHolder.startTimeText.setText("");
        }

        // The parts are joined with no separator, and Java string concatenation turns any null
        // part into the text null.
        viewHolder.startAirportText.setText(segmentsBean0.getDepAirportCode() + segmentsBean0.getDepAirportName() + segmentsBean0.getDepTerminal());

        if (StringUtils.isNotEmpty(segmentsBean1.getArrTime())) {
            viewHolder.endTimeText.setText(segmentsBean1.getArrTime());
        } else {
            viewHolder.endTimeText.setText("");
        }

        // Arrival shows the last segment's city name rather than its airport name, after a leading
        // space.
        viewHolder.endAirportText.setText(" " + segmentsBean1.getArrAirportCode() + segmentsBean1.getArrCityName() + segmentsBean1.getArrTerminal());
        imageLoader.displayImage(segmentsBean0.getLogo_url(), viewHolder.airlineIcon);

        // Carriers are compared after removing whitespace, and the stripped names are written back
        // into both beans. The duration is in minutes: "125" becomes 7,500,000 ms. A non-numeric
        // duration throws NumberFormatException. Details and duration are only filled when the first
        // carrier name is non-empty, and are cleared otherwise.
        if (!TextUtils.isEmpty(segmentsBean0.getCarrierShortName())) {
            Pattern pattern = Pattern.compile("\\s*|\t|\r|\n");
            segmentsBean0.setCarrierShortName(pattern.matcher(segmentsBean0.getCarrierShortName()).replaceAll(""));
            // Only segmentsBean0's carrier name is checked above, so segmentsBean1's must also be
            // non-null here.
            segmentsBean1.setCarrierShortName(pattern.matcher(segmentsBean1.getCarrierShortName()).replaceAll(""));
            if (segmentsBean0.getCarrierShortName().equals(segmentsBean1.getCarrierShortName())) {
                viewHolder.detailsText.setText(segmentsBean0.getCarrierShortName() + segmentsBean0.getFlightNum() + " | ");
                long duration = Long.parseLong(trip.getDuration()) * 60 * 1000;
                viewHolder.durationText.setText(DateUtils.formatMillisDuration(duration));
            } else {
                viewHolder.detailsText.setText(segmentsBean0.getCarrierShortName() + "...等 | ");
                long duration = Long.parseLong(trip.getDuration()) * 60 * 1000;
                viewHolder.durationText.setText(DateUtils.formatMillisDuration(duration));
            }
        } else {
            viewHolder.detailsText.setText("");
            viewHolder.durationText.setText("");
        }
        // Only the first segment's code-share flag is read, and the badge shows only for the
        // string 1.
        if ("1".equals(trip.getFlightSegments().get(0).getCodeShareStatus())) {
            viewHolder.codeShareText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.codeShareText.setVisibility(View.GONE);
        }
        // A non-zero crossDays shows as a plus sign and the count, so 1 becomes +1.
        if(trip.getCrossDays() == 0){
            viewHolder.daysText.setVisibility(View.GONE);
        }else{
            viewHolder.daysText.setVisibility(View.VISIBLE);
            viewHolder.daysText.setText("+" + trip.getCrossDays());
        }
        // Replaced on every bind so that a recycled row is tied to its current position.
        convertView.setOnClickListener(new FlightServiceItemClickListener(this, position));

        return convertView;
    }

    // Called by the row click listener
    final void onServiceClicked(int position, View v) {
        // The whole result bean is passed, with both of its trips, not only the leg this row
        // showed.
        if (isDouble) {
            ((FlightDoubleServiceActivity)context).onFlightSelected(services.get(position));
        } else {
            ((FlightServiceActivity)context).onFlightSelected(services.get(position));
        }
    }

    /**
     * Caches the thirteen child views of one inflated row so rebinding skips the findViewById
     * lookups.
     */
    private class FlightServiceViewHolder {
        private TextView startTimeText;
        private TextView endTimeText;
        private TextView startAirportText;
        private TextView endAirportText;
        private ImageView arrowImage;
        private TextView passText;
        private TextView daysText;
        private ImageView airlineIcon;
        private TextView detailsText;
        private TextView codeShareText;
        private TextView priceText;
        private TextView priceExplainText;
        private TextView durationText;

        public FlightServiceViewHolder(View v) {
            startTimeText = v.findViewById(R.id.flight_start_time);
            endTimeText = v.findViewById(R.id.flight_end_time);
            startAirportText = v.findViewById(R.id.flight_start_airport);
            endAirportText = v.findViewById(R.id.flight_end_airport);
            arrowImage = v.findViewById(R.id.arrow);
            passText = v.findViewById(R.id.plane_service_pass);
            daysText = v.findViewById(R.id.days);
            airlineIcon = v.findViewById(R.id.flight_airline_icon);
            detailsText = v.findViewById(R.id.flight_details);
            codeShareText = v.findViewById(R.id.code_share);
            priceText = v.findViewById(R.id.flight_price);
            priceExplainText = v.findViewById(R.id.price_explain);
            durationText = v.findViewById(R.id.flight_time);
        }
    }
}
