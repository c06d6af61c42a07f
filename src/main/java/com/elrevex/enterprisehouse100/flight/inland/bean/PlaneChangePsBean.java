package com.elrevex.enterprisehouse100.flight.inland.bean;

import java.io.Serializable;

/**
 * 可改签的乘机人
 */
public class PlaneChangePsBean implements Serializable {
    /**
     * A passenger who can be changed. isSelect holds selection state kept alongside the server
     * fields.
     */
    public int id;
    public String name;
    public String birthday;
    public String newCardNum;   //证件号，取自订单乘客
    public boolean isSelect;
}
