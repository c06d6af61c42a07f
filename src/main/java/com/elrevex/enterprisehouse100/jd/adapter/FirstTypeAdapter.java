/*
 * Lists first-level categories and highlights the one at selectedIndex, which starts at position
 * 0. A tap on another row moves the highlight, redraws, and then asks JDActivity.loadSecondTypes
 * for that category's id. A tap on the highlighted row does nothing, so the same category is not
 * loaded twice.
 */
package com.elrevex.enterprisehouse100.jd.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.jd.activity.JDActivity;
import com.elrevex.enterprisehouse100.jd.bean.FirstType;

import java.util.List;

/**
 * 左侧一级分类。选中项白底蓝字；点选其他分类时由 JDActivity 加载它的下级分类。
 */
public class FirstTypeAdapter extends BaseAdapter {
    private JDActivity activity;
    private List<FirstType> types;
    /**
     * This is a position in types, not a category id. It starts at 0, so the first row is
     * highlighted before any tap.
     */
    private int selectedIndex = 0;

    public FirstTypeAdapter(JDActivity activity, List<FirstType> types) {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_jd_first_type, parent, false);
        }
        TextView nameView = (TextView) convertView.findViewById(R.id.jd_first_type_tv_name);
        nameView.setText(types.get(position).name);
        boolean selected = position == selectedIndex;
        nameView.setTextColor(activity.getResources().getColor(selected ? R.color.text_main_blue : R.color.text_main_black));
        nameView.setBackgroundColor(activity.getResources().getColor(selected ? R.color.white : R.color.background_light_gray));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, with row 0 highlighted, a tap on row 2 sets selectedIndex to 2,
                // redraws, and loads the children of types.get(2).id. A second tap on row 2 is
                // ignored.
                if (position != selectedIndex) {
                    selectedIndex = position;
                    notifyDataSetChanged();
                    activity.loadSecondTypes(types.get(position).id);
                }
            }
        });
        return convertView;
    }
}
