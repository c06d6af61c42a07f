/*
 * Shows the name and description of one bus add-on product passed as the "BusRevenue" extra, with
 * fallback text when either is missing.
 */
package com.elrevex.enterprisehouse100.bus.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.bus.bean.BusRevenue;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

/**
 * 汽车票附加产品（保险、加速出票）的说明，extra "BusRevenue"
 */
public class RevenueTipActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revenue_tip);
        // getExtras() must be non-null, but the BusRevenue inside may be absent. Title and detail
        // fall back separately, so a product with a name but an empty detail shows its name above
        // "暂无说明".
        BusRevenue revenue = (BusRevenue) getIntent().getExtras().get("BusRevenue");
        new ToolbarHelper(this).setTitle(revenue == null || StringUtils.isEmpty(revenue.product_name)
                ? "产品说明" : revenue.product_name, this);
        ((TextView) findViewById(R.id.revenue_tip_tv_detail)).setText(revenue == null
                || StringUtils.isEmpty(revenue.product_detail) ? "暂无说明" : revenue.product_detail);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // The toolbar back icon is the only handled click, and it simply closes the screen.
        if (v.getId() == com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left) {
            finish();
        }
    }
}
