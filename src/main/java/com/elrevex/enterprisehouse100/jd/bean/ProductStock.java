/*
 * Pairs a product id with a flag telling whether it is out of stock.
 */
package com.elrevex.enterprisehouse100.jd.bean;

/**
 * 商品在收货地区的库存
 */
public class ProductStock {
    public int product_id;
    public boolean out_of_stock;
}
