/*
 * Each method calls Toast.makeText with the application context of the given context and shows the
 * toast at once; the three methods differ only in duration.
 */
package com.elrevex.enterprisehouse100.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 工具类
 */
public class ToastUtils {

    /**
     * 短时间显示
     */
    public static void show(Context context, CharSequence message) {
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * duration 为 Toast.LENGTH_SHORT(0) 或 Toast.LENGTH_LONG(1)
     */
    public static void show(Context context, CharSequence message, int duration) {
        // The duration is passed through unchecked.
        Toast.makeText(context.getApplicationContext(), message, duration).show();
    }

    /**
     * 长时间显示
     */
    public static void showLong(Context context, CharSequence message) {
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
