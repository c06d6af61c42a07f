/*
 * Lists reception stations in rows, showing either the train name or the terminal name, depending
 * on the type given at construction. A tap goes through a listener built with this adapter and the
 * row position. onItemClick chooses between the station callback and the locating callback, using
 * the same city-name test as the grid adapter.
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

public class ReceptionStationListAdapter extends BaseListAdapter<ReceptionStation> {

    private ReceptionStationCallback listener;

    /**
     * Picks which name each row shows: 1 shows trainName, and any other value shows terminalName.
     */
    private int type;

    public ReceptionStationListAdapter(Context context,int type, ReceptionStationCallback callback, List<ReceptionStation> datas){
        super(context,datas);
        this.listener = callback;
        this.type = type;
    }
    @Override
    public int getLayoutId(int position) {
        return R.layout.item_lv_reception_station_2_1;
    }

    @Override
    public void convert(ViewHolder holder, int position) {
        // Only the exact value 1 selects trainName. For example, both 0 and 2 fall through to
        // terminalName.
        if(type==1){
            ((TextView) holder.getView(R.id.reception_station_2_1_tv_name)).setText(lists.get(position).trainName);
        }else{
            ((TextView) holder.getView(R.id.reception_station_2_1_tv_name)).setText(lists.get(position).terminalName);
        }
    }

    @Override
    public void bindListeners(ViewHolder holder, int position) {
        holder.getConvertView().setOnClickListener(new OrderListJumpListener(this, position));
    }

    /**
     * The decision reads cityName, not the name the row displays, so a row showing a train name is
     * still judged by its city. An empty cityName, or one containing "定位", triggers onLocating.
     */
    final void onItemClick(int position, View view) {
        if(StringUtils.isNotEmpty(lists.get(position).cityName) && !lists.get(position).cityName.contains("定位")){
            listener.onStationSelected(lists.get(position));
        }else{
            listener.onLocating();
        }

    }
}
