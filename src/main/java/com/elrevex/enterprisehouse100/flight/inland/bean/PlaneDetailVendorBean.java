package com.elrevex.enterprisehouse100.flight.inland.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 询价返回的一个舱位报价
 */
public class PlaneDetailVendorBean implements Serializable {
    /**
     * One cabin quote from a price query. It holds the cabin code and name, remaining seats,
     * discount, child-fare support, several prices, policy and source identifiers, refund and
     * change text, and display labels in PriceText. cabinCount, discount and child_price are
     * strings, while ry_price, vppr and the other price figures are doubles, so a caller has to
     * parse the former before doing arithmetic.
     */
    public String cabin;              //舱位代码
    public String cabin_info;         //舱位名称，如 经济舱
    public String cabinCount;         //剩余票数
    public String discount;           //折扣
    public String child_price;        //儿童价
    public boolean support_child;     //是否支持儿童票
    public double ry_price;           //销售价
    public double vppr;               //票面价
    public double barePrice;
    public double price;
    public double basePrice;
    public String businessExt;
    public String bprtag;
    public String policyType;
    public String policyId;
    public String wrapperId;
    public String domain;
    public String ticket_origin;      //出票来源
    public String office_code;        //自采资源的office号
    public String refund_change_text; //退改说明
    public PriceText price_text;

    /**
     * 报价的标签
     */
    public static class PriceText implements Serializable {
        public String label;          //如 直营、自营
        public List<String> tags;     //如 出行优选、低价特惠、优先出票
    }
}
