/*
 * Click listener that reports each click to VdsAgent and then passes the clicked view to the
 * wrapped HotelRoomImageActivity's onBackClick.
 */
package com.elrevex.enterprisehouse100.hotel.activity;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class CloseClickListener implements View.OnClickListener {
    private final HotelRoomImageActivity hotelRoomImageActivity;

    CloseClickListener(HotelRoomImageActivity hotelRoomImageActivity) {
        this.hotelRoomImageActivity = hotelRoomImageActivity;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        hotelRoomImageActivity.onBackClick(v);
    }
}
