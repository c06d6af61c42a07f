/*
 * Collects analytics calls from pages and fragments. Event and page lifecycle methods only write a
 * debug log line under the AnalyticsUtil tag, while setUserCell and reset write to the GrowingIO
 * singleton: the first records the logged-in phone number as the people variable userCell, the
 * second clears the user id and blanks that same variable.
 */
package com.elrevex.enterprisehouse100.util;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.growingio.android.sdk.collection.GrowingIO;

/**
 * 统计埋点：页面、事件和用户标识
 */
public class AnalyticsUtil {

    private static final String TAG = "AnalyticsUtil";

    private static Application application;

    public static void init(Application app) {
        application = app;
    }

    /**
     * 事件统计
     */
    public static void onEvent(Context context, String eventId) {
        Log.d(TAG, "event " + eventId);
    }

    /**
     * 带说明的事件统计
     */
    public static void onEvent(Context context, String label, String eventId) {
        Log.d(TAG, "event " + eventId + ": " + label);
    }

    /**
     * 登录用户的手机号
     */
    public static void setUserCell(String cell) {
        GrowingIO.getInstance().setPeopleVariable("userCell", cell);
    }

    /**
     * 退出登录或切换环境时清除用户标识
     */
    public static void reset(Context context) {
        GrowingIO.getInstance().clearUserId();
        // The variable is overwritten with an empty string rather than removed, so the key keeps
        // existing with no value.
        GrowingIO.getInstance().setPeopleVariable("userCell", "");
    }

    public static void onResume(Context context) {
        // context must not be null here, unlike pageStart and pageEnd, which log an empty name for
        // null.
        Log.d(TAG, "page resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "page pause " + context.getClass().getSimpleName());
    }

    public static void onPageDestroy(Context context) {
        Log.d(TAG, "page destroy " + context.getClass().getSimpleName());
    }

    /**
     * 首页（MainActivityKT）
     */
    public static void onMainResume(Context context) {
        Log.d(TAG, "main resume");
    }

    public static void onMainPause(Context context) {
        Log.d(TAG, "main pause");
    }

    /**
     * Fragment 页面
     */
    public static void pageStart(Context context) {
        // A null context is tolerated and logs an empty class name.
        Log.d(TAG, "fragment start " + (context == null ? "" : context.getClass().getSimpleName()));
    }

    public static void pageEnd(Context context) {
        Log.d(TAG, "fragment end " + (context == null ? "" : context.getClass().getSimpleName()));
    }

    public static void onAppExit(Context context) {
        Log.d(TAG, "app exit");
    }
}
