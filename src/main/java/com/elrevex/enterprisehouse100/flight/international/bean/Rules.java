/*
 * Plain serializable holder of four public rule texts, with no behaviour.
 */
package com.elrevex.enterprisehouse100.flight.international.bean;

import java.io.Serializable;

/**
 * 国际机票订单的改签、退票、行李和其他规则
 */
public class Rules implements Serializable {
    public String rebook;
    public String refund;
    public String baggage;
    public String other;
}
