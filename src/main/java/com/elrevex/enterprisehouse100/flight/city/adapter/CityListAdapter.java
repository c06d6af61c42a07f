/*
 * Backs a city picker list whose first row is the located or selected city and whose following
 * rows show the given cities. Once there are more than eight cities, the collapsed list shows only
 * seven of them plus an arrow row. getCount and getView both read the expanded flag, so a tap on
 * the arrow row that flips it and calls notifyDataSetChanged makes the list re-count and redraw.
 * Rows render according to the listType of the hosting CityListActivity, which the context must
 * be, and taps hand the chosen city to that activity's selectCity.
 */
package com.elrevex.enterprisehouse100.flight.city.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.city.activity.CityListActivity;
import com.elrevex.enterprisehouse100.flight.city.bean.City;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CityListAdapter extends BaseAdapter {
    /**
     * This is the caller's list, held by reference. getView removes the entry matching the located
     * city from it, so the caller sees that removal too.
     */
    private List<City> cities;
    /**
     * False means the collapsed view. Only the arrow row flips it.
     */
    private boolean expanded;
    private Context context;
    private City selectedCity;
    /**
     * Holds the last value computed by getCount and is written only there.
     */
    private int itemCount;

    public CityListAdapter(Context context, City selectedCity, List<City> cities) {
        this.context = context;
        this.selectedCity = selectedCity;
        this.cities = cities;
    }

    @Override
    public int getCount() {
        // A null list becomes an empty one here, so getView always has a list to read. With no
        // cities the count is 1.
        if (cities == null) {
            cities = new ArrayList<>();
        }
        // Index 0 is selectedCity and list entries start at index 1. With more than eight cities a
        // trailing arrow row is added: collapsed, the 9 rows are the located city, the first seven
        // cities and the arrow; expanded, 12 cities give 14 rows. Eight or fewer cities show every
        // city and no arrow.
        if (cities.size() > 8) {
            if (expanded) {
                //加上定位的城市和收起的箭头
                itemCount = cities.size() + 2;
            } else {
                itemCount = 9;
            }
        } else {
            itemCount = cities.size() + 1;
        }
        return itemCount;
    }

    @Override
    public Object getItem(int position) {
        // Positions after 0 map to list index position - 1.
        if (position > 0) {
            return cities.get(position - 1);
        } else {
            return selectedCity;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_city_history, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every recycled view is reset to the plain city state first, since a reused row may
        // earlier have been the arrow row or the located row.
        holder.arrowIcon.setVisibility(View.GONE);
        holder.text.setVisibility(View.VISIBLE);
        holder.locationIcon.setVisibility(View.GONE);
        holder.text.setTextColor(ContextCompat.getColor(context, R.color.city_list_hot));
        if (position == 0) {//获取当前定位的城市
            holder.text.setTextColor(ContextCompat.getColor(context, R.color.blue));
            if (selectedCity != null) {
                // Only list types 0 to 2 fill in the located row. Other types leave whatever text
                // the recycled view already had.
                switch (((CityListActivity) context).listType) {
                    case 0:
                    case 1:
                    case 2:
                        if (StringUtils.isNotEmpty(selectedCity.short_name)) {
                            // The location-failed text is shown without the pin icon, and any
                            // other name gets the icon.
                            if ("定位失败".equals(selectedCity.short_name)) {
                                holder.text.setText(selectedCity.short_name);
                            } else {
                                holder.locationIcon.setVisibility(View.VISIBLE);
                                holder.text.setText(selectedCity.short_name);
                                notifyDataSetChanged();
                            }
                        }
                        break;
                }
            } else {
                // A null selectedCity means the location is still pending.
                holder.text.setText("定位中...");
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    if (selectedCity != null) {
                        // short_name is copied into both name fields before the placeholder check,
                        // so they are overwritten even when the tap is then ignored. Only a real
                        // city name reaches selectCity.
                        selectedCity.city_name = selectedCity.short_name;
                        selectedCity.city = selectedCity.short_name;
                        //判断点击的城市是否是定位失败
                        if ("定位失败".equals(selectedCity.short_name) || "定位中...".equals(selectedCity.short_name)) {
                        } else {
                            ((CityListActivity) context).selectCity(selectedCity);
                        }
                    }
                }
            });
            //显示箭头
        } else if (position == getCount() - 1 && cities.size() > 8) {
            // The last row is the arrow only when there are more than eight cities. Its text is
            // hidden, and the icon points up when expanded and down when collapsed.
            holder.text.setVisibility(View.GONE);
            holder.arrowIcon.setVisibility(View.VISIBLE);
            if (expanded) {
                holder.arrowIcon.setImageResource(R.mipmap.icon_arrow_up_gray);
            } else {
                holder.arrowIcon.setImageResource(R.mipmap.icon_arrow_down_gray);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // Flipping expanded and notifying makes getCount switch between 9 rows and
                    // size + 2 rows.
                    expanded = !expanded;
                    notifyDataSetChanged();

                }
            });
        } else if (position - 1 < cities.size()) {
            // A city equal to the located one is dropped from the list so it is not shown twice;
            // types 0 and 1 compare against city_name, type 2 against city. If the removal leaves
            // this position past the end, the row keeps its old text and another
            // notifyDataSetChanged redraws with the shorter list.
            switch (((CityListActivity) context).listType) {
                case 0:
                case 1:
                    if (selectedCity != null) {
                        if (selectedCity.short_name.equals(cities.get(position - 1).city_name)) {
                            cities.remove(position - 1);
                            notifyDataSetChanged();
                        }
                    }
                    if (position - 1 < cities.size()) {
                        // Falls back to short_name when city_name is empty.
                        if (StringUtils.isEmpty(cities.get(position - 1).city_name)) {
                            holder.text.setText(cities.get(position - 1).short_name);
                        } else {
                            holder.text.setText(cities.get(position - 1).city_name);
                        }
                    } else {
                        notifyDataSetChanged();
                    }
                    break;
                case 2:
                    if (selectedCity != null) {
                        if (selectedCity.short_name.equals(cities.get(position - 1).city)) {
                            cities.remove(position - 1);
                            notifyDataSetChanged();
                        }
                    }
                    if (position - 1 < cities.size()) {
                        if (StringUtils.isEmpty(cities.get(position - 1).city)) {
                            holder.text.setText(cities.get(position - 1).short_name);
                        } else {
                            holder.text.setText(cities.get(position - 1).city);
                        }
                    } else {
                        notifyDataSetChanged();
                    }
                    break;
            }
            // The city is looked up at tap time, so the lookup reflects any removals made since
            // the row was drawn.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    ((CityListActivity) context).selectCity(cities.get(position - 1));
                }
            });
        }
        return convertView;
    }

    /**
     * Caches the three child views of a row so recycled rows skip findViewById. arrowIcon is the
     * view with id image.
     */
    class ViewHolder {

        private TextView text;
        private ImageView arrowIcon;
        private ImageView locationIcon;

        public ViewHolder(View root) {
            text = (TextView) root.findViewById(R.id.text);
            arrowIcon = (ImageView) root.findViewById(R.id.image);
            locationIcon = (ImageView) root.findViewById(R.id.location_icon);
        }
    }
}
