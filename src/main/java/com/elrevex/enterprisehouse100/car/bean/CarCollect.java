/*
 * A saved place with coordinates and an address_type, which can be converted into a CarAddress.
 */
package com.elrevex.enterprisehouse100.car.bean;

import java.io.Serializable;

/**
 * 已收藏的地点
 */
public class CarCollect implements Serializable {

    public int id;
    public String name;
    public String address;
    public double latitude;
    public double longitude;
    public String city;
    public String area;
    //0 普通收藏，1 家，2 公司
    public int address_type;

    /**
     * Same mapping as CarAddressSpecific.toPreAddress: name becomes displayname, collection is set
     * true and collection_id takes id. save_time stays 0.
     */
    public static CarAddress toPreAddress(CarCollect collect) {
        CarAddress address = new CarAddress();
        address.displayname = collect.name;
        address.address = collect.address;
        address.lat = collect.latitude;
        address.lng = collect.longitude;
        address.city = collect.city;
        address.area = collect.area;
        address.collection = true;
        address.collection_id = collect.id;
        return address;
    }
}
