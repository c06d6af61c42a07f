/*
 * Adapter for a popup menu that pairs titles and icon resources by index; the title list alone
 * decides the row count, and the icon list may be shorter or null.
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

import java.util.List;

/**
 * 右上角更多菜单：图标加文字
 */
public class MenuItemAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<String> titles;
    private final List<Integer> icons;

    public MenuItemAdapter(Context context, List<String> titles, List<Integer> icons) {
        this.inflater = LayoutInflater.from(context);
        this.titles = titles;
        this.icons = icons;
    }

    @Override
    public int getCount() {
        // A null title list gives an empty menu instead of an exception.
        return titles == null ? 0 : titles.size();
    }

    @Override
    public Object getItem(int position) {
        return titles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when there is no recycled row; everything below is set on each call, so a
        // reused row shows no leftover content.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_lv_menu_popup, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.menu_item_tv_title)).setText(titles.get(position));
        ImageView icon = (ImageView) convertView.findViewById(R.id.menu_item_iv_icon);
        // Visibility is set in both branches for recycled rows. With three titles and two icons,
        // rows 0 and 1 show icons and row 2 hides its ImageView with GONE, so it takes no space.
        if (icons != null && position < icons.size()) {
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(icons.get(position));
        } else {
            icon.setVisibility(View.GONE);
        }
        return convertView;
    }
}
