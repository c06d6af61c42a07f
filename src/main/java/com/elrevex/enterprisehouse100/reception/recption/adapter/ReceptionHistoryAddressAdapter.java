/*
 * Shows saved addresses in a BaseQuickAdapter list, putting each PreAddress's displayname and
 * address into the row's two text views. Tapping a row hands that PreAddress straight to
 * SelectAddressActivity.onAddressSelected. The adapter must therefore be built with that activity
 * as its context, or the cast throws ClassCastException.
 */
package com.elrevex.enterprisehouse100.reception.recption.adapter;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.reception.recption.activity.SelectAddressActivity;
import com.elrevex.enterprisehouse100.reception.recption.bean.PreAddress;

import java.util.List;

/**
 * 历史地址，点击即选中
 */
public class ReceptionHistoryAddressAdapter extends BaseQuickAdapter<PreAddress, BaseViewHolder> {

    public ReceptionHistoryAddressAdapter(int layoutResId, List<PreAddress> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, final PreAddress item) {
        helper.setText(R.id.select_address_tv_name, item.displayname);
        helper.setText(R.id.select_address_tv_detail, item.address);
        // The listener is set again on every bind because rows are recycled. Since item is final,
        // the closure keeps the address of this bind rather than the one the row first showed.
        helper.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                ((SelectAddressActivity) mContext).onAddressSelected(item);
            }
        });
    }
}
