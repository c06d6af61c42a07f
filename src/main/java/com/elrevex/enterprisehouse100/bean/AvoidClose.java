package com.elrevex.enterprisehouse100.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;

/**
 * 支付密码与小额免密状态
 */
public class AvoidClose extends BaseBean {
    /**
     * 是否已设置支付密码
     */
    public Boolean result;
    /**
     * 是否开启小额免密
     */
    public boolean small_payment;
    /**
     * 小额免密额度
     */
    public String small_payment_limit;
}
