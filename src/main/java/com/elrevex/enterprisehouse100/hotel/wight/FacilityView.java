/*
 * Vertical LinearLayout whose two constructors both set vertical orientation and centre gravity,
 * so the arrangement is the same whether it is built in code or inflated from XML.
 */
package com.elrevex.enterprisehouse100.hotel.wight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * 图标在上、文字在下的入口格子，子视图写在布局里
 */
public class FacilityView extends LinearLayout {

    public FacilityView(Context context) {
        this(context, null);
    }

    public FacilityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
    }
}
