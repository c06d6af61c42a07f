package com.elrevex.enterprisehouse100.flight.inland.bean;

import java.io.Serializable;

/**
 * 差旅标准校验结果
 */
public class PayResultBean implements Serializable {
    /**
     * Result of a travel-policy check: a pass or fail flag, plus a message for the failing case.
     */
    public boolean result;   //是否符合差旅标准
    public String message;   //不符合时的说明
}
