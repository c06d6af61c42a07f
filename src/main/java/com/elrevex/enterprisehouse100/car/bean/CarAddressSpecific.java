/*
 * A saved favourite address, with two converters into the shapes that other screens use.
 */
package com.elrevex.enterprisehouse100.car.bean;

import java.io.Serializable;

/**
 * 收藏的地址（家、公司或普通收藏）
 */
public class CarAddressSpecific implements Serializable {

    public int id;
    //地点名称
    public String name;
    //详细地址
    public String address;
    public double latitude;
    public double longitude;
    public String city;
    public String area;
    //0 普通收藏，1 家，2 公司
    public int address_type;

    /**
     * 转成选择地址界面返回的地址，收藏标记随之带上
     */
    public static CarAddress toPreAddress(CarAddressSpecific specific) {
        // name becomes displayname and address stays address. collection is always set true and
        // collection_id takes id, so the result can be traced back to this favourite.
        CarAddress address = new CarAddress();
        address.displayname = specific.name;
        address.address = specific.address;
        address.lat = specific.latitude;
        address.lng = specific.longitude;
        address.city = specific.city;
        address.area = specific.area;
        address.collection = true;
        address.collection_id = specific.id;
        return address;
    }

    /**
     * 转成一条历史行程，起点和终点都是这个地址，用作目的地推荐
     */
    public static CarHisAddress toCarHisAddress(CarAddressSpecific specific) {
        // Both ends get the same place: name fills the *_address_name fields and address fills the
        // *_address_displayname fields, while the city ids and save_time stay 0.
        CarHisAddress his = new CarHisAddress();
        his.start_address_name = specific.name;
        his.start_address_displayname = specific.address;
        his.start_lat = specific.latitude;
        his.start_lng = specific.longitude;
        his.start_city = specific.city;
        his.end_address_name = specific.name;
        his.end_address_displayname = specific.address;
        his.end_lat = specific.latitude;
        his.end_lng = specific.longitude;
        his.end_city = specific.city;
        return his;
    }
}
