/*
 * Serializable address shared by the purchase and express address screens: contact name and phone,
 * street address, and an id plus a name for each of province, city, county and town. is_default
 * and isSelect are plain flags, while expressId, company and fully_address serve the express form.
 */
package com.elrevex.enterprisehouse100.jd.jd_address;

import java.io.Serializable;

/**
 * 收货地址。采购地址用 id 与省市区镇的 id/名称；快递地址编辑页借用它传值，
 * 此时 expressId 为快递地址编号（为空表示新建）。id 为 -1 表示新建的采购地址。
 */
public class Address implements Serializable {
    public int id = -1;
    public String name;
    public String cell;
    /**
     * 省市区镇拼成的显示文字
     */
    public String region;
    public String address;
    public int province_id;
    public String province_name;
    public int city_id;
    public String city_name;
    public int county_id;
    public String county_name;
    public int town_id;
    public String town_name;
    public boolean is_default;
    /**
     * 列表中是否为当前选中的地址
     */
    public boolean isSelect;

    public String expressId;
    public String company;
    public String fully_address;
}
