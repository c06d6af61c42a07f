/*
 * Company invoicing details: name, tax number, address, phone, bank and account number.
 */
package com.elrevex.enterprisehouse100.invoice.bean;

/**
 * 企业开票信息
 */
public class Invoice {
    public String organization_name;
    public String tax_no;
    public String unit_address;
    public String cell;
    public String bank;
    public String bank_account;
}
