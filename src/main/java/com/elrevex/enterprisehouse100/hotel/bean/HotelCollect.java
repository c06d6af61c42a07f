/*
 * Serializable favorite-hotel record wrapping one Hotel of public fields, so the whole record can
 * be stored in a Bundle or Intent.
 */
package com.elrevex.enterprisehouse100.hotel.bean;

import java.io.Serializable;

/**
 * 酒店收藏
 */
public class HotelCollect implements Serializable {

    public Hotel hotel;

    public static class Hotel implements Serializable {
        public String id;
        public String name;
        public String address;
        public String image_url;
        public String distance;
        public double score;
        public int star;
        public double price;
    }
}
