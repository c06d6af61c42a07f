/*
 * Shows tracking entries (LogisticsResult) as rows of content and msg_time in list order. The row
 * at position 0 gets blue text and all others get black, so the order of the caller's list decides
 * which entry is highlighted.
 */
package com.elrevex.enterprisehouse100.jd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.jd.bean.LogisticsResult;

import java.util.List;

/**
 * 采购订单物流跟踪列表，第一行（最新）用蓝色
 */
public class LogisticsAdapter extends BaseAdapter {
    private Context context;
    private List<LogisticsResult> items;

    public LogisticsAdapter(Context context, List<LogisticsResult> items) {
        this.context = context;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_jd_logistics, parent, false);
        }
        LogisticsResult item = items.get(position);
        TextView contentView = (TextView) convertView.findViewById(R.id.jd_logistics_tv_content);
        contentView.setText(item.content);
        // The color is set on every bind, so a recycled view that once showed row 0 turns black
        // again for other rows.
        contentView.setTextColor(context.getResources().getColor(position == 0 ? R.color.text_main_blue : R.color.text_main_black));
        ((TextView) convertView.findViewById(R.id.jd_logistics_tv_time)).setText(item.msg_time);
        return convertView;
    }
}
