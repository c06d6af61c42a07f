/*
 * Binds welfare coupons to rows of item_lv_welfare. convert fills each row's texts from the
 * WelfareBean at that position and marks the row whose id equals usingId as in use. bindListeners
 * attaches name and use click listeners that carry the position. onNameClick and onUseClick cast
 * the adapter's context to WelfareActivity and hand it the coupon, so the adapter must be built
 * with a WelfareActivity context or those clicks throw ClassCastException.
 */
package com.elrevex.enterprisehouse100.unified.welfare;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter;
import com.elrevex.enterprisehouse100.adapter.ViewHolder;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

public class WelfareAdapter extends BaseListAdapter<WelfareBean> {

    /**
     * Id of the coupon currently applied; it starts at -1 when no id is given.
     */
    private int usingId = -1;

    public WelfareAdapter(Context context, List<WelfareBean> list,int usingId) {
        super(context, list);
        this.usingId = usingId;
    }

    @Override
    public int getLayoutId(int position) {
        return R.layout.item_lv_welfare;
    }

    @Override
    public void convert(ViewHolder holder, int position) {
        WelfareBean welfare = lists.get(position);
        // A zero threshold shows the no-threshold label. Otherwise the threshold goes into the
        // label, e.g. full_cut_price 100 gives 满 + formatPrice(100) + 减.
        if(welfare.full_cut_price == 0){
            ((TextView)holder.getView(R.id.welfare_tv_total)).setText("立减");
        }else {
            ((TextView) holder.getView(R.id.welfare_tv_total)).setText("满" + StringUtils.formatPrice(welfare.full_cut_price) + "减");
        }
        ((TextView)holder.getView(R.id.welfare_tv_amount)).setText(StringUtils.formatPrice(welfare.price));
        ((TextView)holder.getView(R.id.welfare_tv_name)).setText(welfare.name);
        ((TextView)holder.getView(R.id.welfare_tv_time)).setText("有效期至 "+welfare.expiried_at);
        ((TextView)holder.getView(R.id.welfare_tv_type)).setText("使用范围："+welfare.rule_type_name);
        if(usingId==welfare.id){
            ((TextView)holder.getView(R.id.welfare_tv_use)).setText("使用中...");
        }else{
            ((TextView)holder.getView(R.id.welfare_tv_use)).setText("立即使用");
        }
    }

    @Override
    public void bindListeners(ViewHolder holder, int position) {
        // Each call creates new listeners holding the current position, so a rebound row does not
        // keep an old one.
        holder.getView(R.id.welfare_tv_name).setOnClickListener(new WelfareNameClickListener(this,position));
        holder.getView(R.id.welfare_tv_use).setOnClickListener(new WelfareUseClickListener(this, position));
    }

    final void onNameClick(int position,View v){
        ((WelfareActivity)context).showWelfareTip(lists.get(position));
    }

    final void onUseClick(int position,View v){
        ((WelfareActivity)context).useWelfare(lists.get(position));
    }

}
