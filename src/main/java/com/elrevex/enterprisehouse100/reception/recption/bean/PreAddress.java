/*
 * Serializable address record: a display name and full address plus lat, lng coordinates and a
 * city.
 */
package com.elrevex.enterprisehouse100.reception.recption.bean;

import java.io.Serializable;

/**
 * 接送机选择的地址
 */
public class PreAddress implements Serializable {

    //地点名称
    public String displayname;
    //详细地址
    public String address;
    public double lat;
    public double lng;
    public String city;
}
