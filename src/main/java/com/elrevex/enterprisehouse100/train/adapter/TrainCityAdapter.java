/*
 * Fills a grid of city cells from a list of TrainStation, showing one name per cell. It uses the
 * holder pattern: a new cell is inflated and tagged with a CityViewHolder, and a recycled cell
 * reuses the holder from its tag. A null list gives zero items.
 */
package com.elrevex.enterprisehouse100.train.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.train.station.TrainStation;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 热门城市适配器
 */

public class TrainCityAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater inflater;

    /**
     * The initial empty list is replaced by whatever the constructor receives, which may be null.
     */
    private List<TrainStation> cities = new ArrayList<>();

    public TrainCityAdapter(Context context, List<TrainStation> cities) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.cities = cities;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid requests no views at all.
        return cities == null ? 0 : cities.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null for a null list; for a non-null list, i must be within 0..size-1.
        return cities == null ? null : cities.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        CityViewHolder holder;
        if (convertView == null) {
            // With a null parent, the layout width and height declared on the item's root view are
            // not applied.
            convertView = inflater.inflate(R.layout.item_gv_hot_city, null);
            holder = new CityViewHolder(convertView);
            // The holder is kept in the tag so later binds of this view skip findViewById.
            convertView.setTag(holder);
        } else {
            holder = (CityViewHolder) convertView.getTag();
        }

        if(StringUtils.isEmpty(cities.get(i).name)){
            holder.nameView.setText(cities.get(i).name);
        }else{
            holder.nameView.setText(cities.get(i).name);
        }

        return convertView;
    }

    public class CityViewHolder {

        private TextView nameView;

        public CityViewHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.hot_city_tv_name);
        }
    }

}
