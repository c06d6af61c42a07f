/*
 * Serializable city bean passed between the picker and its callers. The constructors set only
 * short_name, code and country, leaving city_name, city, region and district_name for callers to
 * fill.
 */
package com.elrevex.enterprisehouse100.flight.city.bean;

import java.io.Serializable;

/**
 * 城市：机票（国内、国际）和酒店共用
 */
public class City implements Serializable {
    public String short_name;     //显示和查询用的城市名
    public String city_name;      //城市列表中选中的城市名
    public String city;           //酒店城市名
    public String code;           //城市三字码
    public String country;        //所属国家
    public String region;         //酒店区域
    public String district_name;  //酒店行政区

    public City() {
    }

    public City(String name, String code) {
        this.short_name = name;
        this.code = code;
    }

    public City(String name, String code, String country) {
        this(name, code);
        this.country = country;
    }
}
