/*
 * Callback that ClickSpan runs when its text is clicked; it takes no arguments.
 */
package com.elrevex.enterprisehouse100.util.span;

/**
 * ClickSpan 的点击回调
 */
public interface SpanClickListener {
    void onSpanClick();
}
