/*
 * A trip record with start and end place names, display addresses, coordinates and city ids, kept
 * locally with a save time.
 */
package com.elrevex.enterprisehouse100.car.bean;

import java.io.Serializable;

/**
 * 本地保存的历史行程（起点、终点）
 */
public class CarHisAddress implements Serializable {

    public String start_address_name;
    public String start_address_displayname;
    public double start_lat;
    public double start_lng;
    public String start_city;
    public int start_city_id;

    public String end_address_name;
    public String end_address_displayname;
    public double end_lat;
    public double end_lng;
    public String end_city;
    public int end_city_id;

    /**
     * DbManager.saveHisAddress matches earlier rows on the two name fields, not on coordinates or
     * this time.
     */
    public long save_time;

    //与当前起点的距离（米），用时计算
    public double start_distance;
    public double end_distance;
}
