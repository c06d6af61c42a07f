/*
 * Response bean for one company bill row: name, amount as a double, credit flag and a state code
 * string.
 */
package com.elrevex.enterprisehouse100.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;

/**
 * 企业账单列表项
 */
public class CompanyAllBill extends BaseBean {
    public String bill_name;
    public double bill_amount;
    public boolean is_credit;
    /**
     * bill_out、part_pay 等
     */
    public String state;
}
