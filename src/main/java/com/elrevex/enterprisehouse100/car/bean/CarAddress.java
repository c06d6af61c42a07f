/*
 * A serializable address record: a place name, a full address, coordinates, a city and an area,
 * plus a local save time and a favourite flag with its record id.
 */
package com.elrevex.enterprisehouse100.car.bean;

import java.io.Serializable;

/**
 * 用车地址：搜索结果、本地历史（save_time）和收藏标记
 */
public class CarAddress implements Serializable {

    //地点名称
    public String displayname;
    //详细地址
    public String address;
    public double lat;
    public double lng;
    public String city;
    //区县
    public String area;
    //保存时间，本地历史按它倒序
    public long save_time;
    //是否已收藏
    public boolean collection;
    //收藏记录id
    public int collection_id;
}
