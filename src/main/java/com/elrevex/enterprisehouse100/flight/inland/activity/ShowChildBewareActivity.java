/*
 * Static notice page for child tickets. It shows a fixed layout and a toolbar titled 儿童票须知 whose
 * back action finishes the screen, with no input or result.
 */
package com.elrevex.enterprisehouse100.flight.inland.activity;

import android.os.Bundle;
import android.view.View;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

/**
 * 儿童票购买须知
 */
public class ShowChildBewareActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_child_beware);
        new ToolbarHelper(this).setTitle("儿童票须知", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
