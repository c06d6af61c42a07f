/*
 * Shows POI names in a grid. Once there are more than nine, the grid collapses to nine cells and
 * the last cell becomes an expand/collapse arrow. getCount computes the visible cell count from
 * the list size and the expanded flag, and getView uses that count to decide which position is the
 * arrow. Tapping the arrow flips the flag and refreshes the grid. Tapping a name asks the hosting
 * HotelSearchActivity to search hotels by that name.
 */
package com.elrevex.enterprisehouse100.hotel.adapter;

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
import com.elrevex.enterprisehouse100.hotel.activity.HotelSearchActivity;
import com.elrevex.enterprisehouse100.hotel.bean.HotelPoisBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 酒店POI格子
 */
public class HotelPoiGridAdapter extends BaseAdapter {

    private Context context;
    private List<HotelPoisBean.DataBean.PoisBean> pois;

    private int visibleCount;
    /**
     * Only matters when there are more than nine POIs. It is flipped by the arrow cell's listener.
     */
    private boolean expanded = false;

    public HotelPoiGridAdapter(Context context, List<HotelPoisBean.DataBean.PoisBean> pois) {
        this.context = context;
        this.pois = pois;
    }

    @Override
    public int getCount() {
        // A null list is replaced here by an empty one. This lets getView read pois without a
        // check, because the grid asks for the count before it binds cells.
        if (pois == null)
            pois = new ArrayList<>();

        // 超过9项时：收起显示9格（最后一格为箭头），展开时多出一格箭头
        if (pois.size() > 9) {
            // Example with 12 POIs. Collapsed gives 9 cells: names at positions 0–7 and the arrow
            // at 8, so four names are hidden. Expanded gives 13 cells: names at 0–11 and the arrow
            // at 12.
            if (expanded)
                visibleCount = pois.size() + 1;
            else
                visibleCount = 9;
        } else
            visibleCount = pois.size();
        return visibleCount;
    }

    @Override
    public Object getItem(int i) {
        return pois == null ? null : pois.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        PoiGridViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_hotel_search_grid, null);
            holder = new PoiGridViewHolder(view);
            view.setTag(holder);
        } else
            holder = (PoiGridViewHolder) view.getTag();

        // The arrow cell is always the last visible position, recomputed through getCount on each
        // call.
        if (pois.size() > 9) {
            if (position == getCount() - 1) {
                // 最后一格只显示展开/收起箭头
                holder.nameView.setVisibility(View.GONE);

                // The cell itself is disabled and its name is hidden. Only the arrow image carries
                // the toggle listener.
                holder.arrowView.setVisibility(View.VISIBLE);
                view.setEnabled(false);
                if (expanded)
                    holder.arrowView.setImageResource(R.mipmap.hotel_search_up);
                else
                    holder.arrowView.setImageResource(R.mipmap.hotel_search_down);

                holder.arrowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        // Reports the click to the instrumentation agent before handling it.
                        VdsAgent.onClick(this, v);
                        expanded = !expanded;
                        // The refresh makes the grid call getCount again, so the cell count and
                        // the arrow icon follow the new state.
                        notifyDataSetChanged();
                    }
                });

            } else {
                // A recycled cell may have been the arrow last time, so visibility and enabled
                // state are reset here.
                holder.nameView.setVisibility(View.VISIBLE);
                holder.arrowView.setVisibility(View.GONE);
                view.setEnabled(true);
                if (position != getCount() && pois.get(position) != null)
                    holder.nameView.setText(pois.get(position).getName());

                // 点击位置名称搜索酒店
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View view) {
                        // position is captured as final, so the tap searches the name at the
                        // position this cell was bound to.
                        VdsAgent.onClick(this, view);
                        ((HotelSearchActivity) context).searchHotelByName(pois.get(position).getName());
                    }
                });

            }
        } else {
            // With nine or fewer POIs every cell is a name and no arrow is shown.
            if (pois.get(position) != null)
                holder.nameView.setText(pois.get(position).getName());

            // 点击位置名称搜索酒店
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    ((HotelSearchActivity) context).searchHotelByName(pois.get(position).getName());
                }
            });
        }
        return view;
    }

    class PoiGridViewHolder {
        private TextView nameView;
        private ImageView arrowView;

        public PoiGridViewHolder(View v) {
            nameView = (TextView) v.findViewById(R.id.tv_hotel_search_grid_text);
            arrowView = (ImageView) v.findViewById(R.id.arrow);
        }
    }
}
