/*
 * Station list for the station picker page that colors the row at checkedPosition blue and the
 * rest dark. The array is fixed at construction, and setCheckedPosition only stores the index, so
 * the caller refreshes the list afterwards.
 */
package com.elrevex.enterprisehouse100.hotel.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;

/**
 * 地铁站选择页右侧的站点列表
 */
public class RailwayStationAdapter extends BaseAdapter {

    private final Context context;
    private final String[] stations;
    /**
     * -1 matches no row, so no station is highlighted at first.
     */
    private int checkedPosition = -1;

    public RailwayStationAdapter(Context context, String[] stations) {
        this.context = context;
        this.stations = stations;
    }

    public void setCheckedPosition(int checkedPosition) {
        this.checkedPosition = checkedPosition;
    }

    @Override
    public int getCount() {
        // A null array shows as an empty list.
        return stations == null ? 0 : stations.length;
    }

    @Override
    public Object getItem(int position) {
        return stations[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_lv_railway_station, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.railway_station_tv_name);
        name.setText(stations[position]);
        // The color is set for both cases so recycled rows drop an old highlight; unlike the line
        // lists, the background is left alone.
        name.setTextColor(ContextCompat.getColor(context, position == checkedPosition ? R.color.text_blue : R.color.text_main_black));
        return convertView;
    }
}
