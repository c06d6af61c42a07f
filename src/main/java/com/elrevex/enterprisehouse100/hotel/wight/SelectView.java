/*
 * TextView with one extra method, setSelect, which sets the selected state and the matching text
 * colour together; the constructors only pass through.
 */
package com.elrevex.enterprisehouse100.hotel.wight;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;

/**
 * 可选中的文字标签：选中为蓝色，未选中为深灰色（筛选栏、排序项）
 */
public class SelectView extends TextView {

    public SelectView(Context context) {
        super(context);
    }

    public SelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSelect(boolean select) {
        // The colour is set from the flag as a single value, not a colour state list, so it
        // changes only through calls to setSelect.
        setSelected(select);
        setTextColor(ContextCompat.getColor(getContext(), select ? R.color.text_blue : R.color.text_main_dark_gray));
    }
}
