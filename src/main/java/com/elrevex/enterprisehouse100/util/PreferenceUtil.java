/*
 * Reads and writes private SharedPreferences files: generic methods take file name and key, while
 * the named save/get pairs fix both for flight, hotel, address and product-search data and for
 * login and app flags. Every write uses commit, which finishes writing before returning. Getters
 * without a default return an empty string for a missing key, so callers get "" rather than null
 * when nothing was saved. clearUserData wipes whole files, so every key in them goes too.
 */
package com.elrevex.enterprisehouse100.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 工具类：(context, 文件名, key, 默认值) 形式的读写，以及各业务的保存方法
 */
public class PreferenceUtil {

    /**
     * File names of stored data; renaming one leaves earlier data under the old name unreachable.
     */
    private static final String USER_LOGIN = "EnterPrise_UserLogin";
    private static final String USER_INFO = "EnterPrise_UserInfo";
    private static final String USER_COMPANY = "EnterPrise_UserCompany";
    private static final String APP = "EnterPrise_App";
    private static final String FLIGHT = "EnterPrise_Flight";
    private static final String HOTEL = "EnterPrise_Hotel";
    private static final String ADDRESS = "EnterPrise_Address";
    private static final String PRODUCT = "EnterPrise_Product";

    private static SharedPreferences preferences(Context context, String fileName) {
        // MODE_PRIVATE keeps the file accessible only to this app.
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String fileName, String key, String defaultValue) {
        return preferences(context, fileName).getString(key, defaultValue);
    }

    /**
     * 没有保存过时返回 ""
     */
    public static String getString(Context context, String fileName, String key) {
        return getString(context, fileName, key, "");
    }

    public static boolean getBoolean(Context context, String fileName, String key, boolean defaultValue) {
        return preferences(context, fileName).getBoolean(key, defaultValue);
    }

    public static void putString(Context context, String fileName, String key, String value) {
        // commit's success result is not passed back to the caller.
        preferences(context, fileName).edit().putString(key, value).commit();
    }

    public static void putBoolean(Context context, String fileName, String key, boolean value) {
        preferences(context, fileName).edit().putBoolean(key, value).commit();
    }

    /**
     * 按值的类型保存（Boolean、Integer、Long、Float，其他按字符串保存）
     */
    public static void put(Context context, String fileName, String key, Object value) {
        SharedPreferences.Editor editor = preferences(context, fileName).edit();
        // Checks run in order; any other type, such as Double, is stored via toString, e.g. 1.5d
        // as "1.5", and must be read back as a string.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // A null value is passed to putString as null, which the Editor treats as removing the
            // key.
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.commit();
    }

    /**
     * 清空整个文件
     */
    public static void remove(Context context, String fileName) {
        // Clears every key in the file, not a single entry.
        preferences(context, fileName).edit().clear().commit();
    }

    /**
     * 退出登录时清除用户信息和所在企业；clearLogin 为 true 时连登录信息（token、登录状态）一起清除
     */
    public static void clearUserData(Context context, boolean clearLogin) {
        remove(context, USER_INFO);
        remove(context, USER_COMPANY);
        // Without clearLogin only the USER_INFO and USER_COMPANY files are cleared, so IsLogin and
        // the rest of USER_LOGIN survive.
        if (clearLogin) {
            remove(context, USER_LOGIN);
        }
    }

    /**
     * 登录状态，与 UserLogin 的 IsLogin 为同一项
     */
    public static void setLoggedOut(Context context, boolean loggedOut) {
        // Stored inverted: setLoggedOut(context, true) writes IsLogin = false. After
        // clearUserData(context, true) the key is gone and readers get their default.
        putBoolean(context, USER_LOGIN, "IsLogin", !loggedOut);
    }

    public static void setAppRunning(Context context, boolean running) {
        // Kept in the APP file, which clearUserData does not touch.
        putBoolean(context, APP, "AppRunning", running);
    }

    /**
     * 记录本次为强制更新
     */
    public static void markForceUpdate(Context context) {
        putBoolean(context, APP, "ForceUpdate", true);
    }

    /* 机票 */

    public static void saveFlightDate(Context context, String dateJson) {
        // The string is stored as given and overwrites the previous value; nothing is parsed or
        // checked here.
        putString(context, FLIGHT, "FlightDate", dateJson);
    }

    public static String getFlightDate(Context context) {
        return getString(context, FLIGHT, "FlightDate");
    }

    public static void saveFlightHistory(Context context, String historyJson) {
        putString(context, FLIGHT, "FlightHistory", historyJson);
    }

    public static String getFlightHistory(Context context) {
        return getString(context, FLIGHT, "FlightHistory");
    }

    public static void saveRoundTripFlights(Context context, String flightsJson) {
        putString(context, FLIGHT, "RoundTripFlights", flightsJson);
    }

    public static String getRoundTripFlights(Context context) {
        return getString(context, FLIGHT, "RoundTripFlights");
    }

    public static void saveFlightServiceData(Context context, String serviceJson) {
        putString(context, FLIGHT, "FlightServiceData", serviceJson);
    }

    public static String getFlightServiceData(Context context) {
        return getString(context, FLIGHT, "FlightServiceData");
    }

    /* 酒店 */

    public static void saveStartDate(Context context, String dateJson) {
        // Start and end dates are separate keys in the HOTEL file; saving one leaves the other
        // unchanged.
        putString(context, HOTEL, "StartDate", dateJson);
    }

    public static String getStartDate(Context context) {
        return getString(context, HOTEL, "StartDate");
    }

    public static void saveEndDate(Context context, String dateJson) {
        putString(context, HOTEL, "EndDate", dateJson);
    }

    public static String getEndDate(Context context) {
        return getString(context, HOTEL, "EndDate");
    }

    public static void saveHotelSearchHistory(Context context, String historyJson) {
        // Same key name as saveProductSearchHistory, but in the HOTEL file instead of PRODUCT, so
        // the two histories stay apart.
        putString(context, HOTEL, "SearchHistory", historyJson);
    }

    public static String getHotelSearchHistory(Context context) {
        return getString(context, HOTEL, "SearchHistory");
    }

    /* 地址、商品搜索 */

    public static void saveAddressHistory(Context context, String historyJson) {
        // The ADDRESS file is not among those clearUserData clears, so address history survives
        // logout.
        putString(context, ADDRESS, "AddressHistory", historyJson);
    }

    public static String getAddressHistory(Context context) {
        return getString(context, ADDRESS, "AddressHistory");
    }

    public static void saveProductSearchHistory(Context context, String historyJson) {
        putString(context, PRODUCT, "SearchHistory", historyJson);
    }

    public static String getProductSearchHistory(Context context) {
        return getString(context, PRODUCT, "SearchHistory");
    }
}
