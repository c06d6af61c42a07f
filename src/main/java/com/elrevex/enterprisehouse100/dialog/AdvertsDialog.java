/*
 * Shows a centred dialog built from a layout the caller supplies, and forwards clicks on the
 * listed view ids to one listener. The constructor wires the clicks, and each click reports both
 * the dialog and the clicked view so the listener can tell which control fired.
 */
package com.elrevex.enterprisehouse100.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.elrevex.enterprisehouse100.R;

/**
 * 居中的提示框：布局由调用方给出，clickIds 中的控件点击后回调 OnCenterItemClickListener
 */
public class AdvertsDialog extends Dialog implements View.OnClickListener {

    public interface OnCenterItemClickListener {
        void onCenterItemClick(AdvertsDialog dialog, View view);
    }

    private OnCenterItemClickListener listener;

    public AdvertsDialog(Context context, int layoutResId, int[] clickIds) {
        super(context, R.style.dialog);
        setContentView(layoutResId);
        setCanceledOnTouchOutside(false);
        // Ids with no matching view in the layout are skipped silently.
        for (int id : clickIds) {
            View view = findViewById(id);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    public void setOnCenterItemClickListener(OnCenterItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, clicks do nothing and the dialog stays open, because closing it is
        // left to the listener.
        if (listener != null) {
            listener.onCenterItemClick(this, v);
        }
    }
}
