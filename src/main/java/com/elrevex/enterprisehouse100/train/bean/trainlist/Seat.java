/*
 * One seat class on a train, with its price, remaining count, berth prices for sleepers and a
 * selection flag; getSeatCode passes the name-to-code mapping on to TrainBase.
 */
package com.elrevex.enterprisehouse100.train.bean.trainlist;

import com.elrevex.enterprisehouse100.train.bean.TrainBase;

import java.io.Serializable;

/**
 * 一种坐席：名称、票价、余票；卧铺另有上中下铺价格
 */
public class Seat implements Serializable {
    public String seatName;
    public double price;
    /**
     * 余票数
     */
    public int seats;
    public double upPrice;
    public double midPrice;
    public double downPrice;
    public boolean isSelect;

    /**
     * 坐席中文名转成下单用的代码
     */
    public static String getSeatCode(String seatName) {
        return TrainBase.getSeatCode(seatName);
    }
}
