package com.elrevex.enterprisehouse100.flight.inland.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 退改签规则
 */
public class PlaneBkTgqBean implements Serializable {
    /**
     * Refund and change rules for a ticket. It holds fee lists by time point for refunds and for
     * changes, free-text explanations, and boolean flags for what the ticket allows.
     */
    public List<TgqPointCharges> refundPointCharges; //退票费
    public List<TgqPointCharges> changePointCharges; //改签费
    public String tgqText;    //退改说明
    public String signText;   //签转说明
    public boolean canCharge;
    public boolean canRefund;
    public boolean allowChange;
    public boolean isEtrip;
}
