/*
 * Response bean for the customer service phone number, which can also be built directly from a
 * known number.
 */
package com.elrevex.enterprisehouse100.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;

/**
 * 客服电话
 */
public class AppContact extends BaseBean {
    public String tell;

    public AppContact(String tell) {
        this.tell = tell;
    }
}
