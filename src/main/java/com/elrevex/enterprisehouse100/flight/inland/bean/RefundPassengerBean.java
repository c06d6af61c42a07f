package com.elrevex.enterprisehouse100.flight.inland.bean;

import java.io.Serializable;

/**
 * 可退票的乘机人
 */
public class RefundPassengerBean implements Serializable {
    /**
     * A refundable passenger. isSelect is flipped on tap by PassengerAdapter2.
     */
    public int id;
    public String name;
    public boolean isSelect;
}
