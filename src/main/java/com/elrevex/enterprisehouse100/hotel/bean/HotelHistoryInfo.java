/*
 * One viewed hotel's display data plus an edit-mode selection flag; star is an int and defaults to
 * 0.
 */
package com.elrevex.enterprisehouse100.hotel.bean;

import java.io.Serializable;

/**
 * 浏览过的酒店
 */
public class HotelHistoryInfo implements Serializable {
    public String hotel_id;
    public String name;
    public String address;
    public String image_url;
    public double score;
    public int star;
    public double price;
    /**
     * 编辑模式下是否选中
     */
    public boolean isSelect;
}
