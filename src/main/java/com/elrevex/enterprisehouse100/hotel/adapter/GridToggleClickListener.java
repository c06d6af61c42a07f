/*
 * Click listener that reports each click to the GrowingIO VdsAgent hook first, then passes the
 * clicked view, not a position, to HotelSearchExpandableAdapter.toggleExpanded.
 */
package com.elrevex.enterprisehouse100.hotel.adapter;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class GridToggleClickListener implements View.OnClickListener {
    private final HotelSearchExpandableAdapter adapter;

    GridToggleClickListener(HotelSearchExpandableAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        adapter.toggleExpanded(v);
    }
}
