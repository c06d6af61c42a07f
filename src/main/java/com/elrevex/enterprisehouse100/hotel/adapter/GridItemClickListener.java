/*
 * Click listener bound to one position of HotelSearchExpandableAdapter: it reports the click to
 * VdsAgent, then calls the adapter's onItemClick with that position and the view.
 */
package com.elrevex.enterprisehouse100.hotel.adapter;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class GridItemClickListener implements View.OnClickListener {
    private final HotelSearchExpandableAdapter adapter;
    private final int position;

    GridItemClickListener(HotelSearchExpandableAdapter adapter, int position) {
        this.adapter = adapter;
        // Fixed at construction, so a view showing another position needs a new listener.
        this.position = position;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        adapter.onItemClick(position, v);
    }
}
