/*
 * Shows one tab per car type, coloured blue with an underline when its Estimate is selected. A tap
 * makes the tapped Estimate the only selected one, redraws all tabs and asks EstimateActivity to
 * show that type.
 */
package com.elrevex.enterprisehouse100.reception.adapter;

import android.support.v4.content.ContextCompat;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.reception.activity.EstimateActivity;
import com.elrevex.enterprisehouse100.reception.bean.Estimate;

import java.util.List;

/**
 * 车型标签（每个车型一项），点中后 EstimateActivity 显示该车型的报价
 */
public class ChooseCarTabAdapter extends BaseQuickAdapter<Estimate, BaseViewHolder> {

    public ChooseCarTabAdapter(List<Estimate> data) {
        super(R.layout.item_choose_car_tab, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, final Estimate item) {
        helper.setText(R.id.choose_car_tab_tv_name, item.carTypeName);
        helper.setTextColor(R.id.choose_car_tab_tv_name, ContextCompat.getColor(mContext,
                item.isSelect ? R.color.text_blue : R.color.text_minor_dark_gray));
        // setVisible switches between visible and invisible, so the underline keeps its space and
        // the tab height does not jump.
        helper.setVisible(R.id.choose_car_tab_v_line, item.isSelect);
        helper.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Compares by identity, so exactly the tapped object becomes selected even when
                // two entries share a name; the selection state lives in the shared Estimate
                // objects.
                for (Estimate estimate : getData()) {
                    estimate.isSelect = estimate == item;
                }
                // A full refresh is needed because the tab that was selected before must also be
                // redrawn.
                notifyDataSetChanged();
                ((EstimateActivity) mContext).showCarType(item);
            }
        });
    }
}
