/*
 * Shows a full-width dialog anchored to the bottom of the screen, with a NumberPicker whose
 * displayed values are the given texts, so wheel value i stands for list position i. The
 * constructor stores the list and the start position, and onCreate builds the wheel. show() moves
 * the wheel to the stored position. onClick reports the chosen position and text to the listener
 * when the confirm view is tapped, then dismisses for either button. Because selected changes only
 * on confirm, showing the same dialog again restores the last confirmed choice, not a cancelled
 * scroll.
 */
package com.elrevex.enterprisehouse100.view.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;

import com.elrevex.enterprisehouse100.R;

import java.util.List;

/**
 * A bottom dialog that picks one text of a list on a wheel; 确定 reports the picked position and text to
 * the DateSelectListener and closes, 取消 just closes. The wheel keeps the last confirmed choice.
 */
public class ChoiceAlertDialog extends Dialog implements View.OnClickListener {

    public interface DateSelectListener {
        void onFlyDateSelected(Dialog dialog, int position, String text);
    }

    private final DateSelectListener listener;
    private final List<String> items;
    private int selected;
    private NumberPicker picker;

    public ChoiceAlertDialog(Context context, DateSelectListener listener, List<String> items) {
        this(context, listener, items, 0);
    }

    /**
     * @param selected the position the wheel starts at
     */
    public ChoiceAlertDialog(Context context, DateSelectListener listener, List<String> items, int selected) {
        super(context, R.style.BottomDialog);
        this.listener = listener;
        this.items = items;
        this.selected = selected;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_alert);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.BOTTOM;
            window.setAttributes(params);
        }
        findViewById(R.id.choice_alert_tv_cancel).setOnClickListener(this);
        findViewById(R.id.choice_alert_tv_sure).setOnClickListener(this);
        picker = (NumberPicker) findViewById(R.id.choice_alert_np_items);
        picker.setDisplayedValues(items.toArray(new String[0]));
        picker.setMinValue(0);
        // The maximum is the last index, so three items give a wheel from 0 to 2 that stops at
        // both ends instead of wrapping.
        picker.setMaxValue(items.size() - 1);
        picker.setWrapSelectorWheel(false);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    @Override
    public void show() {
        super.show();
        // The value is set after super.show() because picker is only assigned in onCreate, which
        // the first show runs; setting it before would use a null picker.
        picker.setValue(selected);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.choice_alert_tv_sure) {
            // Stored before the callback so that a later show() starts the wheel at this position.
            selected = picker.getValue();
            listener.onFlyDateSelected(this, selected, items.get(selected));
        }
        dismiss();
    }
}
