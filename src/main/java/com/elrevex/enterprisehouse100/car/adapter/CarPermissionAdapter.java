/*
 * Shows a list of CarPermission entries as rows, each with a name text and a value text. The
 * adapter keeps the caller's list by reference, so the count and the rows follow that list, and
 * after changing it the caller must call notifyDataSetChanged. getView inflates
 * item_car_permission only when no recycled view is passed in; otherwise it rebinds the recycled
 * one.
 */
package com.elrevex.enterprisehouse100.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.car.bean.CarPermission;

import java.util.List;

/**
 * 用车首页的企业用车规则列表
 */
public class CarPermissionAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<CarPermission> items;

    public CarPermissionAdapter(Context context, List<CarPermission> items) {
        this.inflater = LayoutInflater.from(context);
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
        // Row ids are positions, so an id names a row only until the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_car_permission, parent, false);
        }
        CarPermission permission = items.get(position);
        ((TextView) convertView.findViewById(R.id.car_permission_tv_name)).setText(permission.name);
        ((TextView) convertView.findViewById(R.id.car_permission_tv_value)).setText(permission.value);
        return convertView;
    }
}
