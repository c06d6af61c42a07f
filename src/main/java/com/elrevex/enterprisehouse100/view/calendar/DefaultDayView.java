package com.elrevex.enterprisehouse100.view.calendar;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Fills a day cell with one centred text view, which decorators fill with up to three lines.
 */
public class DefaultDayView {

    public void makeCellView(CalendarCellView parent) {
        TextView textView = new TextView(parent.getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(15);
        textView.setLineSpacing(0, 0.9f);
        parent.addView(textView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        parent.setDayOfMonthTextView(textView);
    }
}
