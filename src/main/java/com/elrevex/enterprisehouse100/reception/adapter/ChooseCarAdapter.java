/*
 * Binds each Estimate to a row that shows the supplier alias, the car type name and the price with
 * a yuan sign. The select button passes the bound Estimate to EstimateActivity.onEstimateSelected.
 */
package com.elrevex.enterprisehouse100.reception.adapter;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.reception.activity.EstimateActivity;
import com.elrevex.enterprisehouse100.reception.bean.Estimate;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

/**
 * 当前车型下各服务商的报价，点“选择”交给 EstimateActivity
 */
public class ChooseCarAdapter extends BaseQuickAdapter<Estimate, BaseViewHolder> {

    public ChooseCarAdapter(List<Estimate> data) {
        super(R.layout.item_choose_car, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, final Estimate item) {
        helper.setText(R.id.choose_car_tv_supplier, item.alias);
        helper.setText(R.id.choose_car_tv_type, item.carTypeName);
        // formatPrice turns the double into display text, and the currency sign is prefixed here
        // rather than by the formatter.
        helper.setText(R.id.choose_car_tv_price, "¥" + StringUtils.formatPrice(item.price));
        // The cast inside the listener requires the adapter to run in an EstimateActivity context;
        // any other host throws ClassCastException on tap.
        helper.getView(R.id.choose_car_tbv_select).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                ((EstimateActivity) mContext).onEstimateSelected(item);
            }
        });
    }
}
