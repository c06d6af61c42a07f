/*
 * Wraps PopupWindow with a Builder that inflates a layout and sets its size and whether outside
 * touches close it. When build is called, the Builder hands the inflated view to an optional
 * ChildViewListener so the caller can set up child views before the window is returned. The caller
 * still has to show the window.
 */
package com.elrevex.enterprisehouse100.dialog.popupwindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 通用的 PopupWindow：Builder 设置布局、宽高和是否点外部关闭，build 时把布局交给 ChildViewListener 初始化
 */
public class CommonPopupWindow extends PopupWindow {

    public interface ChildViewListener {
        void onChildView(View view, int layoutResId);
    }

    private CommonPopupWindow(View contentView, int width, int height) {
        // The last argument makes the window focusable at creation; build later overrides it.
        super(contentView, width, height, true);
    }

    public static class Builder {
        private final Context context;
        private int layoutResId;
        private int width;
        private int height;
        /**
         * Outside touches close the window unless the caller turns this off.
         */
        private boolean outsideTouchable = true;
        private ChildViewListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setView(int layoutResId) {
            this.layoutResId = layoutResId;
            return this;
        }

        public Builder setWidthAndHeight(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setChildListener(ChildViewListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setOutsideTouchable(boolean outsideTouchable) {
            this.outsideTouchable = outsideTouchable;
            return this;
        }

        public CommonPopupWindow build() {
            // The layout is inflated with no parent, so its root layout params are dropped and the
            // size comes only from width and height. Both are 0 unless setWidthAndHeight was
            // called.
            View view = LayoutInflater.from(context).inflate(layoutResId, null);
            CommonPopupWindow popupWindow = new CommonPopupWindow(view, width, height);
            // A transparent background is set so that outside-touch dismissal works, since on
            // older Android versions that needs a non-null background.
            popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
            popupWindow.setOutsideTouchable(outsideTouchable);
            // Focusability follows the outside-touch flag, so a window that ignores outside
            // touches also stops taking focus.
            popupWindow.setFocusable(outsideTouchable);
            if (listener != null) {
                // The listener gets the view before the window is shown, together with the layout
                // id, so one listener can serve several layouts.
                listener.onChildView(view, layoutResId);
            }
            return popupWindow;
        }
    }
}
