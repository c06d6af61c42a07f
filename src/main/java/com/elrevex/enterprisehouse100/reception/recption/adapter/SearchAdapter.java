/*
 * Lists station search results and reports taps through
 * ReceptionStationCallback.onStationSelected. setStations swaps the whole list and redraws. The
 * row label depends on the type fixed at construction. Rows reuse one layout, so each bind resets
 * both the label and the click listener.
 */
package com.elrevex.enterprisehouse100.reception.recption.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.reception.recption.activity.ReceptionStationCallback;
import com.elrevex.enterprisehouse100.reception.recption.bean.ReceptionStation;

import java.util.List;

/**
 * 站点搜索结果。type 0 显示城市名，1 显示火车站，2 显示机场航站楼
 */
public class SearchAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private int type;
    private List<ReceptionStation> stations;
    private ReceptionStationCallback callback;

    public SearchAdapter(Context context, int type, List<ReceptionStation> stations, ReceptionStationCallback callback) {
        this.inflater = LayoutInflater.from(context);
        this.type = type;
        this.stations = stations;
        this.callback = callback;
    }

    public void setStations(List<ReceptionStation> stations) {
        this.stations = stations;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty. getItem and getView are only asked for positions below this
        // count, so they index the list directly.
        return stations == null ? 0 : stations.size();
    }

    @Override
    public Object getItem(int position) {
        return stations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_lv_reception_station_2_1, parent, false);
        }
        final ReceptionStation station = stations.get(position);
        String name;
        // Example: type 1 with trainName "X" and cityName "Y" gives "X  Y", two spaces apart. Any
        // type other than 1 or 2 shows cityName alone.
        if (type == 1) {
            name = station.trainName + "  " + station.cityName;
        } else if (type == 2) {
            name = station.terminalName + "  " + station.cityName;
        } else {
            name = station.cityName;
        }
        ((TextView) convertView.findViewById(R.id.reception_station_2_1_tv_name)).setText(name);
        // station is captured per bind, so a recycled row reports the station it currently shows,
        // not the one it was first built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                callback.onStationSelected(station);
            }
        });
        return convertView;
    }
}
