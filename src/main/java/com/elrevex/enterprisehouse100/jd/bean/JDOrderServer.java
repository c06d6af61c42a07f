/*
 * Holds the delivery contact, phone, region ids and street address for a purchase order, plus the
 * list of cart products being ordered.
 */
package com.elrevex.enterprisehouse100.jd.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 采购订单的收货信息与商品明细
 */
public class JDOrderServer implements Serializable {
    public String contacts;
    public String mobile;
    public String province_id;
    public String city_id;
    public String county_id;
    public String address;
    public List<CartProduct> order_products;
}
