/*
 * Bean holding one value: the estimated fee for a flash delivery.
 */
package com.elrevex.enterprisehouse100.flash.bean;

/**
 * 闪送预估费用
 */
public class FlashAmount {
    public double amount;
}
