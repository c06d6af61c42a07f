/*
 * Shows the passenger history as rows of name and num, the phone number field of GenerationTaxi.
 * It holds the caller's list, reuses recycled row views and inflates item_taxi_history only when
 * none is given.
 */
package com.elrevex.enterprisehouse100.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.car.bean.GenerationTaxi;

import java.util.List;

/**
 * 代叫车的乘车人历史
 */
public class TaxiHistoryAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<GenerationTaxi> items;

    public TaxiHistoryAdapter(Context context, List<GenerationTaxi> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names a row only until the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has the layout, so only its two texts are replaced.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_taxi_history, parent, false);
        }
        GenerationTaxi taxi = items.get(position);
        ((TextView) convertView.findViewById(R.id.taxi_history_tv_name)).setText(taxi.name);
        ((TextView) convertView.findViewById(R.id.taxi_history_tv_num)).setText(taxi.num);
        return convertView;
    }
}
