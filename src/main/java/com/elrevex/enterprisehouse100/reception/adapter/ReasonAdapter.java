/*
 * ListView adapter for cancel reasons. Each row shows the reason text and a choice icon, which is
 * checked only at selectedPosition.
 */
package com.elrevex.enterprisehouse100.reception.adapter;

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
 * 取消原因列表，selectedPosition 为选中行（-1 为未选）
 */
public class ReasonAdapter extends BaseAdapter {

    public List<String> items;
    /**
     * The owner sets this and must then call notifyDataSetChanged; the value -1 matches no row, so
     * nothing appears checked.
     */
    public int selectedPosition = -1;
    private LayoutInflater inflater;

    public ReasonAdapter(Context context, List<String> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        // Requires items to be non-null; a null list throws here.
        return items.size();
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
        // Rows are recycled, so both the text and the icon are reset on every call; otherwise a
        // reused row could show another row's check.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_cancel_reason, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.cancel_reason_tv_name)).setText(items.get(position));
        ((ImageView) convertView.findViewById(R.id.cancel_reason_iv_select)).setImageResource(
                position == selectedPosition ? R.mipmap.icon_choice_select : R.mipmap.icon_choice_normal);
        return convertView;
    }
}
