/*
 * Click listener that holds a HotelOrderInfoActivity and one hotel; each click is reported to
 * VdsAgent and then opens that hotel through the activity's openHotelDetail.
 */
package com.elrevex.enterprisehouse100.hotel.adapter;

import android.view.View;

import com.elrevex.enterprisehouse100.hotel.activity.HotelOrderInfoActivity;
import com.elrevex.enterprisehouse100.hotel.bean.HotelItemBean;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class HotelOrderMoreHotelClickListener implements View.OnClickListener {
    private final HotelOrderInfoActivity activity;
    /**
     * Held by reference, so changes made to this bean after the listener is built are what
     * openHotelDetail receives.
     */
    private final HotelItemBean.DataBean hotel;

    HotelOrderMoreHotelClickListener(HotelOrderInfoActivity activity, HotelItemBean.DataBean hotel) {
        this.activity = activity;
        this.hotel = hotel;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        activity.openHotelDetail(hotel);
    }
}
