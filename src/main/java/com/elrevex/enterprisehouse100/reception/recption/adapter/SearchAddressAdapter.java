/*
 * Adapter for address search results. Each row shows a PreAddress's displayname above its address,
 * using the item_select_address layout. setData replaces the whole list and redraws. The adapter
 * sets no row listeners, so selection is left to the hosting list.
 */
package com.elrevex.enterprisehouse100.reception.recption.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.reception.recption.bean.PreAddress;

import java.util.List;

/**
 * 地址搜索结果（点击由列表的 OnItemClickListener 处理）
 */
public class SearchAddressAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<PreAddress> items;

    public SearchAddressAdapter(Context context, List<PreAddress> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setData(List<PreAddress> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so setData(null) clears the results without the other
        // methods indexing into null.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when no recycled view is given. Both text views are rewritten on every
            // call, so text from an earlier row never lingers.
            convertView = inflater.inflate(R.layout.item_select_address, parent, false);
        }
        PreAddress address = items.get(position);
        ((TextView) convertView.findViewById(R.id.select_address_tv_name)).setText(address.displayname);
        ((TextView) convertView.findViewById(R.id.select_address_tv_detail)).setText(address.address);
        return convertView;
    }
}
