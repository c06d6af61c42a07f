/*
 * A reverse-geocoding result. It uses Pois.Location and Pois.AdInfo for its own coordinates and
 * area, and adds a reference landmark and a list of nearby Pois.
 */
package com.elrevex.enterprisehouse100.car.bean.tencentdata;

import java.io.Serializable;
import java.util.List;

/**
 * 逆地址解析结果：地址、坐标、行政区划、参考地标和周边地点
 */
public class TencentAddressDate implements Serializable {

    public String address;
    public Pois.Location location;
    public Pois.AdInfo ad_info;
    public AddressReference address_reference;
    public List<Pois> pois;

    /**
     * 参考地标，landmark_l2 为附近的二级地标
     */
    public static class AddressReference implements Serializable {
        public Pois landmark_l2;
    }
}
