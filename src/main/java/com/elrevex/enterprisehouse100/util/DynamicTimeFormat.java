/*
 * Formats a refresh time relative to now: the pattern drops the year for dates in the current year
 * and also drops the date for today, and the formatted time is then placed into the caller's %s
 * template.
 */
package com.elrevex.enterprisehouse100.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉刷新头的“更新于”时间：今天只显示时分，今年显示月日时分，更早显示完整日期
 */
public class DynamicTimeFormat extends DateFormat {

    private final String format;

    /**
     * @param format 含一个 %s 的格式，例如 "更新于 %s"
     */
    public DynamicTimeFormat(String format) {
        this.format = format;
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        Calendar now = Calendar.getInstance(Locale.CHINA);
        Calendar then = Calendar.getInstance(Locale.CHINA);
        then.setTime(date);
        String pattern;
        // Year is compared first because day-of-year numbers repeat every year; the same
        // day-of-year last year still gets the full pattern.
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            pattern = "yyyy-MM-dd HH:mm";
        } else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
            pattern = "MM-dd HH:mm";
        } else {
            pattern = "HH:mm";
        }
        // fieldPosition is ignored; format must hold exactly one %s.
        return toAppendTo.append(String.format(format, new SimpleDateFormat(pattern, Locale.CHINA).format(date)));
    }

    @Override
    public Date parse(String source, ParsePosition pos) {
        return null;
    }
}
