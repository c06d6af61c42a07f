/*
 * Shows reception stations in a grid, with one city name per cell, and turns a tap into one of two
 * callbacks. The constructor keeps the callback. Each cell view gets a click listener built from
 * this adapter and the cell's position. onItemClick then either passes the station on or asks for
 * locating.
 */
package com.elrevex.enterprisehouse100.reception.recption.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter;
import com.elrevex.enterprisehouse100.adapter.ViewHolder;
import com.elrevex.enterprisehouse100.reception.recption.activity.ReceptionStationCallback;
import com.elrevex.enterprisehouse100.reception.recption.bean.ReceptionStation;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

public class ReceptionStationGridAdapter extends BaseListAdapter<ReceptionStation> {


    /**
     * Set once in the constructor and used for every tap.
     */
    private ReceptionStationCallback listener;

    public ReceptionStationGridAdapter(Context context, ReceptionStationCallback callback, List<ReceptionStation> datas){
        super(context,datas);
        this.listener = callback;
    }

    @Override
    public int getLayoutId(int position) {
        return R.layout.item_gv_reception_station_1_1;
    }

    @Override
    public void convert(ViewHolder holder, int position) {
        ((TextView) holder.getView(R.id.reception_station_1_1_tv_name)).setText(lists.get(position).cityName);
    }

    @Override
    public void bindListeners(ViewHolder holder, int position) {
        // A new listener is set on each bind, so a recycled cell view carries the position it
        // shows now, not the one it showed before.
        holder.getConvertView().setOnClickListener(new CancelClickListener(this, position));
    }

    /**
     * A city name that is non-empty and does not contain "定位" counts as a real station and is
     * passed to onStationSelected. An empty name, or one containing "定位", calls onLocating
     * instead.
     */
    final void onItemClick(int position, View view) {
            if(StringUtils.isNotEmpty(lists.get(position).cityName) && !lists.get(position).cityName.contains("定位")){
                listener.onStationSelected(lists.get(position));
            }else{
                listener.onLocating();
            }
    }
}
