/*
 * Response bean for the current company bill: amounts as doubles, a credit flag, the repayment
 * date as text, and days as an int count.
 */
package com.elrevex.enterprisehouse100.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;

/**
 * 企业当期账单
 */
public class CompanyBill extends BaseBean {
    public String bill_name;
    public boolean is_credit;
    /**
     * 最后还款日
     */
    public String repayment_date;
    public double bill_amount;
    public double remain_amount;
    public int days;
}
