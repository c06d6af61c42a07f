/*
 * Shows station matches from a fuzzy search and reports the tapped station to a StationCallback.
 * setSearchResults copies the given stations into the adapter's own list and then triggers a
 * redraw. Because of the copy, later changes to the caller's list do not affect the rows.
 */
package com.elrevex.enterprisehouse100.train.station;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 火车站模糊搜索结果列表
 */
public class SearchResultAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final StationCallback listener;
    /**
     * Owned by the adapter; only setSearchResults changes it.
     */
    private final List<TrainStation> results = new ArrayList<>();

    public SearchResultAdapter(Context context, StationCallback listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public void setSearchResults(List<TrainStation> stations) {
        results.clear();
        // A null argument just clears the results and leaves an empty list, with no error.
        if (stations != null) {
            results.addAll(stations);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_lv_train_station_search, parent, false);
        }
        final TrainStation station = results.get(position);
        ((TextView) convertView.findViewById(R.id.train_station_search_tv_name)).setText(station.name);
        // A new listener is set on every bind, so a recycled row reports the station it shows now
        // rather than the one it first showed.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onStationPicked(station);
            }
        });
        return convertView;
    }
}
