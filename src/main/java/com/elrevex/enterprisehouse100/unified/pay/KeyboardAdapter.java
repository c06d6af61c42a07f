/*
 * Supplies the 12 keys of a 3-column payment keypad as TextViews created in code. Each view is
 * built once with a fixed 54 dp height and then reused, while its text and size are set on every
 * bind.
 */
package com.elrevex.enterprisehouse100.unified.pay;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;

/**
 * 支付密码数字键盘（3 列）：位置 0-8 为 1-9，9 为清空，10 为 0，11 为回退
 */
public class KeyboardAdapter extends BaseAdapter {

    /**
     * The order is fixed: a click handler reading the position relies on 9 being clear, 10 being
     * zero and 11 being backspace.
     */
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "清空", "0", "回退"};

    private final Context context;

    public KeyboardAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return KEYS.length;
    }

    @Override
    public Object getItem(int position) {
        return KEYS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView key = (TextView) convertView;
        if (key == null) {
            key = new TextView(context);
            // 54 dp is converted to pixels with the screen density, so the keys keep the same
            // physical height on every screen.
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54, context.getResources().getDisplayMetrics());
            // AbsListView.LayoutParams is used because the parent is an AdapterView, and a
            // full-width cell fills its grid column.
            key.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            key.setGravity(Gravity.CENTER);
            key.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            key.setTextColor(ContextCompat.getColor(context, R.color.text_main_black));
        }
        // The size is set on every bind because a recycled view may have held a word key before;
        // the two word keys use 15 sp and digits 22 sp.
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, position == 9 || position == 11 ? 15 : 22);
        key.setText(KEYS[position]);
        return key;
    }
}
