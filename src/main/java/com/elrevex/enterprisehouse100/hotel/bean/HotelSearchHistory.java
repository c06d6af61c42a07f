/*
 * One saved search keyword, held in a single public field.
 */
package com.elrevex.enterprisehouse100.hotel.bean;

/**
 * 酒店搜索历史
 */
public class HotelSearchHistory {
    public String keyword;
}
