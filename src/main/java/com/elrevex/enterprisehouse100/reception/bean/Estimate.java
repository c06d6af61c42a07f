package com.elrevex.enterprisehouse100.reception.bean;

import java.io.Serializable;

/**
 * 接送机的一条车型报价（某服务商的某车型）
 */
public class Estimate implements Serializable {

    //车型：1 经济型、2 舒适型、3 商务型、4 豪华型
    public int carTypeId;
    public String carTypeName;
    //预估价
    public double price;
    //座位数、行李数
    public int seats;
    public int baggages;
    //报价标识，下单时带回
    public String priceEstimateMark;
    //服务商编码、名称
    public String supplierCd;
    public String alias;

    //车型标签是否选中
    public boolean isSelect;
}
