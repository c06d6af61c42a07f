/*
 * Shows a message string in a modal, centered dialog that can only be closed with its acknowledge
 * button. The constructor stores the text. onCreate inflates the layout, puts the text in a
 * scrollable view and turns off cancelling. onClick dismisses the dialog when that button is
 * pressed.
 */
package com.elrevex.enterprisehouse100.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;

public class UnreadMessageDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private String message;

    public UnreadMessageDialog(Context context, String message) {
        super(context, R.style.dialog);
        this.context = context;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_unread_message);
        setCenterGravity();
        TextView contentView = (TextView) findViewById(R.id.unread_message_tv_content);
        contentView.setText(message);
        // The scrolling movement method lets text longer than the view scroll inside it instead of
        // being cut off.
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());

        findViewById(R.id.unread_message_tbv_known).setOnClickListener(this);

        // With both cancel paths off, the back key and touches outside leave the dialog open, so
        // the button is the only way to close it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()){
            case R.id.unread_message_tbv_known:
                dismiss();
                break;
        }
    }

    /**
     * 设置提示框在屏幕中间
     */
    private void setCenterGravity() {
        context.getResources().getDisplayMetrics();
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Gravity set on the window's layout params centers the dialog; the params must be set
        // back on the window to take effect.
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
    }

}
