/*
 * Lists candidate dates for a ticket-grab order. Each row shows month_day with a day label from
 * DateUtils, and a selected or normal icon chosen by isSelect. Tapping a row passes its
 * CalendarDate to the host's selectDate. The adapter never changes isSelect itself, so the icon
 * changes only after the flags change and the list is redrawn.
 */
package com.elrevex.enterprisehouse100.train.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.train.activity.TrainRobDateActivityKT;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.util.DateUtils;

import java.util.ArrayList;

/**
 * 抢票日期列表，点选首选日期
 */
public class TrainDateAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Public, so code outside the adapter can replace it; getCount and getView read this field on
     * every call.
     */
    public ArrayList<CalendarDate> lists;

    public TrainDateAdapter(Context context, ArrayList<CalendarDate> lists) {
        this.context = context;
        this.lists = lists;
    }

    @Override
    public int getCount() {
        return lists.size();
    }

    @Override
    public Object getItem(int position) {
        return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_lv_train_rob_date, parent, false);
        }
        final CalendarDate date = lists.get(position);
        ((TextView) convertView.findViewById(R.id.train_rob_date_tv_date)).setText(date.month_day + " " + DateUtils.getDayLabel(date));
        ((ImageView) convertView.findViewById(R.id.train_rob_date_iv_select))
                .setImageResource(date.isSelect ? R.mipmap.icon_select_select : R.mipmap.icon_select_normal);
        // The context is cast without a check, so this adapter must be built with a
        // TrainRobDateActivityKT or a tap throws ClassCastException.
        convertView.setOnClickListener(v -> ((TrainRobDateActivityKT) context).selectDate(date));
        return convertView;
    }
}
