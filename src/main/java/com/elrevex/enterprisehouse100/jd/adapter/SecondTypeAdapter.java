/*
 * Shows each second-level category as a title above a grid of its ThirdType children, built by
 * hand: the children are placed COLUMNS to a row in new LinearLayouts, and the last row is padded
 * with invisible cells. A tap on the title or on any child passes that category's id to
 * JDActivity.isLightColor.
 */
package com.elrevex.enterprisehouse100.jd.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.jd.activity.JDActivity;
import com.elrevex.enterprisehouse100.jd.bean.SecondType;
import com.elrevex.enterprisehouse100.jd.bean.ThirdType;

import java.util.List;

/**
 * 右侧二级分类：标题下每行三个三级分类。点击标题或三级分类打开该分类的商品列表。
 */
public class SecondTypeAdapter extends BaseAdapter {
    private static final int COLUMNS = 3;

    private JDActivity activity;
    private List<SecondType> types;

    public SecondTypeAdapter(JDActivity activity, List<SecondType> types) {
        this.activity = activity;
        this.types = types;
    }

    @Override
    public int getCount() {
        return types.size();
    }

    @Override
    public Object getItem(int position) {
        return types.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_jd_second_type, parent, false);
        }
        final SecondType type = types.get(position);
        TextView nameView = (TextView) convertView.findViewById(R.id.jd_second_type_tv_name);
        nameView.setText(type.name);
        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.isLightColor(type.id);
            }
        });

        LinearLayout children = (LinearLayout) convertView.findViewById(R.id.jd_second_type_ll_children);
        // A recycled view still holds the previous category's rows, so they are removed before the
        // grid is rebuilt.
        children.removeAllViews();
        // A null children list leaves only the title. An empty list builds no rows, so row stays
        // null and no padding is added.
        if (type.children == null) {
            return convertView;
        }
        LinearLayout row = null;
        for (int i = 0; i < type.children.size(); i++) {
            // A new row starts at every index divisible by COLUMNS. For example, 7 children give
            // rows of 3, 3 and 1, and the last row then gets 2 invisible cells.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(activity);
                children.addView(row);
            }
            final ThirdType third = type.children.get(i);
            // The cell is inflated against row so it gets that parent's layout params, but it is
            // not attached until addView.
            TextView cell = (TextView) inflater.inflate(R.layout.item_jd_third_type, row, false);
            cell.setText(third.name);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.isLightColor(third.id);
                }
            });
            row.addView(cell);
        }
        // Pads the last row so its cells keep the same width as full rows.
        while (row != null && row.getChildCount() < COLUMNS) {
            View blank = inflater.inflate(R.layout.item_jd_third_type, row, false);
            blank.setVisibility(View.INVISIBLE);
            row.addView(blank);
        }
        return convertView;
    }
}
