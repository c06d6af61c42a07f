/*
 * Read-only adapter that binds WelfareBean coupons to item_home_welfare rows, reusing recycled
 * rows through a view holder kept in each row's tag. Each row shows the coupon's name, expiry,
 * usage scope and amount, plus a threshold label that depends on full_cut_price. There is no click
 * handling.
 */
package com.elrevex.enterprisehouse100.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.unified.welfare.WelfareBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页红包列表适配器
 */
public class HomeWelfareAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * The constructor replaces this empty list with the caller's list. Changes made to that list
     * show up after notifyDataSetChanged, and a null list makes getCount throw.
     */
    private List<WelfareBean> items=new ArrayList<>();

    public HomeWelfareAdapter(Context context, List<WelfareBean> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items =items;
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
        // The id is the position itself, so it does not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HomeWelfareHolder holder;
        // A fresh row is inflated and its holder attached only when there is no recycled view.
        // Otherwise the holder stored in the tag gives the cached TextViews.
        if(null==convertView){
            convertView = inflater.inflate(R.layout.item_home_welfare, null);
            holder = new HomeWelfareHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder=(HomeWelfareHolder)convertView.getTag();
        }

        WelfareBean welfare=items.get(position);
        holder.nameView.setText(welfare.name);
        //设置有效期
        holder.timeView.setText("有效期至 "+welfare.expiried_at);
        //优惠券适用范围描述
        holder.rangeView.setText("使用范围："+welfare.rule_type_name);
        holder.amountView.setText(StringUtils.formatPrice(welfare.price));

        //0即为立减券
        if(welfare.full_cut_price==0)
            holder.cutView.setText("下单立减");
        else
            holder.cutView.setText("满"+StringUtils.formatPrice(welfare.full_cut_price)+"元可用");

        return convertView;
    }

    /**
     * Caches the five TextViews so findViewById runs once per inflated row rather than on every
     * bind.
     */
    class HomeWelfareHolder{

        private TextView nameView,timeView,rangeView,cutView;
        private TextView amountView;

        public HomeWelfareHolder(View convertView) {
            nameView=(TextView)convertView.findViewById(R.id.home_welfare_tv_name);
            timeView=(TextView)convertView.findViewById(R.id.home_welfare_tv_time);
            rangeView=(TextView)convertView.findViewById(R.id.home_welfare_tv_range);
            amountView=(TextView)convertView.findViewById(R.id.home_welfare_tv_amount);
            cutView=(TextView)convertView.findViewById(R.id.home_welfare_tv_cut);
        }
    }
}
