/*
 * Pairs an email address with a default invoice head for prefilling.
 */
package com.elrevex.enterprisehouse100.invoice.bean;

/**
 * 开票预填信息：常用邮箱与默认抬头
 */
public class InvoiceEmail {
    public String email;
    public InvoiceHead default_head;
}
