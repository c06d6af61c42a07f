/*
 * Static helpers for the train ticket-grabbing flow. They split a day's trains by whether
 * departure is more than three hours away, build the matching warning text, and turn chosen trains
 * and seats into RobSelect options. They also map seat codes and seat names to each other, collect
 * and price-sort a ticket type's seats, and open the timetable web page. Most methods are
 * stateless and read only their arguments and the current clock; checkTrainRobTime also sets the
 * isSelect flag on the Trains objects it is passed.
 */
package com.elrevex.enterprisehouse100.train.bean;

import android.content.Context;
import android.content.Intent;

import com.elrevex.enterprisehouse100.activity.MyWebActivityKT;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.http.BaseBean;
import com.elrevex.enterprisehouse100.train.bean.creat.RobSelect;
import com.elrevex.enterprisehouse100.train.bean.trainlist.Seat;
import com.elrevex.enterprisehouse100.train.bean.trainlist.TicketType;
import com.elrevex.enterprisehouse100.train.bean.trainlist.Trains;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TrainBase extends BaseBean {

    /**
     * 检测车次的发车时间距当前时间是否大于3小时
     */
    public static List<List<Trains>> checkTrainRobTime(CalendarDate calendarDate, List<Trains> listTrains) {
        List<List<Trains>> listList = new ArrayList<>();
        List<Trains> listGo = new ArrayList<>();// 可以购买的车次
        List<Trains> listNo = new ArrayList<>();// 不可以购买的车次(三小时之内)
        long currentTime = System.currentTimeMillis();
        if (CalendarDate.compare(calendarDate, new CalendarDate()) == 0) {
            for (int i = 0; i < listTrains.size(); i++) {
                // Departure millis come from joining the calendar date and the train's HH:mm
                // fromTime. For example, at 10:00 a 13:30 train gives 3.5 hours.
                long removeTime = DateUtils.parseMillis(calendarDate.yyyy_MM_dd + " " + listTrains.get(i).fromTime, "yyyy-MM-dd HH:mm") - currentTime;
                // The threshold is 10,800,000 ms and the test is strict, so a train leaving
                // exactly three hours from now goes into the blocked list.
                if (removeTime > (3 * 60 * 60 * 1000)) {// 车站发车时间-当前时间>3小时
                    listGo.add(listTrains.get(i));
                } else {
                    listNo.add(listTrains.get(i));
                }
            }
        } else {
            listGo.addAll(listTrains);
        }
        //默认选中第一个车次
        boolean checkF1 = false;
        for (int i = 0; i < listGo.size(); i++) {
            if (listGo.get(i).isSelect) {
                checkF1 = true;
            }
        }
        if (!checkF1) {
            if (listGo.size() > 0) {
                listGo.get(0).isSelect = true;
            }
        }
        listList.add(listGo);
        listList.add(listNo);
        return listList;
    }

    /**
     * Repeats the same-day three-hour split but returns a notice instead of lists: the blocked
     * train numbers, then a fixed sentence, then the bookable train numbers. For a date other than
     * today both lists stay empty, so only the fixed text is returned.
     */
    public static String getTrainRobCheck(CalendarDate calendarDate, List<Trains> listTrains) {
        List<Trains> listGo = new ArrayList<>();// 可以购买的车次
        List<Trains> listNo = new ArrayList<>();// 不可以购买的车次(三小时之内)
        long currentTime = System.currentTimeMillis();
        if (CalendarDate.compare(calendarDate, new CalendarDate()) == 0) {
            for (int i = 0; i < listTrains.size(); i++) {
                long removeTime = DateUtils.parseMillis(calendarDate.yyyy_MM_dd + " " + listTrains.get(i).fromTime, "yyyy-MM-dd HH:mm") - currentTime;
                if (removeTime > (3 * 60 * 60 * 1000)) {// 车站发车时间-当前时间>3小时
                    listGo.add(listTrains.get(i));
                } else {
                    listNo.add(listTrains.get(i));
                }
            }
        }
        StringBuffer sbForget = new StringBuffer();// 提示文字
        // Train numbers are joined with "、" between them and none after the last. For example,
        // blocked [G1, G3] becomes "G1、G3" followed by the fixed sentence.
        for (int i = 0; i < listNo.size(); i++) {
            if (i == listNo.size() - 1) {
                sbForget.append(listNo.get(i).trainNo);
            } else {
                sbForget.append(listNo.get(i).trainNo + "、");
            }
        }
        sbForget.append("车次的发车时间距当前时间不足3小时，无法抢票，仅能抢");

        for (int i = 0; i < listGo.size(); i++) {
            if (i == listGo.size() - 1) {
                sbForget.append(listGo.get(i).trainNo);
            } else {
                sbForget.append(listGo.get(i).trainNo + "、");
            }
        }
        sbForget.append("车次");
        return sbForget.toString();
    }

    /**
     * 车次的抢票选项
     **/
    public static List<RobSelect> getRobSelect1(ArrayList<Trains> trList) {
        ArrayList<RobSelect> robSelectList = new ArrayList<>();
        for (int i = 0; i < trList.size(); i++) {
            RobSelect robSelect = new RobSelect();
            robSelect.main = trList.get(i).isSelect;
            robSelect.name = trList.get(i).trainNo;
            robSelect.text = trList.get(i).trainNo;
            robSelectList.add(robSelect);
        }
        return robSelectList;
    }

    /**
     * 坐席的抢票选项
     **/
    public static List<RobSelect> getRobSelect2(ArrayList<Seat> seatList) {
        ArrayList<RobSelect> robSelectList = new ArrayList<>();
        for (int i = 0; i < seatList.size(); i++) {
            RobSelect robSelect = new RobSelect();
            robSelect.main = seatList.get(i).isSelect;
            robSelect.name = seatList.get(i).seatName;
            robSelect.text = seatList.get(i).seatName;
            robSelectList.add(robSelect);
        }
        return robSelectList;
    }

    /**
     * 检测夜间抢票时间段
     */
    public static boolean checkNightTime() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // True from 22:50 through 05:59. Hour 0 needs its own test because the first clause starts
        // above 0. For example, 22:49 gives false, 22:50 gives true and 06:00 gives false.
        return (hour > 0 && hour < 6) || hour > 22 || (hour == 22 && minute >= 50) || hour == 0;
    }

    /**
     * Opens the in-app web screen with a title bar and a fixed title. The four arguments are
     * concatenated unchanged into the timetable URL's query parameters.
     */
    public static void goStation(Context context, String startStation, String endStation, String trainNo, String time) {
        Intent intent = new Intent(context, MyWebActivityKT.class);
        intent.putExtra("hasTitle", true);
        intent.putExtra("title", "列车时刻表");
        intent.putExtra("url", ApiUrls.baseUrl + "front/huochepiaos?huochepiao[fromStation]=" + startStation + "&huochepiao[toStation]=" + endStation + "&huochepiao[trainNo]=" + trainNo + "&huochepiao[trainAt]=" + time);
        context.startActivity(intent);
    }

    /**
     * Non-numeric codes give the same text as getSeat's default case. A numeric code such as "4"
     * is parsed and passed to getSeat(4).
     */
    public String getSeatName(String seatCode) {
        if (StringUtils.isNumeric(seatCode)) {
            return getSeat(Integer.parseInt(seatCode));
        }
        return "其他";
    }

    /**
     * The default label comes first in the switch but only applies when no case matches, such as
     * 0, 15 or negative numbers. Cases 1 to 14 each return their own label.
     */
    public static String getSeat(int value) {
        String seat;
        switch (value) {
            default:
                seat = "其他";
                break;
            case 1:
                seat = "硬座";
                break;
            case 2:
                seat = "软座";
                break;
            case 3:
                seat = "一等座";
                break;
            case 4:
                seat = "二等座";
                break;
            case 5:
                seat = "硬卧上铺";
                break;
            case 6:
                seat = "硬卧中铺";
                break;
            case 7:
                seat = "硬卧下铺";
                break;
            case 8:
                seat = "软卧上铺";
                break;
            case 9:
                seat = "软卧下铺";
                break;
            case 10:
                seat = "无座";
                break;
            case 11:
                seat = "商务座";
                break;
            case 12:
                seat = "特等座";
                break;
            case 13:
                seat = "其它";
                break;
            case 14:
                seat = "高级软卧";
                break;
        }
        return seat;
    }

    /**
     * 坐席的中文名转成英文代码
     */
    public static String getSeatCode(String seatName) {
        String seatCode = "";
        if ("硬座".equals(seatName)) {
            seatCode = "hardseat";
        } else if ("软座".equals(seatName)) {
            seatCode = "softseat";
        } else if ("一等座".equals(seatName)) {
            seatCode = "firstseat";
        } else if ("二等座".equals(seatName)) {
            seatCode = "secondseat";
        } else if ("硬卧上铺".equals(seatName)) {
            seatCode = "hardsleeperup";
        } else if ("硬卧中铺".equals(seatName)) {
            seatCode = "hardsleepermid";
        } else if ("硬卧下铺".equals(seatName)) {
            seatCode = "hardsleeperdown";
        } else if ("软卧上铺".equals(seatName)) {
            seatCode = "softsleeperup";
        } else if ("软卧下铺".equals(seatName)) {
            seatCode = "softsleeperdown";
        } else if ("无座".equals(seatName)) {
            seatCode = "noseat";
        } else if ("商务座".equals(seatName)) {
            seatCode = "businessseat";
        } else if ("特等座".equals(seatName)) {
            seatCode = "specialseat";
        } else if ("其它".equals(seatName)) {
            seatCode = "otherseat";
        } else if ("高级软卧".equals(seatName)) {
            seatCode = "advancedsoftsleeper";
        } else if ("硬卧".equals(seatName)) {
            seatCode = "hardsleepermid";
        } else if ("软卧".equals(seatName)) {
            seatCode = "softsleeperdown";
        } else if ("动卧上铺".equals(seatName)) {
            seatCode = "dsleeperup";
        } else if ("动卧下铺".equals(seatName)) {
            seatCode = "dsleeperdown";
        } else if ("动卧".equals(seatName)) {
            seatCode = "dsleeperdown";
        } else if ("高级动卧上铺".equals(seatName)) {
            seatCode = "adsleeperup";
        } else if ("高级动卧下铺".equals(seatName)) {
            seatCode = "adsleeperdown";
        } else if ("高级动卧".equals(seatName)) {
            seatCode = "adsleeperdown";
        } else if ("高级软卧上铺".equals(seatName)) {
            seatCode = "advancedsoftsleeperup";
        } else if ("高级软卧下铺".equals(seatName)) {
            seatCode = "advancedsoftsleeperdown";
        } else if ("高级软卧".equals(seatName)) {
            seatCode = "advancedsoftsleeperdown";
        }
        return seatCode;
    }

    /**
     * 按照坐席的价格进行有序的排序
     */
    public static List<Seat> getListSeatOrder(TicketType ticketType) {
        List<Seat> seatsList = getListSeat(ticketType);
        if (seatsList == null) {
            seatsList = new ArrayList<>();
        }
        // Collections.sort is stable, so seats with equal prices keep the order getListSeat gave
        // them.
        Collections.sort(seatsList, new Comparator<Seat>() {
            @Override
            public int compare(Seat o1, Seat o2) {
                return comparePrice(o1, o2);
            }

            public int comparePrice(Seat o1, Seat o2) {
                if (o1.price > o2.price) {
                    return 1;
                } else if (o1.price == o2.price) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
        // getListSeat never includes noseat, so appending it here cannot add it twice.
        if (ticketType.noseat != null) {
            seatsList.add(ticketType.noseat);
        }
        return seatsList;
    }

    /**
     * Gathers the non-null seat fields of a ticket type in a fixed order and leaves out noseat.
     * The ticket type must not be null. If every field is null the result is an empty list, never
     * null.
     */
    public static List<Seat> getListSeat(TicketType ticketType) {
        List<Seat> seatsList = new ArrayList<>();
        if (ticketType.hardseat != null) {
            seatsList.add(ticketType.hardseat);
        }

        if (ticketType.softseat != null) {
            seatsList.add(ticketType.softseat);
        }

        if (ticketType.firstseat != null) {
            seatsList.add(ticketType.firstseat);
        }

        if (ticketType.secondseat != null) {
            seatsList.add(ticketType.secondseat);
        }

        if (ticketType.hardsleeperup != null) {
            seatsList.add(ticketType.hardsleeperup);
        }
        if (ticketType.hardsleepermid != null) {
            seatsList.add(ticketType.hardsleepermid);
        }
        if (ticketType.hardsleeperdown != null) {
            seatsList.add(ticketType.hardsleeperdown);
        }
        if (ticketType.softsleeperup != null) {
            seatsList.add(ticketType.softsleeperup);
        }
        if (ticketType.softsleeperdown != null) {
            seatsList.add(ticketType.softsleeperdown);
        }

        if (ticketType.businessseat != null) {
            seatsList.add(ticketType.businessseat);
        }

        if (ticketType.specialseat != null) {
            seatsList.add(ticketType.specialseat);
        }

        if (ticketType.advancedsoftsleeper != null) {
            seatsList.add(ticketType.advancedsoftsleeper);
        }
        if (ticketType.otherseat != null) {
            seatsList.add(ticketType.otherseat);
        }
        if (ticketType.dsleeperup != null) {
            seatsList.add(ticketType.dsleeperup);
        }
        if (ticketType.dsleeperdown != null) {
            seatsList.add(ticketType.dsleeperdown);
        }

        if (ticketType.adsleeperup != null) {
            seatsList.add(ticketType.adsleeperup);
        }
        if (ticketType.adsleeperdown != null) {
            seatsList.add(ticketType.adsleeperdown);
        }
        if (ticketType.advancedsoftsleeperup != null) {
            seatsList.add(ticketType.advancedsoftsleeperup);
        }
        if (ticketType.advancedsoftsleeperdown != null) {
            seatsList.add(ticketType.advancedsoftsleeperdown);
        }
        return seatsList;
    }

    /**
     * Matches a C, D or G anywhere in the code, not only at the start. For example, "G101" gives
     * true and "K528" gives false. An empty code gives false.
     */
    public static boolean isHigh(String trainCode) {
        boolean is = !StringUtils.isEmpty(trainCode) && (trainCode.contains("C") || trainCode.contains("D") || trainCode.contains("G") || trainCode.contains("GD"));
        return is;
    }
}
