/*
 * One train from a search result, with its stations, times, sale and booking status, and its fare
 * table. runTimeSpan is minutes held as text. saleFlag, bookState and note together decide whether
 * the train can be booked.
 */
package com.elrevex.enterprisehouse100.train.bean.trainlist;

import java.io.Serializable;

/**
 * 一趟车次
 */
public class Trains implements Serializable {
    public String trainNo;
    /**
     * 车次类别，如 G、D、K
     */
    public String trainClass;
    /**
     * 1 为复兴号
     */
    public int trainCategory;
    public String fromStation;
    public String fromStationCode;
    public String toStation;
    public String toStationCode;
    public String fromTime;
    public String toTime;
    /**
     * 历时，分钟
     */
    public String runTimeSpan;
    /**
     * 0 在售，1、4 停售，2 未开售（saleDateTime 起售），3 暂售至 saleDateTime
     */
    public int saleFlag;
    public String saleDateTime;
    /**
     * 1 可预订，0 及以下不可预订
     */
    public int bookState;
    /**
     * 停运等说明，有值时不可预订
     */
    public String note;
    public TicketType tickets;
    public boolean isSelect;
}
