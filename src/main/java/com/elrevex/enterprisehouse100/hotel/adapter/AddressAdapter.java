/*
 * Lists address search results with display name and address; tapping a row calls openNearbySearch
 * on the host with that place's name and coordinates.
 */
package com.elrevex.enterprisehouse100.hotel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.hotel.activity.HotelSearchActivity;
import com.elrevex.enterprisehouse100.hotel.bean.HotelSearchAddressPlace;

import java.util.List;

/**
 * 酒店搜索页的地址结果，点击查找该地点附近的酒店
 */
public class AddressAdapter extends BaseAdapter {

    private final Context context;
    private final List<HotelSearchAddressPlace> places;

    public AddressAdapter(Context context, List<HotelSearchAddressPlace> places) {
        this.context = context;
        this.places = places;
    }

    @Override
    public int getCount() {
        // A null list shows as empty, and getItem and getView are only asked for positions below
        // this count.
        return places == null ? 0 : places.size();
    }

    @Override
    public Object getItem(int position) {
        return places.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_lv_hotel_search, parent, false);
        }
        final HotelSearchAddressPlace place = places.get(position);
        ((TextView) convertView.findViewById(R.id.hotel_search_tv_name)).setText(place.displayname);
        ((TextView) convertView.findViewById(R.id.hotel_search_tv_details)).setText(place.address);
        // Reattached on every bind so a recycled row opens the place now bound to it. The context
        // must be a HotelSearchActivity; the cast happens at click time, so another host fails
        // only when a row is tapped.
        convertView.setOnClickListener(v ->
                ((HotelSearchActivity) context).openNearbySearch(place.displayname, place.lat, place.lng));
        return convertView;
    }
}
