/*
 * Serializable bus city record holding a code, a name, three spellings and a hot flag. The
 * one-argument constructor sets only Name, leaving CityCode at 0 and the other fields null or
 * false.
 */
package com.elrevex.enterprisehouse100.bus.bean;

import java.io.Serializable;

/**
 * 汽车票城市
 */
public class BusCity implements Serializable {

    public int CityCode;
    public String Name;
    //全拼、简拼、首字母
    public String EnName;
    public String ShortEnName;
    public String FirstEnName;
    //是否热门城市
    public boolean IsHot;

    public BusCity() {
    }

    public BusCity(String name) {
        this.Name = name;
    }

    public BusCity(int cityCode, String name, String enName, String shortEnName, String firstEnName, boolean isHot) {
        this.CityCode = cityCode;
        this.Name = name;
        this.EnName = enName;
        this.ShortEnName = shortEnName;
        this.FirstEnName = firstEnName;
        this.IsHot = isHot;
    }
}
