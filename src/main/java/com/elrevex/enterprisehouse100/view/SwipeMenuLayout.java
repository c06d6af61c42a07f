/*
 * Shows the row through its horizontal scroll: scrollX 0 shows the content and scrollX menuWidth
 * shows the whole menu. onMeasure sums the menu children's widths into menuWidth,
 * onInterceptTouchEvent takes horizontal drags, and onTouchEvent follows the finger and snaps open
 * or closed on release. A static field shared by every instance tracks the open row; openMenu,
 * closeMenu and onDetachedFromWindow keep it pointing only at a row that is open and attached.
 */
package com.elrevex.enterprisehouse100.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A list row that reveals a menu when swiped left. The first child is the row's content, as wide as the
 * layout; the other children are the menu, laid out to its right. Only one row stays open: opening one
 * closes the one open before, and closeAll() closes it from anywhere.
 */
public class SwipeMenuLayout extends ViewGroup {
    /**
     * The open row shared by all instances, or null when none is open.
     */
    private static SwipeMenuLayout openMenu;

    private final int touchSlop;
    private boolean swipeEnable = true;
    private int menuWidth;
    private float downX;
    private float downY;
    private float lastX;
    private boolean dragging;

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Closes the row that is open, if any. */
    public static void closeAll() {
        if (openMenu != null) {
            openMenu.closeMenu();
        }
    }

    public void closeMenu() {
        // Scrolling back to 0 hides the menu whether or not this row is the tracked one.
        scrollTo(0, 0);
        if (openMenu == this) {
            openMenu = null;
        }
    }

    private void openMenu() {
        if (openMenu != null && openMenu != this) {
            openMenu.closeMenu();
        }
        // Scrolling by the menu width moves the content left by that much and brings the whole
        // menu into view.
        scrollTo(menuWidth, 0);
        openMenu = this;
    }

    public boolean isSwipeEnable() {
        return swipeEnable;
    }

    public void setSwipeEnable(boolean swipeEnable) {
        this.swipeEnable = swipeEnable;
        if (!swipeEnable) {
            closeMenu();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        // Reset on each pass so the menu width is summed afresh.
        menuWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (i == 0) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            } else {
                // An unspecified width lets each menu child take its natural width; items 200 and
                // 160 wide give menuWidth 360.
                measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
                menuWidth += child.getMeasuredWidth();
            }
            height = Math.max(height, child.getMeasuredHeight());
        }
        // The row is as wide as its content; the menu lies outside these bounds.
        int width = getChildCount() > 0 ? getChildAt(0).getMeasuredWidth() : 0;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        // The menu items fill the row's height.
        int exactHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A second pass gives each menu child the row's exact height and keeps its measured
            // width.
            child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY), exactHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // The content gets the row's full width, and each menu item is placed right after the
            // previous one, beyond the right edge until scrolled.
            int width = i == 0 ? getMeasuredWidth() : child.getMeasuredWidth();
            child.layout(left, 0, left + width, getMeasuredHeight());
            left += width;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                // Each gesture starts without a drag.
                dragging = false;
                // A touch on another row closes the open one first.
                if (openMenu != null && openMenu != this) {
                    openMenu.closeMenu();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // Only a drag past the slop that is more horizontal than vertical is taken, and
                // only when swiping is enabled and there is a menu.
                if (swipeEnable && menuWidth > 0 && Math.abs(dx) > touchSlop
                        && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    // The parent is asked not to intercept, so the list doesn't scroll vertically
                    // during the swipe.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap on the content of an open row closes it instead of clicking it.
                if (getScrollX() > 0 && ev.getX() < getWidth() - getScrollX()) {
                    closeMenu();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Moving the finger left raises the scroll; the clamp keeps it between closed
                    // (0) and fully open (menuWidth).
                    int x = (int) (getScrollX() + lastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(menuWidth, x)), 0);
                }
                // Updated on every move, so a drag starts from the finger's latest position.
                lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Past half the menu opens it: with menuWidth 360, scrollX 200 (over 180)
                    // opens the row, while 180 closes it.
                    if (getScrollX() > menuWidth / 2) {
                        openMenu();
                    } else {
                        closeMenu();
                    }
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears the shared reference, so closeAll can't reach a row that is no longer attached.
        if (openMenu == this) {
            openMenu = null;
        }
        super.onDetachedFromWindow();
    }
}
