/*
 * Static helpers for the flight-rule screens. They clean a rule string, map an input code to
 * display text through fixed lookup chains, and run two date checks on date strings parsed by
 * CalendarDate. None of them keep state, and each returns an empty string, false or -1 for empty
 * input instead of going further.
 */
package com.elrevex.enterprisehouse100.flight.inland.activity;

import android.text.TextUtils;

import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.util.StringUtils;

public class RuleTextUtil {

    /**
     * Three edits run in sequence on the same result string: a global replace, a prefix strip,
     * then a trailing replace. Each step sees the previous step's output, so reordering them
     * changes what the later prefix and suffix checks match.
     */
    public static String cleanRuleText(String ruleText){
        if (TextUtils.isEmpty(ruleText)) {
            return "";
        }
        String result = ruleText;
        if (ruleText.contains("")) {
            result = ruleText.replace("", "");
        }
        if (result.startsWith("")) {
            // Cuts a fixed two characters whatever the matched prefix is, so a result shorter than
            // two characters would make substring throw.
            result = result.substring(2, result.length());
        }
        if (result.endsWith("")) {
        	// replace removes every occurrence in the string, not only the trailing one, even
        	// though the guard tests only the end.
        	result = result.replace("", "");
        }
        return result;
    }

    /**
     * Compares the whole string, case-sensitively, against a fixed sequence of codes with equals.
     * The first equal code decides the returned text, and anything unmatched falls through to the
     * final default.
     */
    public static String mapCabinCode(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        if ("".equals(str)) {
            return "";
        }
        if ("".equals(str)) {
            return "";
        }
        if ("PP".equals(str)) {
            return "";
        }
        return "";
    }

    /**
     * Uses contains rather than equals, so a longer input that includes a listed code still
     * matches. Checks run top to bottom and the first hit wins, so moving a check changes the
     * result for inputs that contain more than one listed code.
     */
    public static String airlineName(String code) {
        if (TextUtils.isEmpty(code)) {
            return "";
        }
        if (code.contains("")) {
            return "";
        }
        if (code.contains("")) {
            return "";
        }
        if (code.contains("")) {
            return "";
        }
        if (code.contains("")) {
            return "";
        }
        if (code.contains("")) {
            return "";
        }
        if (code.contains("")) {
            return "";
        }
        if (code.contains("")) {
            return "";
        }
        if (code.contains("")) {
            return "";
        }
        if (code.contains("")) {
            return "";
        }
        if (code.contains("")) {
            return "";
        }
        if (code.contains("")) {
            return "";
        }
        if (code.contains("")) {
            return "";
        }
        if (code.contains("")) {
            return "中国国际航空";
        }
        if (code.contains("")) {
            return "";
        }
        if (code.contains("")) {
            return "";
        }
        if (code.contains("")) {
            return "";
        }
        if (code.contains("")) {
            return "";
        }
        if (code.contains("")) {
            return "";
        }
        if (code.contains("")) {
            return "";
        }
        if (code.contains("")) {
            return "";
        }
        if (code.contains("")) {
            return "";
        }
        if (code.contains("")) {
            return "多彩贵州航空";
        }
        if (code.contains("")) {
            return "";
        }
        if (code.contains("")) {
            return "";
        }
        if (code.contains("")) {
            return "";
        }
        if (code.contains("")) {
            return "";
        }
        if (code.contains("")) {
            return "";
        }
        // Input matching none of the checks gets this default text.
        return "";
    }

    /**
     * 是否超过了指定的有效年
     * @param expairedDate  失效日期
     * @param afterYears 指定年数
     */
    public static boolean isExpiredAfterYears(String expairedDate, int afterYears){
        if(StringUtils.isEmpty(expairedDate)){
            return false;
        }
        boolean result = false;
        CalendarDate today = new CalendarDate();
        // Parses the expiry string into a CalendarDate that the next lines shift forward before
        // comparing it with today.
        CalendarDate expiredDate = CalendarDate.parseDate(expairedDate);
        int expiredYear = expiredDate.getYear();
        // Only the year field moves; month and day stay. For example, an expiry in year Y with
        // afterYears 3 becomes the same month and day in year Y+3.
        expiredDate.setYear(expiredYear + afterYears);
        // Only a return value of 2 from CalendarDate.compare counts as true; every other result
        // leaves the default false.
        if(CalendarDate.compare(today, expiredDate) == 2){
            result = true;
        }
        return result;
    }

    /**
     * @param fromDate 起始日期
     * @return  fromDate 距今天的年数；fromDate 为空时返回 -1
     */
    public static int yearsSince(String fromDate){
        if(StringUtils.isEmpty(fromDate)){
            return -1;
        }
        CalendarDate today = new CalendarDate();
        CalendarDate date = CalendarDate.parseDate(fromDate);
        int todayYear = Integer.valueOf(today.getYear());
        int dateYear = Integer.valueOf(date.getYear());
        // Subtracts calendar years only and ignores month and day. A date early last year and one
        // late last year both give 1, and a date in a future year gives a negative number.
        int result = todayYear - dateYear;
        return result;
    }
}
