/*
 * Lists nearby places by title and address. A tap copies the place into a new PreAddress and hands
 * it to SelectAddressActivity.onAddressSelected.
 */
package com.elrevex.enterprisehouse100.reception.recption.adapter;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.car.bean.tencentdata.Pois;
import com.elrevex.enterprisehouse100.reception.recption.activity.SelectAddressActivity;
import com.elrevex.enterprisehouse100.reception.recption.bean.PreAddress;

import java.util.List;

/**
 * 定位点周边的地点，点击即选中
 */
public class NearbyAddressAdapter extends BaseQuickAdapter<Pois, BaseViewHolder> {

    public NearbyAddressAdapter(int layoutResId, List<Pois> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, final Pois item) {
        helper.setText(R.id.select_address_tv_name, item.title);
        helper.setText(R.id.select_address_tv_detail, item.address);
        // The cast inside this listener requires the adapter's context to be a
        // SelectAddressActivity; any other host throws ClassCastException on tap.
        helper.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Each tap builds a fresh PreAddress, so the activity gets an object that is not
                // tied to the list item.
                PreAddress address = new PreAddress();
                address.displayname = item.title;
                address.address = item.address;
                // Coordinates and city are copied only when their source objects are present;
                // otherwise lat, lng and city keep their PreAddress defaults.
                if (item.location != null) {
                    address.lat = item.location.lat;
                    address.lng = item.location.lng;
                }
                if (item.ad_info != null) {
                    address.city = item.ad_info.city;
                }
                ((SelectAddressActivity) mContext).onAddressSelected(address);
            }
        });
    }
}
