/*
 * Serializable add-on product from the server. isSelect is screen state set by BusRevenueActivity
 * to mark the chosen row; it is not a product field.
 */
package com.elrevex.enterprisehouse100.bus.bean;

import java.io.Serializable;

/**
 * 汽车票附加产品：保险或加速出票（type 为 BusSpeed）
 */
public class BusRevenue implements Serializable {

    public String type;
    public String product_id;
    public String product_name;
    public double product_price;
    //产品说明
    public String product_detail;
    //保额（万元）
    public double ins_quota;

    public boolean isSelect;
}
