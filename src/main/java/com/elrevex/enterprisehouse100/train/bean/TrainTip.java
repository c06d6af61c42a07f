/*
 * Title and body of one booking-notes section, both set by the constructor.
 */
package com.elrevex.enterprisehouse100.train.bean;

/**
 * 预订须知的一节
 */
public class TrainTip {
    public String title;
    public String description;

    public TrainTip(String title, String description) {
        this.title = title;
        this.description = description;
    }
}
