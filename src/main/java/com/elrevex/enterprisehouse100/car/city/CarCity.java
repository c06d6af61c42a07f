/*
 * A city entry with a numeric cityid, a name and a pinyin used for search matching.
 */
package com.elrevex.enterprisehouse100.car.city;

import java.io.Serializable;

/**
 * 用车城市（assets/allcity.txt）
 */
public class CarCity implements Serializable {

    public int cityid;
    public String name;
    //全拼，搜索用
    public String pinyin;
}
