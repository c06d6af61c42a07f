/*
 * Converts between epoch timestamps, Date objects, java.sql types and formatted strings, and
 * renders chat times and voice-recording lengths. Every method builds its own SimpleDateFormat, so
 * no formatter state is shared between calls. getChatTime uses parseDate to cut timestamps back to
 * midnight, then getHourAndMin or getTime for the text. Parse helpers report failure with null or
 * 0, except stringToDate, which throws ParseException.
 */
package chat.icloudsoft.userwebchatlib.utils;

import android.annotation.SuppressLint;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class TimeUtil {

	public static final String DATE_FORMAT_DATE = "yyyy-MM-dd";
	public static final String DATE_FORMAT_TIME = "HH:mm";

	public static final String DATE_FORMAT_LANG_DATE = "yyyyMMdd";

	public static final String DATE_FORMAT_DATETIME = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_FORMAT_DATETIME1 = "yyyy/MM/dd HH:mm:ss";
	private static final String DATE_FORMAT_DATE1 = "yyyy/MM/dd";

	/**
	 * 将时间戳(毫秒)转换为时间
	 */
	public static String getTime(long time) {
		// Takes milliseconds, while getHourAndMin and getChatTime take seconds, so getChatTime
		// multiplies by 1000 before calling. The year has two digits.
		SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm");
		String d = format.format(new Date(time ));
		return d;
	}

	/**
	 * 将时间戳(秒)转换为时分
	 */
	public static String getHourAndMin(long time) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		String d = format.format(new Date(time * 1000));
		return d;
	}

	/**
	 * 将时间戳(秒)按照聊天逻辑转换为时间
	 */
	public static String getChatTime(long time){
		
		String mChatTime = "";
		// The calendar days are compared. For example, a message of yesterday gives a difference
		// of 1, which shows "昨天 HH:mm", also across a month's end.
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_DATE);
		// Formatting to yyyy-MM-dd and parsing back drops the time of day, giving local midnight
		// of today and of the message's day in milliseconds.
		long currentData=parseDate(format.format(new Date(System.currentTimeMillis())), DATE_FORMAT_DATE).getTime();
		long newData=parseDate(format.format(new Date(time * 1000)), DATE_FORMAT_DATE).getTime();

		// Rounding instead of truncating keeps the day count whole when a day lasts 23 or 25
		// hours. A future timestamp gives a negative count and, like three or more days back,
		// falls to the default.
		switch ((int) Math.round((currentData-newData) / 86400000.0)) {
		case 0:
			mChatTime+=getHourAndMin(time);
			break;
		case 1:
			mChatTime="昨天 "+getHourAndMin(time);
			break;
		case 2:
			mChatTime="前天 "+getHourAndMin(time);
			break;

		default:
			// Converted to milliseconds for getTime(long); a message five days old shows as
			// yy-MM-dd HH:mm.
			mChatTime=getTime(time * 1000);
			break;
		}
		
		return mChatTime;
		
	}
	
	
	/**
	 * 根据录音时间取得时间格式;
	 */
	public static String getVoiceRecorderTime(int seconds){
		String voiceRecorderTime;
		int minutes = seconds/60;
		int secondsremind =seconds%60;
		// Under a minute only the seconds are shown: 45 gives "45", while 65 gives minutes 1 and
		// remainder 5, padded to "1:05".
		if(minutes==0){
			voiceRecorderTime = String.valueOf(secondsremind);
		}else{
			voiceRecorderTime= minutes+":"+(secondsremind<10?"0":"")+secondsremind;
		}
		return voiceRecorderTime;
	}

	/**
	 * 将时间转换为时间戳
	 */
	public static long dateToLong(Date date) {
		return date.getTime();
	}

	/**
	 * 将字符串按指定格式转为时间戳,解析失败时返回0
	 */
	public static long stringToLong(String strTime, String formatStr) {
		Date date = null;
		try {
			date = stringToDate(strTime, formatStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// stringToDate throws instead of returning null, so null here means parsing failed and 0
		// is returned.
		if (date == null) {
			return 0;
		} else {
			long currentTime = dateToLong(date);
			return currentTime;
		}
	}

	/**
	 * 将字符串转为时间
	 */
	public static Date stringToDate(String dateStr, String formatStr)
			throws ParseException {
		SimpleDateFormat dd = new SimpleDateFormat(formatStr);// 设置日期格式
		return dd.parse(dateStr);
	}

	public static String formatDate(Date date) {
		return formatDateByFormat(date, DATE_FORMAT_DATE);
	}

	/**
	 * A null date gives an empty string; a bad pattern makes the SimpleDateFormat constructor
	 * throw, which is caught and printed, leaving the result empty.
	 */
	public static String formatDateByFormat(Date date, String format) {
		String result = "";
		if (date != null) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				result = sdf.format(date);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 按自定义pattern解析时间
	 * 
	 * @param source
	 *            待解析时间
	 * @param pattern
	 *            自定义时间格式
	 */
	public static Date parseDate(String source, String pattern) {
		Date date = null;

		// source must not be null, since its length is read outside the try. A shorter source cuts
		// the pattern: a 7-character source with yyyy/MM/dd HH:mm:ss is parsed as yyyy/MM.
		if (source.length() < pattern.length()) {
			pattern = pattern.substring(0, source.length());
		}

		try {
			SimpleDateFormat sdfDate = new SimpleDateFormat(pattern);
			date = sdfDate.parse(source);
		} catch (Exception e) {
			// The failure is only printed; the caller gets null.
			System.out.println("日期解析错误:" + source);
		}

		return date;
	}

	public static Date parseDate(String dateString) {
		return parseDate(dateString, DATE_FORMAT_DATETIME1);
	}

	public static Date parseDate(java.sql.Date dateString) {
		// java.sql.Date extends java.util.Date, so the cast returns the same object, and null
		// stays null.
		return (Date) dateString;
	}

	public static java.sql.Date parseSqlDate(Date date) {

		if (null != date) {
			java.sql.Date sqlDate = new java.sql.Date(date.getTime());

			return sqlDate;
		}

		return null;
	}

	public static java.sql.Date parseSqlDate(String dateStr, String pattern) {
		return parseSqlDate(parseDate(dateStr, pattern));
	}

	public static java.sql.Date parseSqlDate(String dateStr) {
		// Uses yyyy/MM/dd; an unparsable string gives null through parseDate and parseSqlDate.
		return parseSqlDate(dateStr, DATE_FORMAT_DATE1);
	}

	/**
	 * 按自定义pattern解析时间
	 * 
	 * @param source
	 *            待解析时间
	 * @param pattern
	 *            自定义时间格式
	 */
	public static Timestamp parseTimestamp(String source, String pattern) {
		Timestamp timestamp = null;
		Date date = parseDate(source, pattern);
		if (date != null) {
			timestamp = new Timestamp(date.getTime());
		}

		return timestamp;
	}

	public static Timestamp parseTimestamp(String dateString) {
		return parseTimestamp(dateString, DATE_FORMAT_DATETIME1);
	}
	
	/**
	 * 按指定格式格式化日期,失败时返回空字符串
	 */
	public static String format(Date date, String formatStr) {
		// Unlike formatDateByFormat, a failure here is swallowed without printing.
		String result = "";
		if (date != null) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
				result = sdf.format(date);
			} catch (Exception e) {

			}
		}
		return result;
	}
	
	public static String format(Date date) {
		String result = format(date, DATE_FORMAT_DATE1);
		return result;
	}
	
	public static String getDate(Date date) {
		String result = format(date, DATE_FORMAT_DATE);
		return result;
	}
	
	public static String getTime(Date date) {
		String result = format(date, DATE_FORMAT_TIME);
		return result;
	}
	
	public static String getDateTime(Date date) {
		String result = format(date, DATE_FORMAT_DATETIME);
		return result;
	}
	
	public static String getDateTimeLong(Date date) {
		String result = format(date, DATE_FORMAT_LANG_DATE);
		return result;
	}
	
	

}
