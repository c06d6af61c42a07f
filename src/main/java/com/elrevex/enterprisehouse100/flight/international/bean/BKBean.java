/*
 * Serializable holder for one booking response: a key, the per-adult price, and the change,
 * refund, baggage and other rule texts. All of them are reached through getters only; there are no
 * setters.
 */
package com.elrevex.enterprisehouse100.flight.international.bean;

import java.io.Serializable;

/**
 * 国际机票预订(bk)结果：价格和退改签行李规则
 */
public class BKBean implements Serializable {
    private String bookingTagKey;
    private PriceBean priceInfo;
    private TgqRuleBean tgqRule;

    public String getBookingTagKey() {
        return bookingTagKey;
    }

    public PriceBean getPriceInfo() {
        return priceInfo;
    }

    public TgqRuleBean getTgqRule() {
        return tgqRule;
    }

    /**
     * 每位成人的价格
     */
    public static class PriceBean implements Serializable {
        /**
         * Fare and tax are strings while the tax-inclusive total is an int, so they can't be added
         * together without parsing.
         */
        private String adultPrice;   //票价
        private String adultTax;     //税费
        private int ry_adult_price;  //含税价

        public String getAdultPrice() {
            return adultPrice;
        }

        public String getAdultTax() {
            return adultTax;
        }

        public int getRy_adult_price() {
            return ry_adult_price;
        }
    }

    /**
     * 改签、退票、行李和其他规则
     */
    public static class TgqRuleBean implements Serializable {
        /**
         * Rule texts are kept exactly as received, with no formatting or checks.
         */
        private String change;
        private String refund;
        private String baggage;
        private String other;

        public String getChange() {
            return change;
        }

        public String getRefund() {
            return refund;
        }

        public String getBaggage() {
            return baggage;
        }

        public String getOther() {
            return other;
        }
    }
}
