/*
 * Static format checks for form input. Each one returns false for null and otherwise must match
 * the whole string against a precompiled pattern. isIdCard also computes a weighted checksum for
 * 18-character numbers.
 */
package com.elrevex.enterprisehouse100.util;

import java.util.regex.Pattern;

/**
 * 表单校验
 */
public class Validator {

    /**
     * The second digit must be 3 to 9, followed by nine more digits, for eleven digits in all.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    /**
     * After an optional '+', the first character must be a digit and is followed by 4 to 19
     * digits, dashes or spaces.
     */
    private static final Pattern PHONE = Pattern.compile("^\\+?[0-9][0-9\\- ]{4,19}$");
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    /**
     * Characters U+4E00 to U+9FA5 or the middle dot, at least two of them.
     */
    private static final Pattern CHINESE_NAME = Pattern.compile("^[\\u4e00-\\u9fa5·]{2,}$");
    /**
     * Single spaces or slashes may separate letter runs but cannot lead, trail or repeat.
     */
    private static final Pattern ENGLISH_NAME = Pattern.compile("^[A-Za-z]+([ /][A-Za-z]+)*$");
    private static final Pattern ID_CARD_15 = Pattern.compile("^\\d{15}$");
    private static final Pattern ID_CARD_18 = Pattern.compile("^\\d{17}[0-9Xx]$");
    /**
     * One weight per each of the first 17 digits; ID_CHECK is indexed by the weighted sum mod 11.
     */
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] ID_CHECK = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    /**
     * 中国大陆手机号（11 位，1 开头）
     */
    public static boolean isMobile(String mobile) {
        return mobile != null && MOBILE.matcher(mobile).matches();
    }

    /**
     * 一般电话号码（可带 +、- 和空格，5 到 20 位）
     */
    public static boolean isPhoneNumber(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    public static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /**
     * 中文姓名：两个以上汉字，可含 ·
     */
    public static boolean isChineseName(String name) {
        return name != null && CHINESE_NAME.matcher(name).matches();
    }

    /**
     * 英文姓名（拼音）：字母，单词间可用空格或 /
     */
    public static boolean isEnglishName(String name) {
        return name != null && ENGLISH_NAME.matcher(name).matches();
    }

    /**
     * 身份证号：15 位数字，或 18 位且校验位正确
     */
    public static boolean isIdCard(String idCard) {
        if (idCard == null) {
            return false;
        }
        // A 15-digit number is accepted on format alone, with no checksum.
        if (ID_CARD_15.matcher(idCard).matches()) {
            return true;
        }
        if (!ID_CARD_18.matcher(idCard).matches()) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        // Lowercase 'x' is accepted through toUpperCase; for example a sum with remainder 2
        // requires 'X' as the last character.
        return Character.toUpperCase(idCard.charAt(17)) == ID_CHECK[sum % 11];
    }
}
