package com.elrevex.enterprisehouse100.unified.calendar;

import java.io.Serializable;
import java.util.Calendar;

/**
 * 日期（年、月、日），月份从 1 开始。文本字段随每次设置更新。
 */
public class CalendarDate implements Serializable {

    public String yyyy_MM_dd;       // 2018-05-06
    public String yyyyMMdd;         // 20180506
    public String MM_dd;            // 05-06
    public String month_day;        // 05月06日
    public String year_month_day;   // 2018年05月06日
    public boolean isSelect;

    private int year;
    private int month;
    private int day;

    /**
     * 今天
     */
    public CalendarDate() {
        Calendar calendar = Calendar.getInstance();
        update(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    public CalendarDate(int year, int month, int day) {
        update(year, month, day);
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    /**
     * The day may leave the month: 32 rolls into the next month, 0 into the previous one.
     */
    public void setDay(int day) {
        update(year, month, day);
    }

    /**
     * The month may leave the year (13 is January of the next year). A day past the end of the new
     * month is cut to its last day, so year, month and day can be set one after the other.
     */
    public void setMonth(int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        update(year, month, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }

    public void setYear(int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        update(year, month, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }

    private void update(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH) + 1;
        this.day = calendar.get(Calendar.DAY_OF_MONTH);
        String mm = (this.month < 10 ? "0" : "") + this.month;
        String dd = (this.day < 10 ? "0" : "") + this.day;
        yyyy_MM_dd = this.year + "-" + mm + "-" + dd;
        yyyyMMdd = this.year + mm + dd;
        MM_dd = mm + "-" + dd;
        month_day = mm + "月" + dd + "日";
        year_month_day = this.year + "年" + month_day;
    }

    private long toMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTimeInMillis();
    }

    /**
     * @return 0 同一天，1 first 晚于 second，2 first 早于 second，-1 有一个为空
     */
    public static int compare(CalendarDate first, CalendarDate second) {
        if (first == null || second == null) return -1;
        int diff = dayDiff(second, first);
        return diff == 0 ? 0 : (diff > 0 ? 1 : 2);
    }

    /**
     * @return 从 from 到 to 的天数，to 较晚时为正
     */
    public static int dayDiff(CalendarDate from, CalendarDate to) {
        return (int) Math.round((to.toMillis() - from.toMillis()) / (24 * 60 * 60 * 1000.0));
    }

    /**
     * Reads "2018-05-06", "2018/05/06" or "20180506"; a time after a space or 'T' is dropped.
     *
     * @return null when the text holds no such date
     */
    public static CalendarDate parseDate(String text) {
        if (text == null) return null;
        String date = text.trim().split("[ T]")[0];
        String[] parts = date.split("[-/]");
        try {
            if (parts.length == 3) {
                return new CalendarDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            } else if (date.length() == 8) {
                return new CalendarDate(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)),
                        Integer.parseInt(date.substring(6)));
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }
}
