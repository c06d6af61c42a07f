/*
 * Static helper over three fixed city tables. It builds the city picker lists for domestic
 * flights, international flights and hotels, maps a city name to its three-letter code, and turns
 * Chinese text into pinyin for search. Lists are built fresh on each call, while the lazily
 * created transliterator is shared behind a lock.
 */
package com.elrevex.enterprisehouse100.flight.city;

import android.icu.text.Transliterator;
import android.text.TextUtils;

import com.elrevex.enterprisehouse100.flight.city.bean.City;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市三字码与拼音工具。城市表即城市选择页的数据：国内机票城市、国际机票城市和酒店城市。
 */
public class CityCodeHelper {

    /**
     * List type values; getCities treats any value other than 1 or 2 like TYPE_INLAND.
     */
    public static final int TYPE_INLAND = 0;
    public static final int TYPE_INTERNATIONAL = 1;
    public static final int TYPE_HOTEL = 2;

    /** 国内有机场的城市：名称和三字码 */
    private static final String[][] INLAND_CITIES = {
            {"北京", "BJS"}, {"上海", "SHA"}, {"广州", "CAN"}, {"深圳", "SZX"}, {"成都", "CTU"},
            {"杭州", "HGH"}, {"重庆", "CKG"}, {"西安", "SIA"}, {"南京", "NKG"}, {"武汉", "WUH"},
            {"厦门", "XMN"}, {"昆明", "KMG"}, {"长沙", "CSX"}, {"青岛", "TAO"}, {"大连", "DLC"},
            {"天津", "TSN"}, {"郑州", "CGO"}, {"沈阳", "SHE"}, {"哈尔滨", "HRB"}, {"海口", "HAK"},
            {"三亚", "SYX"}, {"贵阳", "KWE"}, {"南宁", "NNG"}, {"福州", "FOC"}, {"济南", "TNA"},
            {"合肥", "HFE"}, {"南昌", "KHN"}, {"太原", "TYN"}, {"长春", "CGQ"}, {"乌鲁木齐", "URC"},
            {"兰州", "LHW"}, {"呼和浩特", "HET"}, {"银川", "INC"}, {"西宁", "XNN"}, {"拉萨", "LXA"},
            {"宁波", "NGB"}, {"温州", "WNZ"}, {"无锡", "WUX"}, {"石家庄", "SJW"}, {"桂林", "KWL"},
            {"丽江", "LJG"}, {"珠海", "ZUH"}, {"烟台", "YNT"}};

    /** 国际机票城市：名称、三字码和国家 */
    private static final String[][] INTERNATIONAL_CITIES = {
            {"香港", "HKG", "中国香港"}, {"澳门", "MFM", "中国澳门"}, {"台北", "TPE", "中国台湾"},
            {"东京", "TYO", "日本"}, {"大阪", "OSA", "日本"}, {"首尔", "SEL", "韩国"},
            {"新加坡", "SIN", "新加坡"}, {"曼谷", "BKK", "泰国"}, {"吉隆坡", "KUL", "马来西亚"},
            {"悉尼", "SYD", "澳大利亚"}, {"墨尔本", "MEL", "澳大利亚"}, {"伦敦", "LON", "英国"},
            {"巴黎", "PAR", "法国"}, {"法兰克福", "FRA", "德国"}, {"莫斯科", "MOW", "俄罗斯"},
            {"迪拜", "DXB", "阿联酋"}, {"纽约", "NYC", "美国"}, {"洛杉矶", "LAX", "美国"},
            {"旧金山", "SFO", "美国"}, {"温哥华", "YVR", "加拿大"}, {"多伦多", "YTO", "加拿大"}};

    /** 只有酒店、没有机场的城市 */
    private static final String[] HOTEL_ONLY_CITIES = {"苏州", "东莞", "佛山", "常州", "绍兴"};

    /**
     * Created on the first toPinyin call and reused after that; access is guarded because toPinyin
     * is synchronized.
     */
    private static Transliterator transliterator;

    /**
     * 城市选择页的城市列表，每次返回新的对象
     */
    public static List<City> getCities(int type) {
        // Order is international cities (type 1 only), then the 43 domestic cities for every type,
        // then the five hotel-only cities (type 2 only). That gives 43 entries for type 0, 64 for
        // type 1 and 48 for type 2.
        List<City> cities = new ArrayList<>();
        if (type == TYPE_INTERNATIONAL) {
            for (String[] c : INTERNATIONAL_CITIES) {
                City city = new City(c[0], c[1], c[2]);
                city.city_name = c[0];
                cities.add(city);
            }
        }
        for (String[] c : INLAND_CITIES) {
            City city = new City(c[0], c[1], "中国");
            // Hotel entries get the name in city and flight entries in city_name; the other field
            // stays null.
            if (type == TYPE_HOTEL) {
                city.city = c[0];
            } else {
                city.city_name = c[0];
            }
            cities.add(city);
        }
        if (type == TYPE_HOTEL) {
            for (String name : HOTEL_ONLY_CITIES) {
                // Hotel-only cities have an empty code, so neither getCityCode nor a code search
                // ever finds them.
                City city = new City(name, "", "中国");
                city.city = name;
                cities.add(city);
            }
        }
        return cities;
    }

    /**
     * 城市名对应的三字码，未知城市返回""
     */
    public static String getCityCode(String cityName) {
        if (TextUtils.isEmpty(cityName)) {
            return "";
        }
        // Exact name match, checking the domestic table first. Hotel-only names and null or empty
        // input give "", so "苏州" gives "" while "成都" gives "CTU".
        for (String[] c : INLAND_CITIES) {
            if (cityName.equals(c[0])) return c[1];
        }
        for (String[] c : INTERNATIONAL_CITIES) {
            if (cityName.equals(c[0])) return c[1];
        }
        return "";
    }

    /**
     * 汉字转为小写无声调拼音，其余字符不变，如 "张三" 为 "zhangsan"
     */
    public static synchronized String toPinyin(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        if (transliterator == null) {
            transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
        }
        StringBuilder result = new StringBuilder();
        // Each Han character is transliterated alone and trimmed, so syllables are joined without
        // separators. Other characters, including Latin letters, pass through without lowercasing,
        // so "北京T3" becomes "beijingT3".
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                result.append(transliterator.transliterate(String.valueOf(c)).trim());
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
