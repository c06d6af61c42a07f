/*
 * Invoice head record with an id, name, tax number and type, plus a default flag and a list
 * selection flag; Serializable.
 */
package com.elrevex.enterprisehouse100.invoice.bean;

import java.io.Serializable;

/**
 * 发票抬头
 */
public class InvoiceHead implements Serializable {
    public int id;
    public String head;
    public String tax_no;
    /**
     * 抬头类型名称，“企业”或“个人”
     */
    public String head_type;
    public boolean default_head;
    /**
     * 抬头列表中是否为当前选中的抬头
     */
    public boolean isSelect;
}
