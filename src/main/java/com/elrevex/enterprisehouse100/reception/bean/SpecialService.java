/*
 * Serializable fixed route holding a product id and a single price. Start and end each have a city
 * id and name, an address, a detail line and coordinates, and the route also lists supplier names
 * and car type names.
 */
package com.elrevex.enterprisehouse100.reception.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 特殊线路（固定起终点的接送机服务）
 */
public class SpecialService implements Serializable {

    //12 接机、13 送机、14 接站、15 送站
    public int product_id;
    public double price;

    public int start_city_id;
    public String start_city_name;
    public String start_address;
    public String start_address_detail;
    public double start_latitude;
    public double start_longitude;

    public int end_city_id;
    public String end_city_name;
    public String end_address;
    public String end_address_detail;
    public double end_latitude;
    public double end_longitude;

    //服务商、车型名称
    public List<String> supporter_name_list;
    public List<String> car_type_name_list;
}
