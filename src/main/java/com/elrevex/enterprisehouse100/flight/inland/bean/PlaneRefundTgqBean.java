package com.elrevex.enterprisehouse100.flight.inland.bean;

import java.io.Serializable;

/**
 * 退票或改签原因
 */
public class PlaneRefundTgqBean implements Serializable {
    /**
     * One reason option with a code and message text; price is kept as a string.
     */
    public String code;
    public String msg;
    public String price;   //按此原因退票时每人的退款金额
}
