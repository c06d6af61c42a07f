/*
 * A two-button confirmation dialog that fills its title, message and button labels from an
 * optional string array and reports the pressed button to a listener. Either button first
 * dismisses the dialog and then calls onSure or onCancel, passing the dialog itself.
 */
package com.elrevex.enterprisehouse100.flight.inland.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;

/**
 * 描述：确认弹框。texts 依次为标题、内容、取消按钮文字、确认按钮文字，按钮文字为空时用"取消"、"确定"
 */
public class SureDialog extends Dialog implements View.OnClickListener {
    private SureDialogListener listener;
    /**
     * May be null or have fewer than four entries. text() falls back to a default for each missing
     * or empty slot, and the title falls back to 提示.
     */
    private String[] texts;

    public SureDialog(Context context, SureDialogListener listener, String[] texts) {
        super(context, R.style.dialog);
        this.listener = listener;
        this.texts = texts;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sure);
        TextView titleView = (TextView) findViewById(R.id.sure_dialog_title);
        TextView messageView = (TextView) findViewById(R.id.sure_dialog_message);
        TextView cancelView = (TextView) findViewById(R.id.sure_dialog_cancel);
        TextView sureView = (TextView) findViewById(R.id.sure_dialog_sure);
        // Example: texts {"退票", "确认退票？"} gives that title and message, with the button labels 取消
        // and 确定.
        titleView.setText(text(0, "提示"));
        messageView.setText(text(1, ""));
        cancelView.setText(text(2, "取消"));
        sureView.setText(text(3, "确定"));
        cancelView.setOnClickListener(this);
        sureView.setOnClickListener(this);
    }

    private String text(int index, String defaultText) {
        return texts != null && texts.length > index && !TextUtils.isEmpty(texts[index]) ? texts[index] : defaultText;
    }

    @Override
    public void onClick(View v) {
        // Because dismiss comes first, the listener always receives an already-closed dialog. With
        // no listener, a click only closes it.
        dismiss();
        if (listener == null) return;
        // Any clicked view other than the sure button is reported as a cancel.
        if (v.getId() == R.id.sure_dialog_sure) {
            listener.onSure(this);
        } else {
            listener.onCancel(this);
        }
    }

    public interface SureDialogListener {
        void onSure(SureDialog dialog);

        void onCancel(SureDialog dialog);
    }
}
