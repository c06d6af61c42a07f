/*
 * Draws a horizontal track with two round thumbs and lets the user drag either one to choose a
 * range within 0 to MAX_VALUE. minValue and maxValue are the shared state: setValues changes them
 * without notifying, onTouchEvent changes them while dragging and reports each move, and onDraw
 * maps both to pixels through valueToX. A gesture runs DOWN, which picks a thumb and starts
 * tracking, then MOVE events that update it, then UP or CANCEL, which ends tracking. Both paths
 * keep the left value no greater than the right.
 */
package com.elrevex.enterprisehouse100.hotel.wight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elrevex.enterprisehouse100.R;

/**
 * 双滑块价格区间条，取值 0~1000（1000 表示不限）
 */
public class RangeSeekBar extends View {

    /**
     * Both the top of the scale and the divisor in the value and pixel conversions, so changing it
     * rescales the whole bar.
     */
    public static final float MAX_VALUE = 1000;

    private float minValue = 0;
    private float maxValue = MAX_VALUE;
    private OnRangeChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Thumb radius in pixels; it also sets the track stroke, the inset at each end of the track
     * and the measured height.
     */
    private float thumbRadius;
    /**
     * 正在拖动的滑块：1 左，2 右，0 无
     */
    private int dragging = 0;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12dp converted with the screen density; at density 3.0 this is 36px, so the view
        // measures 72px tall plus vertical padding.
        thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
    }

    public interface OnRangeChangedListener {
        /**
         * Every call made in this class passes true for isFromUser, since only dragging fires it.
         */
        void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser);

        /**
         * Empty default bodies let a listener implement only onRangeChanged.
         */
        default void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
        }

        default void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
        }
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    /**
     * 设置区间，超出 0~1000 的值被截断，min 大于 max 时两者交换
     */
    public void setValues(float min, float max) {
        // Clamping happens before ordering, so setValues(1200, -5) yields the range 0 to 1000.
        min = clamp(min);
        max = clamp(max);
        minValue = Math.min(min, max);
        maxValue = Math.max(min, max);
        // 只有拖动才回调，代码设置的值不回调，避免与输入框的监听互相触发
        invalidate();
    }

    public float[] getCurrentRange() {
        // A new two-element array each call, so writing into it does not move the thumbs.
        return new float[]{minValue, maxValue};
    }

    private float clamp(float value) {
        return value < 0 ? 0 : value > MAX_VALUE ? MAX_VALUE : value;
    }

    private float valueToX(float value) {
        // The usable width leaves one thumb radius at each end so a thumb at 0 or MAX_VALUE is
        // drawn fully inside the padding. With width 400, no padding and radius 20, value 500 maps
        // to 20 + 360 * 500 / 1000 = 200.
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
        return getPaddingLeft() + thumbRadius + width * value / MAX_VALUE;
    }

    private float xToValue(float x) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
        // Before layout, or when padding and thumbs fill the view, the width is zero or negative;
        // returning 0 avoids dividing by it.
        if (width <= 0) {
            return 0;
        }
        // Inverse of valueToX, clamped so a drag past either end pins at 0 or MAX_VALUE; in the
        // example above x = 200 maps back to 500.
        return clamp((x - getPaddingLeft() - thumbRadius) * MAX_VALUE / width);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is the thumb diameter plus vertical padding, bounded by the parent's spec through
        // resolveSize; width follows the parent's spec.
        int height = (int) (thumbRadius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The grey line spans the whole scale while the coloured line and both thumbs cover only
        // the selected part; the thumbs are drawn last so they sit on top.
        float centerY = getHeight() / 2f;
        float left = valueToX(0);
        float right = valueToX(MAX_VALUE);
        float minX = valueToX(minValue);
        float maxX = valueToX(maxValue);
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.divider_light_gray));
        canvas.drawLine(left, centerY, right, centerY, paint);
        // The colour follows isEnabled, matching onTouchEvent, which ignores touches while
        // disabled.
        paint.setColor(ContextCompat.getColor(getContext(), isEnabled() ? R.color.text_blue : R.color.gray));
        canvas.drawLine(minX, centerY, maxX, centerY, paint);
        canvas.drawCircle(minX, centerY, thumbRadius, paint);
        canvas.drawCircle(maxX, centerY, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Not consuming the DOWN means no later events of that gesture reach this view.
            return false;
        }
        // Converted once for every action, although only DOWN and MOVE use it.
        float value = xToValue(event.getX());
        switch (event.getAction()) {
            // When both thumbs share a value, a touch left of it, or any touch while both sit at
            // MAX_VALUE, picks the left thumb so the pair can move down; otherwise the right one
            // is picked. With thumbs at 300 and 700 a touch at 500 is equidistant and picks the
            // left.
            case MotionEvent.ACTION_DOWN:
                // 按下时取离触点较近的滑块
                dragging = minValue == maxValue
                        ? (value < minValue || minValue == MAX_VALUE ? 1 : 2)
                        : (Math.abs(value - minValue) <= Math.abs(value - maxValue) ? 1 : 2);
                if (listener != null) {
                    listener.onStartTrackingTouch(this, dragging == 1);
                }
                // Keeps ancestors such as a scroll container from intercepting the rest of this
                // gesture, so MOVE events keep reaching the thumb.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Each thumb is bounded by the other, so they can meet but never cross.
                if (dragging == 1) {
                    minValue = Math.min(value, maxValue);
                } else if (dragging == 2) {
                    maxValue = Math.max(value, minValue);
                }
                invalidate();
                if (listener != null) {
                    listener.onRangeChanged(this, minValue, maxValue, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Stop is reported only when a thumb was chosen, and dragging is reset so a later
                // MOVE without a DOWN changes neither value.
                if (listener != null && dragging != 0) {
                    listener.onStopTrackingTouch(this, dragging == 1);
                }
                dragging = 0;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
