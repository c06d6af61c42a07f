// Stand-in for SmartRefreshLayout 1.0.4 (com.scwang.smartrefresh.layout), which is not served.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

/** The view shown above the content while it is pulled down and while it refreshes. */
public interface RefreshHeader {
    View getView();

    void setPrimaryColors(int... colors);

    /** The content is pulled down by offset pixels; percent is offset / headerHeight. */
    void onPullingDown(float percent, int offset, int headerHeight, int extendHeight);

    /** The refresh starts. */
    void onStartAnimator(RefreshLayout layout, int headerHeight, int extendHeight);

    /** The refresh ends; returns how long the header wants to stay (ms). */
    int onFinish(RefreshLayout layout, boolean success);
}
