/*
 * Shows brands (ThirdType) as cells whose colors follow each brand's isSelect flag. A tap flips
 * the flag on the brand object in the caller's list and redraws, so any number of brands can be
 * selected, and the caller reads the choice from the same list it passed in.
 */
package com.elrevex.enterprisehouse100.jd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.jd.bean.ThirdType;

import java.util.List;

/**
 * 商品筛选中的品牌格子，点击切换是否选中（可多选）
 */
public class BrandAdapter extends BaseAdapter {
    private Context context;
    private List<ThirdType> brands;

    public BrandAdapter(Context context, List<ThirdType> brands) {
        this.context = context;
        this.brands = brands;
    }

    @Override
    public int getCount() {
        return brands.size();
    }

    @Override
    public Object getItem(int position) {
        return brands.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_jd_brand, parent, false);
        }
        final ThirdType brand = brands.get(position);
        TextView nameView = (TextView) convertView.findViewById(R.id.jd_brand_tv_name);
        nameView.setText(brand.name);
        // Text and background colors are set on every bind, so a recycled cell never keeps the
        // previous brand's look.
        nameView.setTextColor(context.getResources().getColor(brand.isSelect ? R.color.white : R.color.text_main_black));
        nameView.setBackgroundColor(context.getResources().getColor(brand.isSelect ? R.color.button_normal_blue : R.color.background_light_gray));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag lives on the ThirdType, not in the adapter, so it survives scrolling
                // and view reuse.
                brand.isSelect = !brand.isSelect;
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
}
