/*
 * Shows a static ticket screen whose only actions are closing via the toolbar's left icon and
 * opening the phone dialer from the bottom image; both handlers are bound once in onCreate, after
 * the layout is set.
 */
package com.elrevex.enterprisehouse100.flight.inland.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;

public class InterAirTicketActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inter_air);

        ImageView leftIv = (ImageView) findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left);
        leftIv.setOnClickListener(this::onBackClick);

        ImageView bottomImageView = (ImageView) findViewById(R.id.inter_air_iv_bg);
        bottomImageView.setOnClickListener(this::onCallPhoneClick);
    }

    final void onBackClick(View v) {
        this.finish();
    }

    final void onCallPhoneClick(View v) {
        // ACTION_DIAL only places the number in the dialer for the user to confirm. The number
        // comes from the contact_phone preference, with the literal passed as the fallback
        // argument.
        String phone = PreferenceUtil.getString(this, "contact_phone", "contact_phone", "021-55550100");
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityContext.startActivity(intent);
    }
}
