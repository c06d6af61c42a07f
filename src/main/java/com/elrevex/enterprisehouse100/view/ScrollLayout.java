/*
 * Keeps the panel's position only in the scroll offset: its top sits at -getScrollY(), and moveTo
 * is the one place that sets it and reports progress and position. Once a vertical drag passes the
 * touch slop, the layout takes the touches from its children and the finger moves the top between
 * the allowed stops. On release, slideTo animates to the stop that nearestStop picks. Status
 * changes are reported once per change. topOf reads the offsets and the current height on every
 * call, so the stops follow later changes to either.
 */
package com.elrevex.enterprisehouse100.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A bottom panel that the user drags up and down over the screen. Its content is scrolled so that its top
 * sits at one of three stops: OPENED (minOffset from the layout's top), CLOSED (maxOffset of it visible)
 * and, if supported, EXIT (exitOffset of it visible). A drag ends at the nearest stop. Touches above the
 * panel's top pass through to the views below.
 */
public class ScrollLayout extends FrameLayout {

    public enum Status {
        OPENED, CLOSED, EXIT
    }

    public interface OnScrollChangedListener {
        /** progress: 1 opened, 0 closed, -1 exited, in between while moving. */
        void onScrolled(float progress);

        /** The panel's top, in pixels from the layout's top. */
        void onPositionChanged(int position);

        void onStatusChanged(Status status);
    }

    private final int touchSlop;
    private int minOffset;
    private int maxOffset;
    private int exitOffset;
    private boolean supportExit;
    private boolean allowHorizontalScroll;
    /**
     * The panel starts as CLOSED without moving the content; the first status report comes with
     * the first change.
     */
    private Status status = Status.CLOSED;
    private OnScrollChangedListener scrollChangedListener;
    private ValueAnimator animator;
    private float downX;
    private float downY;
    /**
     * Finger y at the last handled event; each move shifts the top by the difference from it.
     */
    private float lastY;

    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMinOffset(int minOffset) {
        this.minOffset = minOffset;
    }

    public void setMaxOffset(int maxOffset) {
        this.maxOffset = maxOffset;
    }

    public void setExitOffset(int exitOffset) {
        this.exitOffset = exitOffset;
    }

    public void setIsSupportExit(boolean supportExit) {
        this.supportExit = supportExit;
    }

    /** When true, horizontal drags are left to the panel's children. */
    public void setAllowHorizontalScroll(boolean allowHorizontalScroll) {
        this.allowHorizontalScroll = allowHorizontalScroll;
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        scrollChangedListener = listener;
    }

    /** Moves the panel to EXIT at once. */
    public void setToExit() {
        // Jumps without animation; listeners get the new position before the status.
        moveTo(topOf(Status.EXIT));
        setStatus(Status.EXIT);
    }

    /** Slides the panel to EXIT. */
    public void scrollToExit() {
        slideTo(Status.EXIT);
    }

    /**
     * CLOSED and EXIT are measured up from the bottom edge: with height 1000 and maxOffset 300 the
     * closed top is 700.
     */
    private int topOf(Status target) {
        switch (target) {
            case OPENED:
                return minOffset;
            case EXIT:
                return getHeight() - exitOffset;
            default:
                return getHeight() - maxOffset;
        }
    }

    private void slideTo(final Status target) {
        // A running slide is cancelled first so two animators don't drive the scroll at once.
        if (animator != null) {
            animator.cancel();
        }
        // Animates the top, not the scroll value, from the current top to the stop's top over 300
        // ms.
        animator = ValueAnimator.ofInt(-getScrollY(), topOf(target));
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveTo((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
        // The status is set as the slide starts, not when it ends, so listeners hear it at once.
        setStatus(target);
    }

    private void moveTo(int top) {
        // A negative scroll moves the content down, so its top shows `top` pixels below the
        // layout's top.
        scrollTo(0, -top);
        if (scrollChangedListener == null) {
            return;
        }
        int closedTop = topOf(Status.CLOSED);
        float progress;
        if (top <= closedTop) {
            // With minOffset 100 and closed top 700, top 400 gives (700 - 400) / 600 = 0.5; the
            // equality check avoids dividing by zero when the two stops coincide.
            progress = closedTop == minOffset ? 1 : (closedTop - top) / (float) (closedTop - minOffset);
        } else {
            int exitTop = topOf(Status.EXIT);
            // Below the closed stop progress falls from 0 to -1 at the exit top: with closed top
            // 700 and exit top 900, top 800 gives -0.5.
            progress = exitTop == closedTop ? -1 : -(top - closedTop) / (float) (exitTop - closedTop);
        }
        scrollChangedListener.onScrolled(Math.max(-1, Math.min(1, progress)));
        scrollChangedListener.onPositionChanged(top);
    }

    private void setStatus(Status status) {
        if (this.status != status) {
            this.status = status;
            if (scrollChangedListener != null) {
                scrollChangedListener.onStatusChanged(status);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Above the panel the touch belongs to the views behind this layout.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && ev.getY() < -getScrollY()) {
            return false;
        }
        // -getScrollY() is the panel's top; returning false for a down above it leaves this layout
        // out of the gesture, so the views behind can take it.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                float dy = Math.abs(ev.getY() - downY);
                // Vertical travel past the slop takes the gesture; with horizontal scroll allowed
                // it must also be more vertical than horizontal, which leaves sideways drags to
                // the children.
                if (dy > touchSlop && (!allowHorizontalScroll || dy > dx)) {
                    // A slide in progress is stopped so the finger takes over from the current
                    // position.
                    if (animator != null) {
                        animator.cancel();
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (animator != null) {
                    animator.cancel();
                }
                // Reached when no child consumed the down; returning true keeps the rest of the
                // gesture here.
                downY = lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The new top is the current top plus the finger's travel since the last event; on
                // the first move after an intercept, lastY is the y stored at the down.
                int top = (int) (-getScrollY() + ev.getY() - lastY);
                int lowest = topOf(supportExit ? Status.EXIT : Status.CLOSED);
                // Clamped between the opened stop and the lowest allowed stop, EXIT only when it
                // is supported.
                moveTo(Math.max(minOffset, Math.min(lowest, top)));
                lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The release settles on the stop nearest the current top.
                slideTo(nearestStop(-getScrollY()));
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private Status nearestStop(int top) {
        // The search starts at OPENED and replaces it only on a strictly smaller distance, so ties
        // go to the earlier stop: with minOffset 100 and closed top 700, top 400 is 300 from both
        // and ends OPENED.
        Status nearest = Status.OPENED;
        for (Status stop : Status.values()) {
            // EXIT is skipped when unsupported, so a release can't end there.
            if (stop == Status.EXIT && !supportExit) {
                continue;
            }
            if (Math.abs(topOf(stop) - top) < Math.abs(topOf(nearest) - top)) {
                nearest = stop;
            }
        }
        return nearest;
    }
}
