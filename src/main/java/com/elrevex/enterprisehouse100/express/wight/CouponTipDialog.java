/*
 * Shows a fixed tip layout in the app's dialog style. Tapping the confirm text closes it, so a
 * caller only constructs the dialog and calls show().
 */
package com.elrevex.enterprisehouse100.express.wight;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.elrevex.enterprisehouse100.R;

/**
 * 新用户首次下单福利券已发放的提示
 */
public class CouponTipDialog extends Dialog {

    public CouponTipDialog(Context context) {
        super(context, R.style.dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_coupon_tip);
        findViewById(R.id.coupon_tip_tv_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
