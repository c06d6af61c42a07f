/*
 * Holds one country entry and derives three pinyin forms of a name through
 * CityCodeHelper.toPinyin.
 */
package com.elrevex.enterprisehouse100.unified.personal.bean;

import com.elrevex.enterprisehouse100.flight.city.CityCodeHelper;
import com.elrevex.enterprisehouse100.http.BaseBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

public class Country extends BaseBean {
    public String country;//国别名称（中文）
    public String en_name;//国别名称（英文）
    public String calling_code;//区号
    public String jet_lag;//时差
    public String two_code;

    public String pinYinFull;//拼音：全拼
    public String pinYinShort;//拼音：逐字拼接
    public String pinYinFirst;//拼音：首字母大写

    /**
     * Returns early for a null or empty name and leaves the pinyin fields unchanged. Otherwise
     * pinYinFull converts the whole name in one call, pinYinShort joins a separate conversion of
     * each character, and pinYinFirst is the first letter of pinYinFull upper-cased. A
     * two-character name therefore costs three toPinyin calls.
     */
    public void setPinYin(String country) {
        if (StringUtils.isEmpty(country)) return;
        pinYinFull = CityCodeHelper.toPinyin(country);
        char[] chars = country.toCharArray();
        // Reset before the loop so that a repeated call does not append to an earlier result.
        pinYinShort = "";
        for (int i = 0; i < chars.length; i++) {
            pinYinShort += CityCodeHelper.toPinyin("" + chars[i]);
        }
        pinYinFirst = pinYinFull.substring(0, 1).toUpperCase();
    }
}
