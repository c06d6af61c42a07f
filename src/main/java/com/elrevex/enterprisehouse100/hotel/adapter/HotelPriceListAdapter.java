/*
 * Lists an order's per-night lines in a price popup. Each row shows the plan date with the room
 * count and meal, plus a total equal to the nightly price times the room count. The room count
 * arrives as the ratio string and is used both as label text and as a float multiplier.
 */
package com.elrevex.enterprisehouse100.hotel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.hotel.bean.HotelOrderInfoBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

/**
 * 价格弹窗列表
 */
public class HotelPriceListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<HotelOrderInfoBean.DataBean.ServiceOrderBean.OrderItemsBean> orderItems;
    /**
     * Must parse as a float. Float.valueOf throws NumberFormatException otherwise, and it is
     * parsed again on every row.
     */
    private String ratio;

    public HotelPriceListAdapter(Context context, List<HotelOrderInfoBean.DataBean.ServiceOrderBean.OrderItemsBean> orderItems, String ratio) {
        inflater = LayoutInflater.from(context);
        this.orderItems = orderItems;
        this.ratio = ratio;
    }

    @Override
    public int getCount() {
        return orderItems.size();
    }

    @Override
    public Object getItem(int i) {
        return orderItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        PriceViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_lv_hotel_price_pop, null);
            holder = new PriceViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (PriceViewHolder) view.getTag();
        }

        HotelOrderInfoBean.DataBean.ServiceOrderBean.OrderItemsBean item = orderItems.get(i);

        // An empty meal is labelled 无早 in place of the meal text.
        if (StringUtils.isEmpty(item.getMeal())){
            holder.dateView.setText(item.getPlan_date() + "（" + ratio + "间，无早）");
        } else {
            holder.dateView.setText(item.getPlan_date() + "（" + ratio + "间，" + item.getMeal() + "）");
        }

        // Example: price "300" and ratio "2" give 600.0. The float's default string form is shown,
        // so whole amounts keep a trailing ".0".
        float pricePer = Float.valueOf(item.getPrice());
        float rate = Float.valueOf(ratio);
        float price = pricePer * rate;
        holder.priceView.setText("" + price);

        return view;
    }

    class PriceViewHolder {

        private final TextView dateView;
        private final TextView priceView;

        public PriceViewHolder(View view) {
            dateView = (TextView) view.findViewById(R.id.hotel_price_pop_date);
            priceView = (TextView) view.findViewById(R.id.hotel_price_pop_price);
        }
    }

}
