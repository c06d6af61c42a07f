/*
 * Shows booking notes as a list, binding each TrainTip's title and description to two text views
 * of a recycled row. The tip list is kept by reference, so its contents are read fresh on every
 * getCount and getView call.
 */
package com.elrevex.enterprisehouse100.train.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.train.bean.TrainTip;

import java.util.List;

/**
 * 预订须知：每节一个标题和说明
 */
public class TrainTipAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<TrainTip> tips;

    public TrainTipAdapter(Context context, List<TrainTip> tips) {
        this.inflater = LayoutInflater.from(context);
        this.tips = tips;
    }

    @Override
    public int getCount() {
        return tips.size();
    }

    @Override
    public Object getItem(int position) {
        return tips.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_lv_train_tip, parent, false);
        }
        // Both texts are set on every bind, so a recycled row never keeps text from another tip;
        // null values go to setText unchanged.
        TrainTip tip = tips.get(position);
        ((TextView) convertView.findViewById(R.id.train_tip_tv_title)).setText(tip.title);
        ((TextView) convertView.findViewById(R.id.train_tip_tv_content)).setText(tip.description);
        return convertView;
    }
}
