/*
 * Supplies the rows of a flight list. Each row shows times, carrier name and logo, airports with
 * terminals, an integer price, the economy discount, a stopover city, a code-share tag and a
 * next-day marker. Tapping a row passes its flight bean to the hosting PlaneServiceActivity
 * through selectService and confirmService. The list is held by reference in the public services
 * field. A shared ImageLoader, fetched when a row is inflated, loads the carrier logos.
 */
package com.elrevex.enterprisehouse100.flight.inland.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneServiceActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.RuleTextUtil;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneServiceBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

public class PlaneServiceAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	public List<PlaneServiceBean> services;
	/**
	 * Assigned in getView whenever a new row is inflated, and used there for every row's logo.
	 */
	private ImageLoader imageLoader;

	public PlaneServiceAdapter(Context context, List<PlaneServiceBean> services) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.services = services;
	}

	@Override public int getCount() {
		return services.size();
	}

	@Override public Object getItem(int position) {
		return services.get(position);
	}

	@Override public long getItemId(int position) {
		return position;
	}

	@Override public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.item_inland_flight_service, null);
			imageLoader = ImageLoader.getInstance();
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		final PlaneServiceBean service = services.get(position);
		holder.startTimeView.setText(service.dptTime);
		holder.arrivalTimeView.setText(service.arrTime);
		// Prefer carrier_text with every "公司" removed. If it is empty, look up the name from the
		// carrier code through RuleTextUtil.airlineName.
		String carrierName;
		if(StringUtils.isNotEmpty(service.carrier_text)){
			if(service.carrier_text.contains("公司")){
				carrierName = service.carrier_text.replace("公司","");
			}else{
				carrierName = service.carrier_text;
			}

		}else{
			carrierName = RuleTextUtil.airlineName(service.carrier);
		}
		imageLoader.displayImage(service.logo_url, holder.iconView);
		holder.startAirportView.setText(service.dptAirport + service.dptTerminal);
		holder.endAirportView.setText(service.arrAirport + service.arrTerminal);
		holder.costView.setText("¥" + (int) service.ry_price);


		// A discount of exactly 10 shows the full-fare economy text. Any other value is printed
		// with Java's default number formatting before "折经济舱".
		if (service.discount == 10) {
			holder.discountView.setText( "经济舱全价");
		} else {
			holder.discountView.setText(service.discount + "折经济舱");
		}
		// A stopover switches the arrow icon and shows the stop city. A direct flight hides the
		// city again, since recycled rows keep their old visibility.
		if (service.stop) {

			holder.arrowView.setImageResource(R.mipmap.icon_arrow_flight_pause);
			holder.passView.setVisibility(View.VISIBLE);
			holder.passView.setText(service.stopCityName);
		} else {
			holder.arrowView.setImageResource(R.mipmap.icon_arrow_flight_start);
			holder.passView.setVisibility(View.GONE);
		}
		// When flightNum differs from actFlightNum, the row shows flightNum with the share tag and
		// sets isShare on the bean itself, so the flag stays on the shared object after drawing.
		// Matching numbers show actFlightNum; an empty flightNum shows only the carrier and
		// aircraft.
		if(StringUtils.isNotEmpty(service.flightNum)) {
			if (service.flightNum.equals(service.actFlightNum)) {
				holder.shareView.setVisibility(View.GONE);
				holder.planeTypeView.setText(carrierName + " " + service.actFlightNum + " | " + service.flightTypeFullName);
			} else {
				service.isShare = true;
				holder.shareView.setVisibility(View.VISIBLE);
				holder.planeTypeView.setText(carrierName + " " + service.flightNum + " | " + service.flightTypeFullName);
			}
		} else {
			holder.shareView.setVisibility(View.GONE);
			holder.planeTypeView.setText(carrierName + " | " + service.flightTypeFullName);
		}
		// "+1" appears whenever the departure and arrival date strings differ, whatever the gap
		// between them.
		if(StringUtils.isNotEmpty(service.dept_date) && !service.dept_date.equals(service.arrive_date)){
			holder.daysView.setText("+1");
		}else{
			holder.daysView.setText("");
		}
		// A new listener is set on each bind, capturing the bean for the row's current position.
		view.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				selectService(service, view);
			}
		});
		return view;
	}

	/**
	 * Casts the context to PlaneServiceActivity, so the adapter must be created with that
	 * activity.
	 */
	final void selectService(PlaneServiceBean service, View view) {
		((PlaneServiceActivity) context).confirmService(service);
	}

	/**
	 * Caches the twelve child views of item_inland_flight_service, one lookup per inflated row.
	 */
	private class ViewHolder {
		private TextView startTimeView;
		private TextView arrivalTimeView;
		private ImageView arrowView;
		private TextView discountView;
		private TextView planeTypeView;
		private TextView startAirportView;
		private TextView endAirportView;
		private TextView passView;
		private TextView costView;
		private TextView shareView;
		private ImageView iconView;

		private TextView daysView;
		public ViewHolder(View view) {
			arrowView = (ImageView) view.findViewById(R.id.arrow);
			startTimeView = (TextView) view.findViewById(R.id.plane_service_tv_start);
			arrivalTimeView = (TextView) view.findViewById(R.id.plane_service_tv_end);
			planeTypeView = (TextView) view.findViewById(R.id.plane_service_tv_plane_type);
			startAirportView = (TextView) view.findViewById(R.id.plane_service_tv_start_airport);
			endAirportView = (TextView) view.findViewById(R.id.plane_service_tv_end_airport);
			costView = (TextView) view.findViewById(R.id.plane_service_tv_cost);
			discountView = (TextView) view.findViewById(R.id.plane_service_tv_discount);
			shareView = (TextView) view.findViewById(R.id.plane_service_share);
			passView = (TextView) view.findViewById(R.id.plane_service_pass);
			iconView = (ImageView) view.findViewById(R.id.plane_service_iv_icon);
			daysView = (TextView) view.findViewById(R.id.days);
		}
	}

}
