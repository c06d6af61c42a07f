/*
 * Holds the shopping cart as a list of CartProduct entries.
 */
package com.elrevex.enterprisehouse100.jd.bean;

import java.util.List;

/**
 * 购物车
 */
public class ShopCar {
    public List<CartProduct> cart_products;
}
