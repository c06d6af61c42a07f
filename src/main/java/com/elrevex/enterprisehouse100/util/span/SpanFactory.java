/*
 * Colors a whole string with one span, treating null as empty text.
 */
package com.elrevex.enterprisehouse100.util.span;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * 单段带样式的文字
 */
public class SpanFactory {

    /**
     * 整段为 color 颜色的文字
     */
    public static SpannableString colorSpan(String text, int color) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        // Exclusive flags keep text inserted at either end uncolored.
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
