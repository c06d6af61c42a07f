/*
 * Keeps an array of station names and one selected name, and each row compares its own text with
 * that name. setData replaces the array without refreshing, while updateSelection refreshes only
 * when asked.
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
 * 酒店列表地铁筛选弹框右侧的站点列表。选中的站点按名称记住，切换线路后同名站点仍高亮
 */
public class RailwayMoreAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Never null: it starts as an empty array and setData turns null into one, so getCount and
     * getView need no null check.
     */
    private String[] data = new String[0];
    private String selectedStation = "";

    public RailwayMoreAdapter(Context context) {
        this.context = context;
    }

    public String[] getData() {
        return data;
    }

    public void setData(String[] data) {
        this.data = data == null ? new String[0] : data;
    }

    /**
     * @param refresh  是否立即刷新列表
     * @param position 选中的位置，-1 为取消选中
     * @param station  选中的站点名称
     */
    public void updateSelection(boolean refresh, int position, String station) {
        // A valid index wins over the station argument: with data {A, B, C}, position 2 selects C
        // whatever name is passed; -1 or an out-of-range index uses the name, with null stored as
        // an empty string.
        if (position >= 0 && position < data.length) {
            selectedStation = data[position];
        } else {
            selectedStation = station == null ? "" : station;
        }
        if (refresh) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public Object getItem(int position) {
        return data[position];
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
        name.setText(data[position]);
        // equals is called on the row's entry, so array entries must not be null; selectedStation
        // itself is never null.
        boolean checked = data[position].equals(selectedStation);
        name.setTextColor(ContextCompat.getColor(context, checked ? R.color.text_blue : R.color.text_main_black));
        return convertView;
    }
}
