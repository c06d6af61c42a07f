package com.elrevex.enterprisehouse100.unified.calendar;

import java.io.Serializable;

/**
 * 节假日：date 为 yyyy-MM-dd，category 为 0 时是休息日（红色显示），其他为调休上班日
 */
public class Holiday implements Serializable {
    public String date;
    public String name;
    public int category;
}
