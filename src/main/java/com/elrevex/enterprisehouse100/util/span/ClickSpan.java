/*
 * A ClickableSpan that paints its text in a fixed color, with an optional underline, and forwards
 * clicks to a SpanClickListener without passing on the clicked view.
 */
package com.elrevex.enterprisehouse100.util.span;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 可点击的文字：指定颜色，默认无下划线。TextView 需要设置 LinkMovementMethod 才能响应点击
 */
public class ClickSpan extends ClickableSpan {

    private final int color;
    private final boolean underline;
    private final SpanClickListener listener;

    /**
     * Neither constructor uses the context; this one turns the underline off.
     */
    public ClickSpan(Context context, int color, SpanClickListener listener) {
        this(context, color, false, listener);
    }

    public ClickSpan(Context context, int color, boolean underline, SpanClickListener listener) {
        this.color = color;
        this.underline = underline;
        this.listener = listener;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Replaces the default link color and underline entirely.
        ds.setColor(color);
        ds.setUnderlineText(underline);
    }

    @Override
    public void onClick(View widget) {
        // With a null listener, a click does nothing.
        if (listener != null) {
            listener.onSpanClick();
        }
    }
}
