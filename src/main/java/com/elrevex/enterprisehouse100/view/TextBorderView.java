/*
 * Paints a rounded box behind the text: onDraw fills it, strokes its border and then lets the
 * TextView draw the text on top. The fill comes from setBackgroundColor; the border falls back to
 * the text colour until setBorderColor is called.
 */
package com.elrevex.enterprisehouse100.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A TextView drawn as a button: a rounded box filled with the background colour and outlined with the
 * border colour (the text colour until setBorderColor). setBackgroundColor sets the fill.
 */
public class TextBorderView extends AppCompatTextView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final float strokeWidth;
    private final float radius;
    private int fillColor = Color.TRANSPARENT;
    /**
     * Null until setBorderColor; until then getBorderColor follows the current text colour.
     */
    private Integer borderColor;

    public TextBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        strokeWidth = density;
        radius = 3 * density;
    }

    public int getBorderColor() {
        return borderColor != null ? borderColor : getCurrentTextColor();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        // Stores the fill instead of setting the view's background, so the fill takes the same
        // rounded shape as the border.
        fillColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A stroke is centred on its path; insetting by half the width keeps the whole 1dp line
        // inside the view.
        float inset = strokeWidth / 2;
        box.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawRoundRect(box, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(getBorderColor());
        canvas.drawRoundRect(box, radius, radius, paint);
        // The text is drawn last so it sits over the box.
        super.onDraw(canvas);
    }
}
