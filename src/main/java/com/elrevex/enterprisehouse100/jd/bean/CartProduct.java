package com.elrevex.enterprisehouse100.jd.bean;

import java.io.Serializable;

/**
 * 购物车、收藏夹或订单中的一行商品。id 为该行自身的 id（购物车行、收藏或订单明细），
 * 商品本身的 id 在 product.id。
 */
public class CartProduct implements Serializable {
    public int id;
    public Product product;
    public int numbers;
    /**
     * 无货（下单前按收货地区核对库存后标记）
     */
    public boolean Stock;
    public boolean refused;
    public boolean returned;
    /**
     * 购物车中是否勾选结算
     */
    public boolean isSelect;
}
