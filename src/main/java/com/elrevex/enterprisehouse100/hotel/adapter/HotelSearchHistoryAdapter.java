/*
 * Shows search history strings in a grid. Past nine entries, the grid collapses to nine cells and
 * the last cell becomes an expand/collapse arrow. getCount derives the visible cell count from the
 * list size and the expanded flag, and getView places the arrow at the last counted position.
 * Tapping the arrow flips the flag and refreshes the grid. Tapping an entry passes its text to
 * openServiceList on the hosting HotelSearchActivity, so the context must be that activity.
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

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索关键词格子，超过9项时可展开/收起
 */
public class HotelSearchHistoryAdapter extends BaseAdapter {

    private Context context;
    private List<String> items;

    private int visibleCount;
    /**
     * Starts collapsed, and only the arrow cell's click handler changes it.
     */
    private boolean expanded = false;

    public HotelSearchHistoryAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // Turns a null list into an empty one. getView relies on this because it reads items
        // without a null check.
        if (items == null)
            items = new ArrayList<>();

        // 超过9项时：收起显示9格（最后一格为箭头），展开时多出一格箭头
        if (items.size() > 9) {
            // Example with 15 entries. Collapsed yields 9 cells: entries 0–7 and the arrow at 8.
            // Expanded yields 16 cells: entries 0–14 and the arrow at 15.
            if (expanded)
                visibleCount = items.size() + 1;
            else
                visibleCount = 9;
        } else
            visibleCount = items.size();
        return visibleCount;
    }

    @Override
    public Object getItem(int i) {
        return items == null ? null : items.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        HistoryGridViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_hotel_search_grid, null);
            holder = new HistoryGridViewHolder(view);
            view.setTag(holder);
        } else
            holder = (HistoryGridViewHolder) view.getTag();

        if (items.size() > 9) {
            // getCount is called again here, so the arrow test uses the current expanded state.
            if (position == getCount() - 1) {
                holder.textView.setVisibility(View.GONE);
                holder.arrowView.setVisibility(View.VISIBLE);
                // The arrow cell is disabled and its text hidden. Taps are taken by the arrow
                // image's own listener.
                view.setEnabled(false);
                if (expanded)
                    holder.arrowView.setImageResource(R.mipmap.hotel_search_up);
                else
                    holder.arrowView.setImageResource(R.mipmap.hotel_search_down);

                holder.arrowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        // The instrumentation hook runs before the toggle.
                        VdsAgent.onClick(this, v);
                        expanded = !expanded;
                        // The refresh re-runs getCount and getView. This swaps the arrow icon and
                        // shows or hides the extra entries.
                        notifyDataSetChanged();
                    }
                });
            } else {
                // Undoes the arrow-cell settings in case this recycled view was the arrow last
                // time.
                holder.textView.setVisibility(View.VISIBLE);
                holder.arrowView.setVisibility(View.GONE);
                view.setEnabled(true);
                if (position != getCount() && items.get(position) != null)
                    holder.textView.setText(items.get(position));

                // 搜索项点击事件
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View view) {
                        // position is final, so each listener opens the entry its cell was bound
                        // to.
                        VdsAgent.onClick(this, view);
                        ((HotelSearchActivity) context).openServiceList(items.get(position));
                    }
                });
            }
        } else {
            // With nine or fewer entries every cell is an entry and no arrow is drawn.
            if (items.get(position) != null)
                holder.textView.setText(items.get(position));

            // 搜索项点击事件
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    ((HotelSearchActivity) context).openServiceList(items.get(position));
                }
            });
        }
        return view;
    }

    class HistoryGridViewHolder {
        private TextView textView;
        private ImageView arrowView;

        public HistoryGridViewHolder(View v) {
            arrowView = (ImageView) v.findViewById(R.id.arrow);
            textView = (TextView) v.findViewById(R.id.tv_hotel_search_grid_text);
        }
    }
}
