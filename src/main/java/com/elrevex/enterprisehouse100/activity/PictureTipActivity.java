/*
 * Shows one drawable from the launching intent in a scroll view, with a toolbar title and an
 * optional background color also taken from the intent. The extras read are "resouce" (the
 * drawable id), "title" and "color_bg". The toolbar's left icon closes the screen.
 */
package com.elrevex.enterprisehouse100.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

public class PictureTipActivity extends BaseActivity {

    private ToolbarHelper titleBar;
    private ScrollView scrollView;
    private ImageView pictureView;

    private int pictureResId;
    private String pictureTitle;
    private int bgColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_tip);
        // -1 marks a missing "resouce" extra; finish() does not return from onCreate, so the lines
        // below still run.
        pictureResId = getIntent().getIntExtra("resouce", -1);
        if (pictureResId == -1) {
            ToastUtils.show(this, "");
            finish();
        }
        pictureTitle = getIntent().getStringExtra("title");
        // -1 means no color was passed, so a color whose int value is -1 (opaque white) is treated
        // the same and leaves the default background.
        bgColor = getIntent().getIntExtra("color_bg", -1);
        titleBar = new ToolbarHelper(this);
        titleBar.setTitle(pictureTitle, this);
        scrollView = (ScrollView) findViewById(R.id.picture_tip_sv);
        pictureView = (ImageView) findViewById(R.id.picture_tip_iv);
        if (bgColor != -1) {
            scrollView.setBackgroundColor(bgColor);
        }
        pictureView.setImageResource(pictureResId);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            // Only the toolbar's left icon is handled; it closes the activity.
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
        }
    }
}
