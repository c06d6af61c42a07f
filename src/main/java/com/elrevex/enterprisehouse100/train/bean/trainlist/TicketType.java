/*
 * Fare table for one train: a nullable field for each seat class, plus the ordered seats list and
 * its lowest price, which setSeatAndPrice derives.
 */
package com.elrevex.enterprisehouse100.train.bean.trainlist;

import java.io.Serializable;
import java.util.List;

/**
 * 一趟车的各类坐席，没有的坐席为 null
 */
public class TicketType implements Serializable {
    public Seat hardseat;
    public Seat softseat;
    public Seat firstseat;
    public Seat secondseat;
    public Seat hardsleeperup;
    public Seat hardsleepermid;
    public Seat hardsleeperdown;
    public Seat softsleeperup;
    public Seat softsleeperdown;
    public Seat noseat;
    public Seat businessseat;
    public Seat specialseat;
    public Seat advancedsoftsleeper;
    public Seat otherseat;
    public Seat dsleeperup;
    public Seat dsleeperdown;
    public Seat adsleeperup;
    public Seat adsleeperdown;
    public Seat advancedsoftsleeperup;
    public Seat advancedsoftsleeperdown;

    /**
     * 排好序的坐席列表，由 TrainBase.getListSeatOrder 生成
     */
    public List<Seat> seats;
    /**
     * 最低票价，用于按价格排序
     */
    public double price;

    /**
     * 由 seats 取最低票价
     */
    public void setSeatAndPrice() {
        // Reset first, so a null or empty list leaves price at 0 instead of an earlier value.
        price = 0;
        if (seats == null) {
            return;
        }
        for (int i = 0; i < seats.size(); i++) {
            // The first seat sets the starting minimum. For prices 553.5, 338.5 and 933.0, price
            // becomes 553.5, then 338.5, and 933.0 is skipped, ending at 338.5.
            if (i == 0 || seats.get(i).price < price) {
                price = seats.get(i).price;
            }
        }
    }
}
