/*
 * Response bean telling whether a credit increase may be requested. The nested CreditAdjustment
 * exposes only the status name of the pending request.
 */
package com.elrevex.enterprisehouse100.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;

/**
 * 能否申请提额：is_standard 为 false 时 credit_adjustment 是进行中的申请
 */
public class CompanyApplyState extends BaseBean {
    public boolean is_standard;
    public CreditAdjustment credit_adjustment;

    public static class CreditAdjustment extends BaseBean {
        public String status_name;
    }
}
