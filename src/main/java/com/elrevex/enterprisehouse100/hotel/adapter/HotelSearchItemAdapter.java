/*
 * Lists hotel search results. Each row shows the hotel's name and a one-line summary of price,
 * score and district. Rows are bound from the inherited lists, and the whole row gets a click
 * listener built with this adapter and the position. onHotelSelected hands the chosen hotel to the
 * hosting HotelSearchActivity.
 */
package com.elrevex.enterprisehouse100.hotel.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter;
import com.elrevex.enterprisehouse100.adapter.ViewHolder;
import com.elrevex.enterprisehouse100.hotel.activity.HotelSearchActivity;
import com.elrevex.enterprisehouse100.hotel.bean.HotelItemBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

public class HotelSearchItemAdapter extends BaseListAdapter<HotelItemBean.DataBean> {

    public HotelSearchItemAdapter(Context context, List<HotelItemBean.DataBean> items) {
        super(context, items);
    }

    @Override
    public int getLayoutId(int position) {
        return R.layout.item_lv_hotel_search;
    }

    @Override
    public void convert(ViewHolder holder, int position) {
        HotelItemBean.DataBean item = lists.get(position);
        ((TextView) holder.getView(R.id.hotel_search_tv_name)).setText(item.getName());

        // Builds "¥price | score分" and appends " | district" only when the district is non-empty,
        // so a hotel with no district shows just price and score.
        StringBuffer info = new StringBuffer();
        info.append("¥" + StringUtils.formatPrice(item.getPrice()));
        info.append(" | " + StringUtils.formatPrice(item.getScore()) + "分");
        if (StringUtils.isNotEmpty(item.getDistrict()))
            info.append(" | " + item.getDistrict());
        ((TextView) holder.getView(R.id.hotel_search_tv_details)).setText(info.toString());
    }

    /**
     * Casts the context, so a selection only works while the adapter is hosted by
     * HotelSearchActivity.
     */
    final void onHotelSelected(int position, View view) {
        ((HotelSearchActivity) context).openHotelDetail(lists.get(position));
    }

    @Override
    public void bindListeners(ViewHolder holder, int position) {
        holder.getConvertView().setOnClickListener(new HotelItemClickListener(this, position));
    }
}
