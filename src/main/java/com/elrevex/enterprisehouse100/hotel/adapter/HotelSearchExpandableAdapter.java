/*
 * Same collapsible nine-cell grid as the other search grids, but holding plain strings and handing
 * clicks to listener objects built with this adapter. toggleExpanded flips the expanded state and
 * refreshes the grid. onMoreClick and onItemClick forward a position or the item's text to the
 * hosting HotelSearchActivity.
 */
package com.elrevex.enterprisehouse100.hotel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.hotel.activity.HotelSearchActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索关键词格子，超过9项时可展开/收起
 */
public class HotelSearchExpandableAdapter extends BaseAdapter {

    private Context context;
    private List<String> items;
    /**
     * Read by getCount to size the grid and by getView to pick the arrow icon.
     */
    private boolean expanded = false;

    private int visibleCount;

    public HotelSearchExpandableAdapter(Context context, List<String> items){
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // Replacing null with an empty list keeps getView's unchecked reads of items from failing,
        // because the grid asks for the count before it binds cells.
        if (items == null)
            items = new ArrayList<>();

        // 超过9项时：收起显示9格（最后一格为箭头），展开时多出一格箭头
        if (items.size() > 9) {
            // Example with 10 items. Collapsed shows 8 texts plus the arrow at position 8.
            // Expanded shows all 10 plus the arrow at position 10.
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
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ExpandableGridViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_hotel_search_grid, null);
            holder = new ExpandableGridViewHolder(view);
            view.setTag(holder);
        } else
            holder = (ExpandableGridViewHolder) view.getTag();

        if (items.size() > 9) {
            // The arrow's position moves with the expanded state because it is derived from
            // getCount.
            if (position == getCount() - 1) {
                holder.textView.setVisibility(View.GONE);
                holder.arrowView.setVisibility(View.VISIBLE);
                view.setEnabled(false);
                if (expanded)
                    holder.arrowView.setImageResource(R.mipmap.hotel_search_up);
                else
                    holder.arrowView.setImageResource(R.mipmap.hotel_search_down);

                holder.arrowView.setOnClickListener(new GridToggleClickListener(this));
            } else {
                // Visibility and enabled state are reset because a recycled cell may have been the
                // arrow.
                holder.textView.setVisibility(View.VISIBLE);
                holder.arrowView.setVisibility(View.GONE);
                view.setEnabled(true);
                if (position != getCount() && items.get(position) != null)
                    holder.textView.setText(items.get(position));

                // Text cells in a collapsible grid get ExpandableGridItemClickListener, while the
                // small-grid branch below uses GridItemClickListener.
                view.setOnClickListener(new ExpandableGridItemClickListener(this, position));
            }
        } else {
            if (items.get(position) != null)
                holder.textView.setText(items.get(position));

            view.setOnClickListener(new GridItemClickListener(this, position));
        }

        return view;
    }

    class ExpandableGridViewHolder {
        private TextView textView;
        private ImageView arrowView;

        public ExpandableGridViewHolder(View v) {
            arrowView = (ImageView) v.findViewById(R.id.arrow);
            textView = (TextView) v.findViewById(R.id.tv_hotel_search_grid_text);
        }
    }

    /**
     * The refresh makes the grid re-query getCount, so the arrow moves to the new last cell and
     * its icon flips.
     */
    final void toggleExpanded(View view) {
        expanded = !expanded;
        notifyDataSetChanged();
    }

    /**
     * Passes only the position, not the item's text, to the activity's isLightColor.
     */
    final void onMoreClick(int position, View view) {
        ((HotelSearchActivity) context).isLightColor(position);
    }

    // 搜索项点击事件
    final void onItemClick(int position, View view) {
        ((HotelSearchActivity) context).openServiceList(items.get(position));
    }
}
