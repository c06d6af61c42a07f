/*
 * Static helpers for null-tolerant string tests, decimal formatting with trailing zeros removed,
 * masking, character-class checks and display formatting of mobile numbers and ratings. No state
 * is kept. The String overloads of formatPrice parse the trimmed text to BigDecimal and hand it to
 * the Number overload, which rounds first and then formats. Several checks build on isEmpty or
 * isBlank, so null counts as empty there.
 */
package com.elrevex.enterprisehouse100.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public class StringUtils {

    /**
     * Four digits, a dash, one or two digits, a dash, one or two digits, then optionally a space
     * and anything at all; month and day values are not range-checked.
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("^\\d{4}-\\d{1,2}-\\d{1,2}( .*)?$");

    /**
     * 是否为空（null 或长度为0）
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    /**
     * 是否为空白（null、长度为0或只有空白字符）
     */
    public static boolean isBlank(CharSequence str) {
        // String.trim only strips characters up to U+0020, so a string of full-width spaces is not
        // blank.
        return str == null || str.toString().trim().length() == 0;
    }

    public static boolean isNotBlank(CharSequence str) {
        return !isBlank(str);
    }

    /**
     * 两个字符串内容是否相同，两个都为 null 时也相同
     */
    public static boolean isEqual(CharSequence a, CharSequence b) {
        if (a == null || b == null) {
            // With at least one side null, this is true only when both are null.
            return a == b;
        }
        return a.toString().equals(b.toString());
    }

    /**
     * 金额/数字格式化，最多两位小数，去掉末尾的0，例如 12.50 -> "12.5"，12.00 -> "12"
     */
    public static String formatPrice(Number value) {
        return formatPrice(value, 2);
    }

    /**
     * 数字格式化，最多 digits 位小数（四舍五入），去掉末尾的0
     */
    public static String formatPrice(Number value, int digits) {
        if (value == null) {
            return "0";
        }
        // Going through toString keeps the decimal text of a double, and HALF_UP rounds 2.345 with
        // two digits to 2.35 before the pattern is applied.
        BigDecimal decimal = new BigDecimal(value.toString()).setScale(digits, RoundingMode.HALF_UP);
        // Builds "0" for zero digits and "0.##" for two: the integer part always shows, and each
        // '#' drops a trailing zero, so 12.00 gives "12" and 12.50 gives "12.5".
        StringBuilder pattern = new StringBuilder("0");
        if (digits > 0) {
            pattern.append('.');
            for (int i = 0; i < digits; i++) {
                pattern.append('#');
            }
        }
        return new DecimalFormat(pattern.toString()).format(decimal);
    }

    public static String formatPrice(String value) {
        return formatPrice(value, 2);
    }

    /**
     * 字符串形式的数字；为空时返回 "0"，不是数字时原样返回
     */
    public static String formatPrice(String value, int digits) {
        if (isBlank(value)) {
            return "0";
        }
        try {
            // Surrounding whitespace is ignored; text such as "abc" throws here and is returned
            // unchanged.
            return formatPrice(new BigDecimal(value.trim()), digits);
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * 隐藏中间部分，保留前 start 位和后 end 位，中间用 * 代替，例如 mask("310101199001011234", 6, 4)
     * 得到 "310101********1234"
     */
    public static String mask(String str, int start, int end) {
        if (str == null) {
            return "";
        }
        // At least one character must be hidden: mask("abcd", 2, 2) returns "abcd" untouched.
        if (start < 0 || end < 0 || start + end >= str.length()) {
            return str;
        }
        StringBuilder builder = new StringBuilder(str.substring(0, start));
        // Writes length minus start minus end stars: 18 - 6 - 4 = 8 in the documented example.
        for (int i = start; i < str.length() - end; i++) {
            builder.append('*');
        }
        builder.append(str.substring(str.length() - end));
        return builder.toString();
    }

    /**
     * 是否为汉字
     */
    public static boolean isChinese(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        // Only these three BMP blocks count; a surrogate half of a supplementary ideograph is not
        // in them and returns false.
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A;
    }

    /**
     * 是否全部为汉字（空串不算）
     */
    public static boolean isChinese(String str) {
        if (isEmpty(str)) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!isChinese(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 是否含有汉字
     */
    public static boolean containsChinese(String str) {
        if (isEmpty(str)) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (isChinese(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否全部为数字（空串不算）
     */
    public static boolean isNumeric(String str) {
        if (isEmpty(str)) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            // Character.isDigit also accepts non-ASCII digits such as full-width ones.
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 是否为 yyyy-MM-dd 格式的日期，后面可以跟空格和时间
     */
    public static boolean isDateFormat(String str) {
        return str != null && DATE_PATTERN.matcher(str).matches();
    }

    /**
     * 手机号按 3-4-4 加空格，例如 13812345678 -> "138 1234 5678"
     */
    public static String formatMobile(String mobile) {
        if (mobile == null) {
            return "";
        }
        // Only ASCII spaces are removed before regrouping, so existing grouping does not add extra
        // spaces.
        String number = mobile.replace(" ", "");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            // Spaces go before stripped indices 3 and 7 only: "13812" becomes "138 12", and
            // characters past the eleventh get no further breaks.
            if (i == 3 || i == 7) {
                builder.append(' ');
            }
            builder.append(number.charAt(i));
        }
        return builder.toString();
    }

    /**
     * 司机评分保留一位小数，例如 "4.86" -> "4.9"；为空时返回 ""
     */
    public static String formatLevel(String level) {
        if (isBlank(level)) {
            return "";
        }
        try {
            // toPlainString avoids exponent notation, and "5" gives "5.0" because the scale is
            // fixed at one digit.
            return new BigDecimal(level.trim()).setScale(1, RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            return level;
        }
    }
}
