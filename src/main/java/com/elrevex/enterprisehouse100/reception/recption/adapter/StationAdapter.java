/*
 * Builds the grouped station picker: one row per entry in letters, each row holding a nested grid
 * or list with the stations for that group. Data arrives through separate setters that each
 * trigger a redraw, so they can be called in any order as results come in. getStations maps a row
 * number to its stations, and getView builds a fresh child adapter for them on every bind. The
 * shared ReceptionStationCallback is handed down, so station taps and the history clear button
 * reach the host.
 */
package com.elrevex.enterprisehouse100.reception.recption.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.reception.recption.activity.ReceptionStationCallback;
import com.elrevex.enterprisehouse100.reception.recption.bean.ReceptionStation;
import com.elrevex.enterprisehouse100.view.MyGridView;
import com.elrevex.enterprisehouse100.view.MyListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 站点选择的分组列表，一行对应 letters 的一项（侧边栏的位置即行号）：
 * 第 0 行定位（type 0）或附近站点，第 1 行历史，第 2 行热门，其后按首字母分组。
 * type 0（城市）每组用网格显示城市，其余类型用列表显示站点。
 */
public class StationAdapter extends BaseAdapter {

    private Context context;
    private int type;
    private List<String> letters;
    private ReceptionStationCallback callback;

    /**
     * Shown in row 0 only when no nearby list applies. While it is null, that row is empty.
     */
    private ReceptionStation locationStation;
    private List<ReceptionStation> nearbyStations = new ArrayList<>();
    private List<ReceptionStation> historyStations = new ArrayList<>();
    private List<ReceptionStation> hotStations = new ArrayList<>();
    private List<List<ReceptionStation>> groupedStations = new ArrayList<>();

    public StationAdapter(Context context, int type, List<String> letters, ReceptionStationCallback callback) {
        this.context = context;
        this.type = type;
        this.letters = letters;
        this.callback = callback;
    }

    public void setLetters(List<String> letters) {
        this.letters = letters;
        notifyDataSetChanged();
    }

    public void setLocationStation(ReceptionStation station) {
        this.locationStation = station;
        notifyDataSetChanged();
    }

    public void setNearbyStations(List<ReceptionStation> stations) {
        // A null input is replaced by an empty list, so getStations can call size and addAll
        // without null checks. The other list setters do the same.
        this.nearbyStations = stations == null ? new ArrayList<ReceptionStation>() : stations;
        notifyDataSetChanged();
    }

    public void setHistoryStations(List<ReceptionStation> stations) {
        this.historyStations = stations == null ? new ArrayList<ReceptionStation>() : stations;
        notifyDataSetChanged();
    }

    public void setHotStations(List<ReceptionStation> stations) {
        this.hotStations = stations == null ? new ArrayList<ReceptionStation>() : stations;
        notifyDataSetChanged();
    }

    public void setGroupedStations(List<List<ReceptionStation>> groups) {
        this.groupedStations = groups == null ? new ArrayList<List<ReceptionStation>>() : groups;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The row count follows letters alone, not the station lists. letters must hold the three
        // fixed row labels plus one label per group for every group to appear.
        return letters == null ? 0 : letters.size();
    }

    @Override
    public Object getItem(int position) {
        return letters.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns a new list on each call, so child adapters never share or change this adapter's own
     * lists. Row 0 prefers nearby stations for any type other than 0 and falls back to
     * locationStation. Example: with five letters, row 4 reads groupedStations[1].
     */
    private List<ReceptionStation> getStations(int position) {
        List<ReceptionStation> stations = new ArrayList<>();
        if (position == 0) {
            if (type != 0 && nearbyStations.size() > 0) {
                stations.addAll(nearbyStations);
            } else if (locationStation != null) {
                stations.add(locationStation);
            }
        } else if (position == 1) {
            stations.addAll(historyStations);
        } else if (position == 2) {
            stations.addAll(hotStations);
        } else if (position - 3 < groupedStations.size()) {
            stations.addAll(groupedStations.get(position - 3));
        }
        return stations;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_reception_station_group, parent, false);
        }
        List<ReceptionStation> stations = getStations(position);
        ((TextView) convertView.findViewById(R.id.reception_station_group_tv_letter)).setText(letters.get(position));
        ImageView clearView = (ImageView) convertView.findViewById(R.id.reception_station_group_iv_clear);
        // The clear icon is reset on every bind because the row view is recycled. It shows only on
        // the history row, and only when that row has entries; tapping it calls
        // callback.clearHistory.
        if (position == 1 && stations.size() > 0) {
            clearView.setVisibility(View.VISIBLE);
            clearView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    callback.clearHistory();
                }
            });
        } else {
            clearView.setVisibility(View.GONE);
        }
        MyGridView gridView = (MyGridView) convertView.findViewById(R.id.reception_station_group_gv);
        MyListView listView = (MyListView) convertView.findViewById(R.id.reception_station_group_lv);
        // Type 0 fills the grid with ReceptionStationGridAdapter, and other types use
        // ReceptionStationListAdapter, which also receives the type. The unused sibling is set to
        // GONE so a recycled row never shows both.
        if (type == 0) {
            gridView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            gridView.setAdapter(new ReceptionStationGridAdapter(context, callback, stations));
        } else {
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(new ReceptionStationListAdapter(context, type, callback, stations));
        }
        return convertView;
    }
}
