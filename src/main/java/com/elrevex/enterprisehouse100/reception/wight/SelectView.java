/*
 * A centred TextView tab that keeps its own selected flag. setItemSelect switches the text between
 * the text_blue and text_main_black colours and invalidates the view. While selected, onDraw then
 * paints a text_blue bar along the bottom edge.
 */
package com.elrevex.enterprisehouse100.reception.wight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;

/**
 * 接送机类型标签：选中时文字变蓝并在底部画一条蓝线
 */
public class SelectView extends TextView {

    private boolean itemSelect;
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SelectView(Context context) {
        this(context, null);
    }

    public SelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        linePaint.setColor(ContextCompat.getColor(context, R.color.text_blue));
        // linePaint is a field initializer, so it already exists when this runs. Every new view
        // starts unselected.
        setItemSelect(false);
    }

    public void setItemSelect(boolean select) {
        itemSelect = select;
        setTextColor(ContextCompat.getColor(getContext(), select ? R.color.text_blue : R.color.text_main_black));
        invalidate();
    }

    public boolean isItemSelect() {
        return itemSelect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (itemSelect) {
            // The bar is 2dp tall and spans the middle half of the width. Example: at a width of
            // 200px and density 3, it covers x 50 to 150 and the bottom 6px.
            float lineHeight = getResources().getDisplayMetrics().density * 2;
            canvas.drawRect(getWidth() / 4f, getHeight() - lineHeight, getWidth() * 3 / 4f, getHeight(), linePaint);
        }
    }
}
