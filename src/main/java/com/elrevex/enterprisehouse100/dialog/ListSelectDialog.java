/*
 * Shows a list of options that slides up from the bottom of the screen, with a separate "取消" row
 * beneath. The layout is built in code: one full-width row per item, stacked over a gray
 * background. Tapping a row closes the dialog and then reports its position and text. The cancel
 * row only closes it.
 */
package com.elrevex.enterprisehouse100.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;

import java.util.Arrays;
import java.util.List;

/**
 * 底部弹出的选项列表，最下面是“取消”；点选一项后关闭弹框并回调
 */
public class ListSelectDialog extends Dialog {

    public interface ListSelectDialogListener {
        void onItemSelected(ListSelectDialog dialog, int position, String item);
    }

    public ListSelectDialog(Context context, ListSelectDialogListener listener, String[] items) {
        // The array form wraps the array as a list and uses the list constructor.
        this(context, listener, Arrays.asList(items));
    }

    public ListSelectDialog(Context context, final ListSelectDialogListener listener, final List<String> items) {
        super(context, R.style.BottomDialog);
        float density = context.getResources().getDisplayMetrics().density;
        // Each row is 50dp tall in pixels; at a density of 2.0 this gives 100px.
        int itemHeight = (int) (50 * density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(context.getResources().getColor(R.color.background_gray));
        for (int i = 0; i < items.size(); i++) {
            // A final copy of i is needed because the anonymous listener must capture the row's
            // own index.
            final int position = i;
            TextView itemView = createItem(context, items.get(i), itemHeight);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the callback, so the listener runs with it
                    // already closing. A null listener still closes it.
                    dismiss();
                    if (listener != null) {
                        listener.onItemSelected(ListSelectDialog.this, position, items.get(position));
                    }
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
            // The 1px bottom margin lets the gray background show between the white rows as a
            // divider line.
            params.bottomMargin = 1;
            layout.addView(itemView, params);
        }
        TextView cancelView = createItem(context, "取消", itemHeight);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
        // An 8dp gap sets the cancel row apart from the options; with an empty list it is the only
        // row.
        cancelParams.topMargin = (int) (8 * density);
        layout.addView(cancelView, cancelParams);
        setContentView(layout);

        // The window is stretched to full width and pinned to the bottom; if there is no window,
        // the dialog keeps the style's defaults.
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.gravity = Gravity.BOTTOM;
            window.setAttributes(attributes);
        }
    }

    private static TextView createItem(Context context, String text, int height) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(16);
        textView.setTextColor(context.getResources().getColor(R.color.text_main_black));
        textView.setBackgroundColor(context.getResources().getColor(R.color.white));
        // The row height is a minimum, so longer text can make a row taller than 50dp.
        textView.setMinHeight(height);
        return textView;
    }
}
