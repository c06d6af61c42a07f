/*
 * Mutable holder for the three values of the price breakdown, each with a getter and setter.
 * Nothing here combines them, so any total across rooms or after the welfare amount is worked out
 * by the caller.
 */
package com.elrevex.enterprisehouse100.hotel.bean;

/**
 * 价格明细弹框的数据：房间数、单间总价、福利券金额
 */
public class HotelPriceInfoBean {
    private int room_nums;
    private double total_price;
    private double welfare_price;

    public int getRoom_nums() {
        return room_nums;
    }

    public void setRoom_nums(int room_nums) {
        this.room_nums = room_nums;
    }

    public double getTotal_price() {
        return total_price;
    }

    public void setTotal_price(double total_price) {
        this.total_price = total_price;
    }

    public double getWelfare_price() {
        return welfare_price;
    }

    public void setWelfare_price(double welfare_price) {
        this.welfare_price = welfare_price;
    }
}
