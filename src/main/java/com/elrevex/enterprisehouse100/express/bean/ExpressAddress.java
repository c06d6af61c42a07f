/*
 * Serializable sender or receiver address with public fields. The no field identifies the address,
 * and ExpressAddressAdapter compares it to mark the selected row.
 */
package com.elrevex.enterprisehouse100.express.bean;

import java.io.Serializable;

/**
 * 快递地址（寄件人/收件人）
 */
public class ExpressAddress implements Serializable {
    public String no;
    public String contacts;
    public String contact_mobile;
    public String company_name;
    public String province;
    public String city;
    public String county;
    public String address;
    /**
     * 省市区加详细地址
     */
    public String fully_address;
    public boolean is_default;
}
