/*
 * Gives a single shape for a city or boarding point, with snake_case fields for the city, its
 * pinyin, the point's name and code, and the coordinates. Several constructors each fill a
 * different subset of these fields. ReceptionToUnifiedBase copies a ReceptionStation into this
 * shape, preferring terminal data over train data.
 */
package com.elrevex.enterprisehouse100.reception.recption.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

public class UnifiedBase extends BaseBean {

    public int city_id;

    public String city_name;

    //全拼
    public String pinyin_full;

    //首字母简拼
    public String pinyin_abbr;

    //首字母
    public String pinyin_first;

    //上车点  站台名字
    public String name;

    //上车点 车站代码
    public String code;

    public double longitude;

    public double latitude;

    @Override
    public String toString() {
        // Pinyin fields are left out, and the two doubles are printed inside quotes.
        return "UnifiedBase{" +
                "city_id=" + city_id +
                ", city_name='" + city_name + '\'' +
                ", code='" + code + '\'' +
                ", name='" + name + '\'' +
                ", longitude='" + longitude + '\'' +
                ", latitude='" + latitude + '\'' +
                '}';
    }

    public UnifiedBase(){}

    public UnifiedBase(String cityName,String pinyin){
        this.city_name = cityName;
        this.pinyin_full = pinyin;
    }

    public UnifiedBase(int cityId,String cityName,String pinyin,String pinyinAbbr,String pinyinFirst){
        this.city_id = cityId;
        this.city_name = cityName;
        this.pinyin_full = pinyin;
        this.pinyin_abbr = pinyinAbbr;
        this.pinyin_first = pinyinFirst;
    }

    /**
     * Sets both city_name and name to the same text; code and the pinyin fields stay null.
     */
    public UnifiedBase(String cityName){
        this.city_name = cityName;
        this.name = cityName;
    }

    /**
     * City, pinyin and coordinates are copied as they are. name and code come from the terminal
     * pair when terminalName is non-empty. Otherwise they come from the train pair when trainName
     * is non-empty, and if neither is set both stay null. A station made with the one-name
     * constructor has terminalName set, so it takes the terminal branch and gets airportCode,
     * which that constructor never fills.
     */
    public static UnifiedBase ReceptionToUnifiedBase(ReceptionStation station){

        UnifiedBase base = new UnifiedBase();
        base.city_id = station.cityId;
        base.city_name = station.cityName;
        base.pinyin_full = station.pinYinFull;
        base.pinyin_abbr = station.pinYinShort;
        base.pinyin_first = station.pinYinFirst;
        base.latitude = station.latitude;
        base.longitude = station.longitude;
        if(StringUtils.isNotEmpty(station.terminalName)){
            base.code = station.airportCode;
            base.name = station.terminalName;
        }else if(StringUtils.isNotEmpty(station.trainName)){
            base.code = station.trainCode;
            base.name = station.trainName;
        }
        return base;
    }


}
