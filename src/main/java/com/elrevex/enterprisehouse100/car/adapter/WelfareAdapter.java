/*
 * Adapter that binds WelfareBean coupons to item_lv_welfare rows, recycling views through a holder
 * stored in each row's tag. Besides the name, expiry, scope and amount, each row shows a discount
 * label based on full_cut_price and an action label based on status. Taps on the name and the
 * action label are forwarded to CarFinishActivity, so the context passed in must be that activity.
 */
package com.elrevex.enterprisehouse100.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.car.activity.CarFinishActivity;
import com.elrevex.enterprisehouse100.unified.welfare.WelfareBean;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.view.TextBorderView;

import java.util.ArrayList;
import java.util.List;

/**
 * 红包列表适配器
 */
public class WelfareAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Replaced by the caller's list in the constructor, so the adapter reflects that list; a null
     * list makes getCount throw.
     */
    private List<WelfareBean> items=new ArrayList<>();

    public WelfareAdapter(Context context, List<WelfareBean> items) {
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
        // The id is the position, so it is not stable across data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WelfareHolder holder;
        if(null==convertView){
            convertView = inflater.inflate(R.layout.item_lv_welfare, null);
            holder = new WelfareHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder=(WelfareHolder)convertView.getTag();
        }

        // Declared final so the click listeners below capture the bean for this position.
        final WelfareBean welfare=items.get(position);

        //设置满减文字，0即为立减
        if(welfare.full_cut_price==0)
            holder.totalView.setText("立减");
        else
            holder.totalView.setText("满"+StringUtils.formatPrice(welfare.full_cut_price)+"减");

        //设置优惠金额
        holder.amountView.setText(StringUtils.formatPrice(welfare.price));

        //设置名字
        holder.nameView.setText(welfare.name);
        //设置有效期
        holder.timeView.setText("有效期至 "+welfare.expiried_at);
        //优惠券适用范围描述
        holder.typeView.setText("使用范围："+welfare.rule_type_name);


        //“待使用”时显示“使用中...”，否则显示“立即使用”
        if("待使用".equals(welfare.status))
            holder.useView.setText("使用中...");
        else
            holder.useView.setText("立即使用");


        // Listeners are set again on every bind, so a recycled row calls back with its current
        // coupon, not the one it showed before. The cast inside fails with ClassCastException at
        // click time if the context is not a CarFinishActivity.
        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                // The analytics agent is notified first, before the activity callback.
                VdsAgent.onClick(this, v);
                ((CarFinishActivity)context).onWelfareNameClick(welfare);
            }
        });

        holder.useView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                ((CarFinishActivity)context).onWelfareUseClick(welfare);
            }
        });

        return convertView;
    }

    class WelfareHolder{

        private TextView nameView,timeView,typeView,useView;
        /**
         * The threshold label uses the custom TextBorderView, unlike the other fields.
         */
        private TextBorderView totalView;
        private TextView amountView;

        public WelfareHolder(View convertView) {
            nameView=(TextView)convertView.findViewById(R.id.welfare_tv_name);
            timeView=(TextView)convertView.findViewById(R.id.welfare_tv_time);
            typeView=(TextView)convertView.findViewById(R.id.welfare_tv_type);
            totalView=(TextBorderView)convertView.findViewById(R.id.welfare_tv_total);
            amountView=(TextView)convertView.findViewById(R.id.welfare_tv_amount);
            useView=(TextView)convertView.findViewById(R.id.welfare_tv_use);
        }
    }
}
