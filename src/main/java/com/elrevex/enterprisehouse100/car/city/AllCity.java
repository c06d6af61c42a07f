/*
 * A group of CarCity entries under one initial letter, read from a JSON array.
 */
package com.elrevex.enterprisehouse100.car.city;

import java.io.Serializable;
import java.util.List;

/**
 * 按首字母分组的用车城市（assets/allcity.txt 是它的数组）
 */
public class AllCity implements Serializable {

    //首字母
    public String letter;
    public List<CarCity> cities;
}
