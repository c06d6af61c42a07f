/*
 * Read-only record of one verified price in whole numbers. ry_price includes tax, so the fare
 * without tax is ry_price - tax, e.g. 3560 - 560 = 3000.
 */
package com.elrevex.enterprisehouse100.flight.international.bean;

import java.io.Serializable;

/**
 * 验价返回的一个报价
 */
public class PriceInfoBean implements Serializable {
    private String priceKey;     //预订时使用
    private String productTag;
    private int ry_price;        //含税价
    private int tax;             //税费

    public String getPriceKey() {
        return priceKey;
    }

    public String getProductTag() {
        return productTag;
    }

    public int getRy_price() {
        return ry_price;
    }

    public int getTax() {
        return tax;
    }
}
