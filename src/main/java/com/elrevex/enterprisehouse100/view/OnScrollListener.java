package com.elrevex.enterprisehouse100.view;

/**
 * Tells the vertical scroll position of a SmartScrollView after each scroll.
 */
public interface OnScrollListener {
    void onScrollChanged(int scrollY);
}
