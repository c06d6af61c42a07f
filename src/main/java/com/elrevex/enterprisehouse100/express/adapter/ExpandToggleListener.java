/*
 * Click handler for one package row of the expandable logistics list. It keeps the adapter, the
 * row's view holder and the row's node, and on a click passes all three and the clicked view to
 * the adapter's toggleExpand.
 */
package com.elrevex.enterprisehouse100.express.adapter;

import android.view.View;

import com.chad.library.adapter.base.BaseViewHolder;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.express.bean.ExpandableLogisticsNode;

final class ExpandToggleListener implements View.OnClickListener {
    private final LogisticsExpandableItemAdapter adapter;
    private final BaseViewHolder helper;
    private final ExpandableLogisticsNode title;

    ExpandToggleListener(LogisticsExpandableItemAdapter adapter, BaseViewHolder helper, ExpandableLogisticsNode title) {
        this.adapter = adapter;
        this.helper = helper;
        this.title = title;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to the GrowingIO agent before the toggle runs.
        VdsAgent.onClick(this, v);
        adapter.toggleExpand(helper, title, v);
    }
}
