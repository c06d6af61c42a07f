/*
 * Dialog in the dialog style whose content is inflated in onCreate; the confirm text is the only
 * wired control and just closes it, so callers only construct and show it.
 */
package com.elrevex.enterprisehouse100.hotel.wight;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.elrevex.enterprisehouse100.R;

/**
 * 凌晨（0点至6点）预订酒店的入住日期提示
 */
public class MorningTipDialog extends Dialog {

    public MorningTipDialog(Context context) {
        super(context, R.style.dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_morning_tip);
        // The confirm view must exist in this layout, otherwise findViewById returns null and
        // onCreate throws.
        findViewById(R.id.morning_tip_tv_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
