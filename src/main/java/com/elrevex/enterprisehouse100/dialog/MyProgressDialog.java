/*
 * Builds a loading dialog in code: a spinner centred on a dark, semi-transparent panel with 20dp
 * padding. When the message is not empty, one line of white text is added beneath the spinner.
 */
package com.elrevex.enterprisehouse100.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.util.StringUtils;

/**
 * 加载中的等待框：转圈和一行提示文字（文字为空时不显示）
 */
public class MyProgressDialog extends Dialog {

    public MyProgressDialog(Context context, String message) {
        super(context, R.style.dialog);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (20 * density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        // The colour is ARGB: black with alpha 0xCC, about 80% opaque.
        layout.setBackgroundColor(0xCC000000);
        layout.addView(new ProgressBar(context));

        if (StringUtils.isNotEmpty(message)) {
            TextView textView = new TextView(context);
            textView.setText(message);
            textView.setTextColor(context.getResources().getColor(R.color.white));
            // Half the padding, 10dp, separates the text from the spinner.
            textView.setPadding(0, padding / 2, 0, 0);
            layout.addView(textView);
        }
        setContentView(layout);
    }
}
