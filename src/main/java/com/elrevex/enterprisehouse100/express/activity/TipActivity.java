/*
 * Shows a full-page explanatory image, passed in as the "image" extra, under a toolbar titled
 * "友情提示". The toolbar's left icon closes the page.
 */
package com.elrevex.enterprisehouse100.express.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

/**
 * 友情提示：整页显示 "image" 传入的说明图（保价规则、快件类型说明、接送机规则等）
 */
public class TipActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tip);
        ToolbarHelper titleBar = new ToolbarHelper(this);
        titleBar.setTitle("友情提示", this);
        // -1 means no image was passed; the view then keeps whatever the layout shows.
        int image = getIntent().getIntExtra("image", -1);
        if (image != -1) {
            ((ImageView) findViewById(R.id.tip_iv_image)).setImageResource(image);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // VdsAgent is given each click before the click is handled here.
        VdsAgent.onClick(this, v);
        // Only the toolbar's left icon is handled, and it finishes the page; other ids are
        // ignored.
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
        }
    }
}
