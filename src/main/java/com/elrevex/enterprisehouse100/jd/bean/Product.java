/*
 * Serializable product data: a numeric id, name, double price, one main image URL and a list of
 * further image URLs.
 */
package com.elrevex.enterprisehouse100.jd.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 京东商品
 */
public class Product implements Serializable {
    public int id;
    public String name;
    public double price;
    /**
     * 主图；为空时取 image_urls 的第一张
     */
    public String image_url;
    public List<String> image_urls;
}
