package com.elrevex.enterprisehouse100.flight.inland.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 行李托运规则
 */
public class PlaneBaggageBean implements Serializable {
    /**
     * Baggage rules as one rule text plus a list of extra special-rule strings.
     */
    public String dept_baggage_rule;
    public List<String> specialRules;
}
