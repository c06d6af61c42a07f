/*
 * A price breakdown row for PriceDetailPopWindow. All values are display strings, and count, left
 * null by the two-argument constructor, is shown as blank text.
 */
package com.elrevex.enterprisehouse100.unified.popwindow;

/**
 * 价格明细的一行：名称、金额，可带份数
 */
public class PopWindowPay {
    public String name;
    public String price;
    public String count;

    public PopWindowPay(String name, String price) {
        this.name = name;
        this.price = price;
    }

    public PopWindowPay(String name, String price, String count) {
        this.name = name;
        this.price = price;
        this.count = count;
    }
}
