/*
 * A click listener that remembers one row position. Each click is first reported to VdsAgent and
 * then forwarded, with that position and the clicked view, to CartProductAdapter2.handleItemClick.
 */
package com.elrevex.enterprisehouse100.jd.adapter;

import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

final class OrderProductClickListener implements View.OnClickListener {
    private final CartProductAdapter2 adapter;
    private final int position;

    OrderProductClickListener(CartProductAdapter2 adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        adapter.handleItemClick(position, v);
    }
}
