/*
 * The result of cancelling an order, holding the cancellation cost.
 */
package com.elrevex.enterprisehouse100.car.bean;

import java.io.Serializable;

/**
 * 取消订单结果，cost 大于 0 时取消需要支付费用
 */
public class CarCancel implements Serializable {

    public double cost;
}
