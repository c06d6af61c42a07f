/*
 * Stores one from-to city pair as flat fields so a search history entry can be saved and rebuilt.
 * getBusStationSave copies every field of both BusCity objects and stamps the current time.
 */
package com.elrevex.enterprisehouse100.bus.bean;

import java.io.Serializable;

/**
 * 本地保存的汽车票搜索历史（出发城市-到达城市）
 */
public class BusCitySave implements Serializable {

    /**
     * Not set by getBusStationSave, so it stays 0 until it is assigned.
     */
    public int id;
    public long save_time;

    public int from_CityCode;
    public String from_Name;
    public String from_EnName;
    public String from_ShortEnName;
    public String from_FirstEnName;
    public boolean from_IsHot;

    public int to_CityCode;
    public String to_Name;
    public String to_EnName;
    public String to_ShortEnName;
    public String to_FirstEnName;
    public boolean to_IsHot;

    public static BusCitySave getBusStationSave(BusCity from, BusCity to) {
        BusCitySave save = new BusCitySave();
        // Milliseconds since the epoch, from System.currentTimeMillis. Both arguments must be
        // non-null, or the copies below throw NullPointerException.
        save.save_time = System.currentTimeMillis();
        save.from_CityCode = from.CityCode;
        save.from_Name = from.Name;
        save.from_EnName = from.EnName;
        save.from_ShortEnName = from.ShortEnName;
        save.from_FirstEnName = from.FirstEnName;
        save.from_IsHot = from.IsHot;
        save.to_CityCode = to.CityCode;
        save.to_Name = to.Name;
        save.to_EnName = to.EnName;
        save.to_ShortEnName = to.ShortEnName;
        save.to_FirstEnName = to.FirstEnName;
        save.to_IsHot = to.IsHot;
        return save;
    }
}
