/*
 * Draws five stars and lets a touch set a whole-star rating. onMeasure asks for a 32dp cell per
 * star. onTouchEvent maps the finger's x to a star and goes through setStar, which clamps the
 * value and redraws, then tells the listener. onDraw fills each star whose index is below the
 * rating, reusing one Path that buildStar rebuilds for every star.
 */
package com.elrevex.enterprisehouse100.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Five stars in a row; touching a star sets the rating to it (1 to 5) while the bar is enabled.
 */
public class RatingBar extends View {
    private static final int STAR_COUNT = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path starPath = new Path();
    private float star;
    private OnRatingChangeListener ratingChangeListener;

    public interface OnRatingChangeListener {
        void onRatingChange(float rating);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        ratingChangeListener = listener;
    }

    public void setStar(float star) {
        // Clamps to the range 0 to 5 but keeps fractions, so 7 becomes 5 and 2.5 stays 2.5.
        this.star = Math.max(0, Math.min(STAR_COUNT, star));
        invalidate();
    }

    public float getStar() {
        return star;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        // resolveSize lets an exact or smaller size from the parent win over the request of five
        // cells by one cell.
        setMeasuredDimension(resolveSize(size * STAR_COUNT, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed, so a disabled bar neither changes nor keeps
        // the gesture.
        if (!isEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE
                || event.getAction() == MotionEvent.ACTION_UP) {
            // The ceiling of x over the cell width gives the 1-based star under the finger: width
            // 500 makes cells of 100, so x 250 gives ceil(2.5) = 3.
            float touched = (float) Math.ceil(event.getX() / (getWidth() / (float) STAR_COUNT));
            // x at 0 or left of the view gives 0 or less and becomes 1, and x past the right edge
            // becomes 5, so a touch never clears the rating.
            touched = Math.max(1, Math.min(STAR_COUNT, touched));
            // The listener hears only real changes, not every move over the same star.
            if (touched != star) {
                setStar(touched);
                if (ratingChangeListener != null) {
                    ratingChangeListener.onRatingChange(star);
                }
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = getWidth() / (float) STAR_COUNT;
        // 45% of the smaller of cell width and view height keeps each star inside its cell with a
        // margin.
        float radius = Math.min(cell, getHeight()) * 0.45f;
        for (int i = 0; i < STAR_COUNT; i++) {
            // Star i is filled when i < star, so a fractional rating rounds up: 2.5 fills stars 0,
            // 1 and 2.
            paint.setColor(i < star ? Color.rgb(0xFF, 0xB4, 0x00) : Color.rgb(0xDD, 0xDD, 0xDD));
            buildStar(cell * i + cell / 2, getHeight() / 2f, radius);
            canvas.drawPath(starPath, paint);
        }
    }

    /** A five-pointed star around (cx, cy), points at radius r and inner corners at 0.4 r. */
    private void buildStar(float cx, float cy, float r) {
        // The same Path serves every star, so it is cleared before each one is built.
        starPath.reset();
        for (int i = 0; i < 10; i++) {
            // Ten points 36 degrees apart, starting straight up; even points sit on the outer
            // radius and odd points on the inner one.
            double angle = Math.PI / 2 + i * Math.PI / 5;
            float length = i % 2 == 0 ? r : r * 0.4f;
            float x = cx + (float) (length * Math.cos(angle));
            // y is subtracted because canvas y grows downward, which makes the first point the top
            // tip.
            float y = cy - (float) (length * Math.sin(angle));
            if (i == 0) {
                starPath.moveTo(x, y);
            } else {
                starPath.lineTo(x, y);
            }
        }
        starPath.close();
    }
}
