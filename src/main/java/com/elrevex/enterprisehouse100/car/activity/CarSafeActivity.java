/*
 * Safety-centre screen that shows its layout and wires two rows: one opens the emergency-contact
 * screen and the other opens the phone dialer with 110 filled in. The activity is the click
 * listener for the toolbar and both rows, so every tap lands in onClick.
 */
package com.elrevex.enterprisehouse100.car.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

/**
 * 安全中心：出行安全提示、紧急联系人、一键报警
 */
public class CarSafeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_safe);
        new ToolbarHelper(this).setTitle("安全中心", this);
        findViewById(R.id.car_safe_rl_contact).setOnClickListener(this);
        findViewById(R.id.car_safe_tv_police).setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            case R.id.car_safe_rl_contact:
                startActivity(new Intent(this, CarSafeContactActivity.class));
                break;
            case R.id.car_safe_tv_police:
                // ACTION_DIAL only opens the dialer with the number entered, and the user still
                // has to press call.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:110")));
                break;
            default:
                break;
        }
    }
}
