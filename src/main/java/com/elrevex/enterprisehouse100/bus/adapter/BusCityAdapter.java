/*
 * Supplies grid cells for a list of bus cities and routes taps on them to a BusCityClickListener.
 * The constructor copies the given cities into the adapter's own list. getView puts the city name
 * in each cell, highlights the first cell and shows an arrow on an unnamed last entry. Each cell's
 * click handler picks one of four callbacks (expand, collapse, city, locate) from the item's index
 * and name.
 */
package com.elrevex.enterprisehouse100.bus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.bus.bean.BusCity;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class BusCityAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * A private copy, so later changes to the caller's list do not reach the adapter. A null list
     * passed to the constructor leaves it empty.
     */
    private List<BusCity> cities = new ArrayList<>();
    public boolean hotOnly;
    private BusCityClickListener listener;

    public BusCityAdapter(Context context, BusCityClickListener listener, boolean hotOnly, List<BusCity> cities) {
        this.context = context;
        this.listener = listener;
        this.hotOnly = hotOnly;
        inflater = LayoutInflater.from(context);
        if (null != cities) this.cities.addAll(cities);
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public Object getItem(int position) {
        return cities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        HotCityViewHolder hotCityViewHolder;
        if (null == v) {
            v = inflater.inflate(R.layout.item_gv_bus_city_hot, parent, false);
            hotCityViewHolder = new HotCityViewHolder(v);
            v.setTag(hotCityViewHolder);
        } else {
            hotCityViewHolder = (HotCityViewHolder) v.getTag();
        }
        hotCityViewHolder.name.setText(cities.get(position).Name);
        // The colour is set in both branches because a recycled view keeps the colour of its
        // previous position.
        if (position == 0) {
            hotCityViewHolder.name.setTextColor(context.getResources().getColor(R.color.text_main_blue));
        } else {
            hotCityViewHolder.name.setTextColor(context.getResources().getColor(R.color.text_minor_dark));
        }
        // an unnamed last item is the expand/collapse toggle
        if (position != 0 && position == cities.size() - 1 && StringUtils.isEmpty(cities.get(position).Name)) {
            hotCityViewHolder.arrow.setVisibility(View.VISIBLE);
            // Index 8 gets the down arrow and any other toggle index gets the up arrow, matching
            // the expand or collapse choice made in the click handler.
            if (position == 8) {
                hotCityViewHolder.arrow.setImageResource(R.mipmap.icon_arrow_down_gray);
            } else {
                hotCityViewHolder.arrow.setImageResource(R.mipmap.icon_arrow_up_gray);
            }
        } else {
            hotCityViewHolder.arrow.setVisibility(View.GONE);
        }
        // A new listener is set on every bind because the view may be recycled from another
        // position; it captures the current position.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Order matters here. An unnamed item at index 8 always expands, even when it is
                // also the last item; otherwise an unnamed last item collapses. A named item whose
                // name does not contain "定位" is a city click, and anything else, such as an
                // unnamed item in the middle, calls onLocateClick.
                if (position == 8 && StringUtils.isEmpty(cities.get(position).Name)) {
                    listener.onExpandClick();
                } else if (position == cities.size() - 1 && StringUtils.isEmpty(cities.get(position).Name)) {
                    listener.onCollapseClick();
                } else {
                    if (StringUtils.isNotEmpty(cities.get(position).Name) && !cities.get(position).Name.contains("定位")) {
                        listener.onCityClick(cities.get(position));
                    } else {
                        listener.onLocateClick();
                    }
                }
            }
        });
        return v;
    }

    public class HotCityViewHolder {
        private ImageView arrow;
        private TextView name;

        public HotCityViewHolder(View v) {
            arrow = (ImageView) v.findViewById(R.id.unified_hot_iv_arrow);
            name = (TextView) v.findViewById(R.id.unified_hot_tv_name);
        }
    }
}
