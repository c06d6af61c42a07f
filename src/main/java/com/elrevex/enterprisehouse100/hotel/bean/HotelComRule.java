package com.elrevex.enterprisehouse100.hotel.bean;

import java.io.Serializable;

/**
 * 酒店差标：超出标准时需购买的代金券
 */
public class HotelComRule implements Serializable {
    /**
     * 代金券金额，大于0表示超出差标
     */
    public double coupon_amount;
    /**
     * 差标限价
     */
    public double limit_price;
}
