/*
 * Response that is not wrapped in a result envelope, with code and message as strings.
 */
package com.elrevex.enterprisehouse100.approval.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 订单的超标原因（接口直接返回 code、message、data）
 */
public class BeyondLimitsBean implements Serializable {

    public String code;
    public String message;
    public List<Limit> data;

    /**
     * One over-limit reason, kept as free text.
     */
    public static class Limit implements Serializable {
        public String reason;
    }
}
