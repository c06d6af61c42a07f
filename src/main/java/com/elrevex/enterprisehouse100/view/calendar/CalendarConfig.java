package com.elrevex.enterprisehouse100.view.calendar;

import java.util.HashMap;

/**
 * The texts SelectCalendarActivity shows on its days (its "TipArray" extra): the key "Start_Bot" labels
 * the first day of a range, "End_Bot" its last day, and a "yyyy-MM-dd" key that day.
 */
public class CalendarConfig extends HashMap<String, String> {

    /** Range labels only. */
    public static CalendarConfig defaultConfig() {
        CalendarConfig config = new CalendarConfig();
        config.put("Start_Bot", "开始");
        config.put("End_Bot", "结束");
        return config;
    }
}
