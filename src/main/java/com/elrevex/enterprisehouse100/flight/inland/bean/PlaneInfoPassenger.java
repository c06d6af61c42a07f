package com.elrevex.enterprisehouse100.flight.inland.bean;

import java.io.Serializable;

/**
 * 国内机票订单中的乘机人
 */
public class PlaneInfoPassenger implements Serializable {
    /**
     * A passenger on an order. isSelect is selection state that PassengerAdapter flips on tap.
     */
    public int id;
    public String name;
    public String card_type;   //证件类型，NI为身份证
    public String card_no;
    public String birthday;
    public boolean isSelect;
}
