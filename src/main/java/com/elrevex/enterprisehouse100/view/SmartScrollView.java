/*
 * Passes every scroll offset to the OnScrollListener and, when the vertical offset changes, tells
 * the other listener if it landed at the top or the bottom.
 */
package com.elrevex.enterprisehouse100.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports each scroll position, and when it reaches its top or its bottom.
 */
public class SmartScrollView extends ScrollView {
    private OnScrollListener scrollListener;
    private OnScanScrollChangedListener scanScrollChangedListener;

    public interface OnScanScrollChangedListener {
        void onScrollTop();

        void onReachBottom();
    }

    public SmartScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    public void setScanScrollChangedListener(OnScanScrollChangedListener listener) {
        scanScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(t);
        }
        // Edge checks run only when the vertical offset really changed.
        if (scanScrollChangedListener != null && t != oldt) {
            if (t == 0) {
                scanScrollChangedListener.onScrollTop();
            } else if (getChildCount() > 0 && t + getHeight() >= getChildAt(0).getHeight()) {
                scanScrollChangedListener.onReachBottom();
            }
        }
    }
}
