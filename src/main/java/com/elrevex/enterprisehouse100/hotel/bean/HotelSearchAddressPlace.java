/*
 * One address search hit, with display name, address, city and double coordinates.
 */
package com.elrevex.enterprisehouse100.hotel.bean;

/**
 * 地址搜索结果（火星坐标）
 */
public class HotelSearchAddressPlace {
    public String displayname;
    public String address;
    public String city;
    public double lat;
    public double lng;
}
