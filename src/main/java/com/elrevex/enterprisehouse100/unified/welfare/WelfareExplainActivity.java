/*
 * Shows the welfare coupon explanation screen under a white immersive toolbar whose back action
 * finishes the activity.
 */
package com.elrevex.enterprisehouse100.unified.welfare;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

public class WelfareExplainActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welfare_explain);
        applyImmerseLayout(findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_contain), true, ContextCompat.getColor(this, R.color.white));
        // The back listener is given this activity, and onBackClick only calls finish.
        new ToolbarHelper(this, true).setTitle("福利券说明", new ExplainBackClickListener(this));
    }

    final void onBackClick(View view) {
        finish();
    }


}
