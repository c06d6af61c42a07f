/*
 * Response bean for wallet amounts. is_credit is a boxed Boolean, so it can be null when the value
 * is absent.
 */
package com.elrevex.enterprisehouse100.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;

/**
 * 企业钱包额度
 */
public class CompanyPurse extends BaseBean {
    /**
     * 是否授信支付
     */
    public Boolean is_credit;
    public double surplus_amount;
    public double total_amount;
}
