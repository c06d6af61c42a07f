package com.elrevex.enterprisehouse100.flight.inland.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 退票查询结果：退票原因和可退票的乘机人
 */
public class RefundBean implements Serializable {
    /**
     * Refund query result: the refund reasons available and the passengers who can be refunded.
     */
    public List<PlaneRefundTgqBean> reason;
    public List<RefundPassengerBean> passengers;
}
