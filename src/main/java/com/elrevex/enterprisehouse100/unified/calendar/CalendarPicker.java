/*
 * Static overloads that fill in defaults and all end in one private method that packs the dates,
 * tips, mode, cutDays and multiSize into an Intent. The result arrives in the calling Activity's
 * onActivityResult under the given requestCode.
 */
package com.elrevex.enterprisehouse100.unified.calendar;

import android.app.Activity;
import android.content.Intent;

import com.elrevex.enterprisehouse100.view.calendar.CalendarConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Opens SelectCalendarActivity for a result. The picked dates come back as the
 * ArrayList&lt;CalendarDate&gt; extra "CalendarDate".
 * cutDays: how many days from today can be picked; mode: 0 single, 1 range, 2 multiple.
 */
public final class CalendarPicker {

    /**
     * Private so that no instance can be made; every member is static.
     */
    private CalendarPicker() {
    }

    /**
     * 单选一天
     */
    public static void start(Activity activity, int cutDays, CalendarDate date, int requestCode) {
        start(activity, cutDays, 0, date, requestCode);
    }

    public static void start(Activity activity, int cutDays, int mode, CalendarDate date, int requestCode) {
        ArrayList<CalendarDate> dates = new ArrayList<>();
        // A null date sends an empty list, so no day is preselected.
        if (date != null) dates.add(date);
        // -1 is passed as multiSize whenever no limit is given.
        start(activity, cutDays, mode, dates, null, -1, requestCode);
    }

    /**
     * 单选一天，tips 为每天下方的说明（键为 yyyy-MM-dd）
     */
    public static void start(Activity activity, int cutDays, CalendarDate date, HashMap<String, String> tips, int requestCode) {
        ArrayList<CalendarDate> dates = new ArrayList<>();
        if (date != null) dates.add(date);
        start(activity, cutDays, 0, dates, tips, -1, requestCode);
    }

    /**
     * config 为日历上各天的说明
     */
    public static void start(Activity activity, int cutDays, int mode, List<CalendarDate> dates, CalendarConfig config, int requestCode) {
        // The dates are copied into an ArrayList, which the Serializable extra needs; a null list
        // fails in that copy. config travels as the "TipArray" extra.
        start(activity, cutDays, mode, new ArrayList<>(dates), config, -1, requestCode);
    }

    /**
     * 多选，最多 multiSize 天
     */
    public static void start(Activity activity, int cutDays, int mode, int multiSize, List<CalendarDate> dates, int requestCode) {
        start(activity, cutDays, mode, new ArrayList<>(dates), null, multiSize, requestCode);
    }

    private static void start(Activity activity, int cutDays, int mode, ArrayList<CalendarDate> dates,
                              HashMap<String, String> tips, int multiSize, int requestCode) {
        Intent intent = new Intent(activity, SelectCalendarActivity.class);
        intent.putExtra("CalendarDate", dates);
        // An empty map replaces null, so "TipArray" is always present.
        intent.putExtra("TipArray", tips == null ? new HashMap<String, String>() : tips);
        intent.putExtra("Mode", mode);
        intent.putExtra("CutDay", cutDays);
        intent.putExtra("MultiSize", multiSize);
        activity.startActivityForResult(intent, requestCode);
    }
}
