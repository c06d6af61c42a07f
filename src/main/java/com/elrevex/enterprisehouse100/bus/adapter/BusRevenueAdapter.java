/*
 * Renders a list of bus insurance options and forwards taps to the hosting BusRevenueActivity.
 * getView fills each row with price and coverage text, or with fixed text for the "不购买" entry. It
 * shows a selected or unselected icon based on the item's isSelect flag. Tapping the tip icon asks
 * the activity to show that option's tip, and tapping the row asks it to select the option; the
 * adapter never changes isSelect itself.
 */
package com.elrevex.enterprisehouse100.bus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.bus.activity.BusRevenueActivity;
import com.elrevex.enterprisehouse100.bus.bean.BusRevenue;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

/**
 * 保险列表
 */
public class BusRevenueAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Held by reference, not copied, so the caller's later changes appear once the adapter is
     * refreshed. It must be non-null because getCount calls size() on it.
     */
    public List<BusRevenue> revenues;

    /**
     * context must be a BusRevenueActivity, because both click handlers cast it to that type.
     */
    public BusRevenueAdapter(Context context, List<BusRevenue> revenues) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.revenues = revenues;
    }

    @Override
    public int getCount() {
        return revenues.size();
    }

    @Override
    public Object getItem(int position) {
        return revenues.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RevenueViewHolder revenueViewHolder;
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.item_lv_bus_revenue, null);
            revenueViewHolder = new RevenueViewHolder(convertView);
            convertView.setTag(revenueViewHolder);
        } else {
            revenueViewHolder = (RevenueViewHolder) convertView.getTag();
        }
        final BusRevenue revenue = revenues.get(position);
        // The entry whose product_name is exactly "不购买" has no price or quota, so it gets fixed
        // strings instead of formatted numbers. Every other entry shows its price per unit and its
        // quota followed by "万".
        if ("不购买".equals(revenue.product_name)) {
            revenueViewHolder.priceText.setText("不购买");
            revenueViewHolder.quotaText.setText("建议购买，安心出行");
        } else {
            revenueViewHolder.priceText.setText("¥" + StringUtils.formatPrice(revenue.product_price) + "/份");
            revenueViewHolder.quotaText.setText("保额" + StringUtils.formatPrice(revenue.ins_quota) + "万");
        }
        // Both icon states are set explicitly because convertView may still show the previous
        // row's icon.
        if (revenue.isSelect) {
            revenueViewHolder.choiceIcon.setImageResource(R.mipmap.approval_person_icon_select);
        } else {
            revenueViewHolder.choiceIcon.setImageResource(R.mipmap.approval_person_icon_unselect);
        }
        // Listeners are rebound for each row so that a recycled view acts on the current revenue,
        // which is captured as final.
        revenueViewHolder.tipIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BusRevenueActivity)context).showRevenueTip(revenue);
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BusRevenueActivity)context).selectRevenue(revenue);
            }
        });
        return convertView;
    }

    class RevenueViewHolder {
        private ImageView tipIcon;
        private ImageView choiceIcon;
        private TextView priceText;
        private TextView quotaText;

        public RevenueViewHolder(View v) {
            tipIcon = v.findViewById(R.id.bus_revenue_iv_tip);
            choiceIcon = v.findViewById(R.id.bus_revenue_iv_choice);
            priceText = v.findViewById(R.id.bus_revenue_tv_price);
            quotaText = v.findViewById(R.id.bus_revenue_tv_quota);
        }
    }
}
