package com.elrevex.enterprisehouse100.flight.inland.bean;

import java.io.Serializable;

/**
 * 退改签的一个收费时间点
 */
public class TgqPointCharges implements Serializable {
    /**
     * One time point in a refund or change fee table; every field, Price included, is a string.
     */
    public String Text;   //时间点说明
    public String Price;  //每人费用，负数表示不可退/不可改
    public String time;
    public String judge;
}
