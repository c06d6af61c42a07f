package com.elrevex.enterprisehouse100.flight.inland.bean;

import java.io.Serializable;

/**
 * 退改签规则查询结果
 */
public class DetailRuleBean implements Serializable {
    /**
     * Wraps the single PlaneBkTgqBean returned by a refund and change rule query.
     */
    public PlaneBkTgqBean dept_refund_change_rule;
}
