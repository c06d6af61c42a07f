/*
 * Drives a ListView with two fixed rows followed by one row per pinyin letter group, and each
 * setter replaces its data and calls notifyDataSetChanged so the list redraws. Rows 0 and 1 are a
 * title plus a GridView whose adapter is rebuilt on every bind from buildHistoryRows or
 * buildHotRows. Group rows fill a LinearLayout with one clickable row per station, and the shared
 * StationCallback receives every pick. The letters list must carry two leading entries for the
 * fixed rows, so that letter index equals list position.
 */
package com.elrevex.enterprisehouse100.train.station;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 火车站选择列表。第 0 行为定位和历史站点，第 1 行为热门站点，之后每行是一个拼音首字母分组，
 * 行号与侧边栏字母的下标一一对应
 */
public class StationListAdapter extends BaseAdapter {

    /**
     * Values are returned by getItemViewType and must stay below getViewTypeCount, or the ListView
     * cannot recycle views by type.
     */
    private static final int TYPE_HISTORY = 0;
    private static final int TYPE_HOT = 1;
    private static final int TYPE_GROUP = 2;
    /**
     * 热门站点收起时显示的个数，第 9 格为展开箭头
     */
    private static final int HOT_FOLDED_COUNT = 8;

    private final Context context;
    private final StationCallback listener;
    private final LayoutInflater inflater;

    /**
     * A placeholder shown until setLocationStation supplies the real location.
     */
    private TrainStation locationStation = new TrainStation("定位中", "");
    private final List<TrainStation> historyStations = new ArrayList<>();
    private final List<TrainStation> hotStations = new ArrayList<>();
    private boolean hotExpanded = false;
    private final List<List<TrainStation>> stationGroups = new ArrayList<>();
    private final List<String> letters = new ArrayList<>();

    public StationListAdapter(Context context, StationCallback listener) {
        this.context = context;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    public void setLocationStation(TrainStation station) {
        locationStation = station;
        notifyDataSetChanged();
    }

    public void setHistoryStations(List<TrainStation> stations) {
        historyStations.clear();
        if (stations != null) {
            historyStations.addAll(stations);
        }
        notifyDataSetChanged();
    }

    public void setHotStations(List<TrainStation> stations, boolean expanded) {
        hotStations.clear();
        if (stations != null) {
            hotStations.addAll(stations);
        }
        hotExpanded = expanded;
        notifyDataSetChanged();
    }

    public void setHotExpanded(boolean expanded) {
        hotExpanded = expanded;
        notifyDataSetChanged();
    }

    public void setStationGroups(List<List<TrainStation>> groups) {
        stationGroups.clear();
        if (groups != null) {
            stationGroups.addAll(groups);
        }
        notifyDataSetChanged();
    }

    public void setLetters(List<String> letters) {
        this.letters.clear();
        if (letters != null) {
            this.letters.addAll(letters);
        }
        notifyDataSetChanged();
    }

    /**
     * 定位站点在首位；有历史时末尾加一个“清空历史”
     */
    private List<TrainStation> buildHistoryRows() {
        List<TrainStation> rows = new ArrayList<>();
        rows.add(locationStation);
        rows.addAll(historyStations);
        // The clear-history cell is appended only when there is at least one history entry, so the
        // location cell may stand alone.
        if (historyStations.size() > 0) {
            rows.add(new TrainStation("清空历史", ""));
        }
        return rows;
    }

    /**
     * 超过 8 个时，收起只显示前 8 个；名称为空的末项是展开/收起开关
     */
    private List<TrainStation> buildHotRows() {
        List<TrainStation> rows = new ArrayList<>();
        // For example, 12 hot stations give 8 cells plus the toggle when folded and 12 plus the
        // toggle when expanded, while 8 or fewer are shown in full with no toggle.
        if (hotStations.size() > HOT_FOLDED_COUNT) {
            rows.addAll(hotExpanded ? hotStations : hotStations.subList(0, HOT_FOLDED_COUNT));
            rows.add(new TrainStation("", ""));
        } else {
            rows.addAll(hotStations);
        }
        return rows;
    }

    @Override
    public int getCount() {
        // With no groups the list still has its two fixed rows, so the count is never below 2.
        return 2 + stationGroups.size();
    }

    @Override
    public Object getItem(int position) {
        // The fixed rows have no single backing item, so they return null and group rows are
        // shifted back by 2.
        return position < 2 ? null : stationGroups.get(position - 2);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HISTORY : position == 1 ? TYPE_HOT : TYPE_GROUP;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type == TYPE_GROUP) {
            // Group rows and grid rows use different layouts, and the view type keeps a recycled
            // convertView matching its layout.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_lv_train_station_group, parent, false);
            }
            bindGroup(convertView, position - 2);
            return convertView;
        }
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_lv_train_station_grid, parent, false);
        }
        TextView title = (TextView) convertView.findViewById(R.id.train_station_grid_tv_title);
        GridView grid = (GridView) convertView.findViewById(R.id.train_station_grid_gv);
        if (type == TYPE_HISTORY) {
            title.setText("定位/历史");
            // A fresh grid adapter on every bind makes the grid reflect the current history,
            // location and expanded state.
            grid.setAdapter(new HistoryStationAdapter(context, listener, buildHistoryRows()));
        } else {
            title.setText("热门站点");
            grid.setAdapter(new HotStationAdapter(context, listener, hotExpanded, buildHotRows()));
        }
        return convertView;
    }

    private void bindGroup(View view, int groupIndex) {
        // letters 前两项是“历史”“热门”，分组从第 3 项开始
        int letterIndex = groupIndex + 2;
        ((TextView) view.findViewById(R.id.train_station_group_tv_letter))
                .setText(letterIndex < letters.size() ? letters.get(letterIndex) : "");
        LinearLayout stationLayout = (LinearLayout) view.findViewById(R.id.train_station_group_ll_stations);
        // A recycled row still holds the previous group's station views, so they are cleared
        // before the new ones are added.
        stationLayout.removeAllViews();
        for (final TrainStation station : stationGroups.get(groupIndex)) {
            View row = inflater.inflate(R.layout.item_lv_train_station_search, stationLayout, false);
            ((TextView) row.findViewById(R.id.train_station_search_tv_name)).setText(station.name);
            // Each row captures its own station, so a click reports that exact station.
            row.setOnClickListener(v -> listener.onStationPicked(station));
            stationLayout.addView(row);
        }
    }
}
