/*
 * Shows each selected filter string as one row by writing it into the row's name TextView; the
 * strings are shown unformatted and without a null check.
 */
package com.elrevex.enterprisehouse100.hotel.adapter;

import android.support.annotation.LayoutRes;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elrevex.enterprisehouse100.R;

import java.util.List;

/**
 * 酒店详情页已选的房型筛选条件，点击移除
 */
public class HotelDetailFilterAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    public HotelDetailFilterAdapter(@LayoutRes int layoutResId, List<String> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        helper.setText(R.id.hotel_detail_filter_tv_name, item);
    }
}
