/*
 * Parses, formats and compares dates and times for display. String parsing goes through parseDate,
 * which builds a fresh Locale.CHINA SimpleDateFormat per call and turns empty or unparseable input
 * into null; the millisecond, reformat and status helpers map that null to 0, the input itself, or
 * status 0. toCalendar turns a CalendarDate into midnight of that day, which the weekday,
 * day-label and addMinutesToDate methods rely on. The rest converts and formats durations in
 * minutes or milliseconds.
 */
package com.elrevex.enterprisehouse100.util;

import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间工具类
 */
public class DateUtils {

    /**
     * 审批时间的格式
     */
    public static final String pattern3 = "yyyy-MM-dd HH:mm:ss";

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, since Calendar numbers Sunday 1 through Saturday
     * 7; Sunday must stay first.
     */
    private static final String[] WEEK_NAMES = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
    private static final String[] DAY_LABELS = {"今天", "明天", "后天"};

    /**
     * 按格式解析日期，解析失败返回 null
     */
    public static Date parseDate(String date, String pattern) {
        if (StringUtils.isEmpty(date)) {
            return null;
        }
        try {
            // A new formatter per call because SimpleDateFormat is not thread-safe; parse(String)
            // accepts input whose beginning matches and ignores trailing text.
            return new SimpleDateFormat(pattern, Locale.CHINA).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 按格式解析为毫秒数，解析失败返回 0
     */
    public static long parseMillis(String date, String pattern) {
        Date result = parseDate(date, pattern);
        // Callers must read 0 as "not parsed".
        return result == null ? 0 : result.getTime();
    }

    /**
     * 解析 "yyyy-MM-dd HH:mm:ss" 为毫秒数，解析失败返回 0
     */
    public static long parseDateTimeMillis(String dateTime) {
        return parseMillis(dateTime, pattern3);
    }

    /**
     * 毫秒数按格式输出
     */
    public static String formatTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    /**
     * 日期字符串从一种格式换成另一种格式，解析失败时原样返回
     */
    public static String reformatDate(String date, String fromPattern, String toPattern) {
        Date result = parseDate(date, fromPattern);
        if (result == null) {
            // Null, empty or unparseable input comes back unchanged, so the result may still be in
            // fromPattern.
            return date;
        }
        return new SimpleDateFormat(toPattern, Locale.CHINA).format(result);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" 显示为 "MM月dd日 HH:mm"
     */
    public static String toDisplayTime(String dateTime) {
        return reformatDate(dateTime, pattern3, "MM月dd日 HH:mm");
    }

    /**
     * "HH:mm" 换算成当天的分钟数，例如 "08:30" -> 510；格式不对返回 0
     */
    public static int toMinutes(String time) {
        if (StringUtils.isEmpty(time) || !time.contains(":")) {
            return 0;
        }
        // Spaces are tolerated: " 8 : 05 " trims and splits into "8 " and " 05", giving 485.
        String[] parts = time.trim().split(":");
        try {
            return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 两个 "HH:mm" 之间的分钟数，结束早于开始时按次日计算，例如 22:30 到 01:10 为 160
     */
    public static int getDuration(String startTime, String endTime) {
        // Trace: end 70 minus start 1350 is -1280, plus 1440 gives 160. Equal times give 0, not a
        // full day.
        int minutes = toMinutes(endTime) - toMinutes(startTime);
        if (minutes < 0) {
            minutes += 24 * 60;
        }
        return minutes;
    }

    /**
     * date 当天 time（"HH:mm"）再加 minutes 分钟后所在的日期
     */
    public static CalendarDate addMinutesToDate(CalendarDate date, String time, int minutes) {
        Calendar calendar = toCalendar(date);
        // Calendar.add rolls over day, month and year: time "23:30" plus 45 adds 1455 minutes from
        // midnight and lands on the next day.
        calendar.add(Calendar.MINUTE, toMinutes(time) + minutes);
        // Only the day survives the "yyyy-MM-dd" round trip; the time of day is dropped.
        return CalendarDate.parseDate(formatTime(calendar.getTimeInMillis(), "yyyy-MM-dd"));
    }

    /**
     * 星期几，例如 "周一"
     */
    public static String getWeekdayName(CalendarDate date) {
        return WEEK_NAMES[toCalendar(date).get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * 星期几，month 从 1 开始
     */
    public static String getWeekdayName(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return WEEK_NAMES[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * 今天、明天、后天显示为对应文字，其他日期显示星期几
     */
    public static String getDayLabel(CalendarDate date) {
        return getDayLabel(date, new CalendarDate(), true);
    }

    /**
     * relative 为 true 时，相对 today 的今天、明天、后天显示为对应文字；其他情况显示星期几
     */
    public static String getDayLabel(CalendarDate date, CalendarDate today, boolean relative) {
        if (relative) {
            // Both sides are midnight and integer division counts days, e.g. two days ahead gives
            // 2 and "后天"; earlier dates go negative and fall through to the weekday.
            long days = (toCalendar(date).getTimeInMillis() - toCalendar(today).getTimeInMillis())
                    / (24 * 60 * 60 * 1000L);
            if (days >= 0 && days < DAY_LABELS.length) {
                return DAY_LABELS[(int) days];
            }
        }
        return getWeekdayName(date);
    }

    /**
     * 距上次操作 lastTime 不足 interval 毫秒时返回还需等待的秒数（向上取整），否则返回 -1
     */
    public static int remainingSeconds(long lastTime, long interval) {
        long passed = System.currentTimeMillis() - lastTime;
        // A negative passed means lastTime is in the future, e.g. after the clock moved back; that
        // also returns -1.
        if (passed >= interval || passed < 0) {
            return -1;
        }
        // Adding 999 rounds up: interval 60000 with 58001 passed gives (1999 + 999) / 1000 = 2;
        // with 59000 passed, 1.
        return (int) ((interval - passed + 999) / 1000);
    }

    /**
     * 分钟数显示为 "X小时Y分"，不足一小时显示 "Y分钟"
     */
    public static String formatMinuteString(int minutes) {
        // E.g. 135 gives "2小时15分", 45 gives "45分钟", exactly 60 gives "1小时0分".
        if (minutes / 60 > 0) {
            return minutes / 60 + "小时" + minutes % 60 + "分";
        }
        return minutes % 60 + "分钟";
    }

    /**
     * 字符串形式的分钟数，不是数字时返回 ""
     */
    public static String formatMinuteString(String minutes) {
        if (!StringUtils.isNumeric(minutes)) {
            return "";
        }
        return formatMinuteString(Integer.parseInt(minutes));
    }

    /**
     * 毫秒时长显示为 "X小时Y分"，不足一小时显示 "Y分钟"
     */
    public static String formatMillisDuration(long millis) {
        // Leftover seconds are truncated: 119999 ms counts as 1 minute.
        return formatMinuteString((int) (millis / 60000));
    }

    /**
     * 毫秒时长显示为 "X小时Y分Z秒"；omitZero 为 true 时省略为 0 的小时和分钟
     */
    public static String formatMillisWithSeconds(long millis, boolean omitZero) {
        // Negative input is clamped to 0. 3725000 ms is 1 hour, 2 minutes, 5 seconds; with
        // omitZero 65000 gives "1分5秒" and 5000 gives "5秒".
        long seconds = Math.max(millis, 0) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        StringBuilder builder = new StringBuilder();
        if (hours > 0 || !omitZero) {
            builder.append(hours).append("小时");
        }
        // Minutes are kept whenever hours show, so 3605000 ms with omitZero gives "1小时0分5秒".
        if (minutes > 0 || hours > 0 || !omitZero) {
            builder.append(minutes).append("分");
        }
        builder.append(seconds % 60).append("秒");
        return builder.toString();
    }

    /**
     * 倒计时显示为 "mm:ss"
     */
    public static String formatCountdown(long millis) {
        long seconds = Math.max(millis, 0) / 1000;
        // Minutes do not wrap into hours: 125000 gives "02:05", 6000000 gives "100:00".
        return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * time 距现在超过 threshold 毫秒返回 2，在 0 到 threshold 之间返回 1，已经过去（或解析失败）返回 0
     */
    public static int checkTimeStatus(String time, String pattern, long threshold) {
        Date date = parseDate(time, pattern);
        if (date == null) {
            return 0;
        }
        // With threshold 1800000, a time 10 minutes ahead gives 1, an hour ahead gives 2, and
        // exactly at the threshold gives 1.
        long diff = date.getTime() - System.currentTimeMillis();
        if (diff > threshold) {
            return 2;
        } else if (diff > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * 现在是否在当天 startHour:startMinute（含）到 endHour:endMinute（不含）之间
     */
    public static boolean isInTimeRange(int startHour, int startMinute, int endHour, int endMinute) {
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Minutes of the day, start inclusive, end exclusive; the range does not wrap, so an end
        // before the start matches nothing.
        return minutes >= startHour * 60 + startMinute && minutes < endHour * 60 + endMinute;
    }

    /**
     * 毫秒换算成小时；total 为 false 时只取不满一天的部分
     */
    public static int getHoursFromMillis(long millis, boolean total) {
        long hours = millis / (60 * 60 * 1000L);
        // E.g. 90000000 ms is 25 hours: total gives 25, otherwise 1.
        return (int) (total ? hours : hours % 24);
    }

    /**
     * 毫秒换算成分钟；total 为 false 时只取不满一小时的部分
     */
    public static int getMinutesFromMillis(long millis, boolean total) {
        long minutes = millis / (60 * 1000L);
        return (int) (total ? minutes : minutes % 60);
    }

    /**
     * 分钟换算成小时；total 为 false 时只取不满一天的部分
     */
    public static int getHoursOfMinutes(int minutes, boolean total) {
        return total ? minutes / 60 : minutes / 60 % 24;
    }

    /**
     * 时长去掉整 60 后剩下的部分（分钟数取不满一小时的分钟，秒数取不满一分钟的秒）；total 为 true 时原样返回
     */
    public static int getSecondsPart(int value, boolean total) {
        return total ? value : value % 60;
    }

    public static int getSecondsPart(double value, boolean total) {
        // The cast truncates toward zero, so 59.9 becomes 59 before the modulo.
        return getSecondsPart((int) value, total);
    }

    private static Calendar toCalendar(CalendarDate date) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields, giving midnight; CalendarDate months are taken as
        // 1-based, hence getMonth() - 1.
        calendar.clear();
        calendar.set(date.getYear(), date.getMonth() - 1, date.getDay());
        return calendar;
    }
}
