/*
 * Splits the height into equal cells, one per letter, maps the finger's y to a cell, highlights it
 * and reports it whenever it changes; lifting the finger clears the highlight and reports the
 * release. onTouchEvent and onDraw share the selected index, which is -1 when no letter is
 * highlighted.
 */
package com.elrevex.enterprisehouse100.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A vertical letter index. Touching or sliding over it reports the letter under the finger (its position
 * in the letter list and its text); lifting the finger reports the release.
 */
public class SideBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> letters = new ArrayList<>(Arrays.asList("A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"));
    private int textColor = Color.GRAY;
    private int textColorSelect = Color.RED;
    private int selected = -1;
    private OnLetterChangedListener letterChangedListener;

    public interface OnLetterChangedListener {
        void onLetterChanged(int position, String letter);

        void onLetterReleased();
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        // scaledDensity makes the text follow the user's font scale, not only the screen density.
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setLetter(List<String> letters) {
        // The list is copied, so later changes to the caller's list don't reach the bar; the
        // selection is reset because the old index may not exist in the new list.
        this.letters = new ArrayList<>(letters);
        selected = -1;
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setTextColorSelect(int color) {
        textColorSelect = color;
        invalidate();
    }

    public void setOnLetterChangedListener(OnLetterChangedListener listener) {
        letterChangedListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // With no letters the gesture is still consumed but nothing is reported, which
                // avoids indexing an empty list.
                if (letters.isEmpty()) {
                    return true;
                }
                // Height 540 with 27 letters gives cells 20 tall; y 45 gives 2.25, truncated to 2,
                // the third letter.
                int position = (int) (event.getY() / getHeight() * letters.size());
                // Clamped because the finger can slide above or below the view while the gesture
                // continues.
                position = Math.max(0, Math.min(letters.size() - 1, position));
                // The listener hears only a change of letter, not every move within the same cell.
                if (position != selected) {
                    selected = position;
                    invalidate();
                    if (letterChangedListener != null) {
                        letterChangedListener.onLetterChanged(position, letters.get(position));
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The release is reported on every up or cancel, even if no letter was
                // highlighted.
                selected = -1;
                invalidate();
                if (letterChangedListener != null) {
                    letterChangedListener.onLetterReleased();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (letters.isEmpty()) {
            return;
        }
        float cell = getHeight() / (float) letters.size();
        for (int i = 0; i < letters.size(); i++) {
            paint.setColor(i == selected ? textColorSelect : textColor);
            // Subtracting half of ascent plus descent (ascent is negative) from the cell's centre
            // puts the text's vertical middle on that centre.
            canvas.drawText(letters.get(i), getWidth() / 2f, cell * i + cell / 2 - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}
