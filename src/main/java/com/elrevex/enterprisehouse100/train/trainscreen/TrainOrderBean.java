/*
 * Filters and orders a list of Trains using the criteria held in its public fields. getOrderList
 * chains three stages, each narrowing the previous result: filterByStation matches the set
 * departure and arrival stations, filterByTime checks departure and arrival against the chosen
 * time blocks, and getOrder keeps the chosen train-class group and sorts by time, price or
 * duration. The two filters return their input unchanged when their criteria are at defaults,
 * otherwise a new list. reset clears the filters but keeps the sort choice.
 */
package com.elrevex.enterprisehouse100.train.trainscreen;

import android.util.Log;

import com.elrevex.enterprisehouse100.http.BaseBean;
import com.elrevex.enterprisehouse100.train.bean.trainlist.Trains;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.ArrayList;

public class TrainOrderBean extends BaseBean {
    // 当前排序方式索引
    public int curIndex = 0;
    // 排序方向
    public boolean flag = false;
    // 高铁动车类别
    public int isHigh = 0;
    // 起始站点
    public String departure;
    // 终点站点
    public String arrival;
    // 时间区间
    public int start = -1;
    public int end = -1;

    public TrainOrderBean(int curIndex, boolean flag, int isHigh, String departure, String arrival, int start, int end) {
        this.curIndex = curIndex;
        this.flag = flag;
        this.isHigh = isHigh;
        this.departure = departure;
        this.arrival = arrival;
        this.start = start;
        this.end = end;
    }

    @Override
    public String toString() {
        return "TrainOrderBean{" +
                "curIndex=" + curIndex +
                ", flag=" + flag +
                ", isHigh=" + isHigh +
                ", departure='" + departure + '\'' +
                ", arrival='" + arrival + '\'' +
                ", start=" + start +
                ", end=" + end +
                '}';
    }

    /**
     * 获取排序列表
     */
    public ArrayList<Trains> getOrderList(ArrayList<Trains> train) {

        Log.i("111", toString());

        Log.i("111", "getOrderArrayList() --- ");

        // 经过出发站到达站的列表
        ArrayList<Trains> stationList = filterByStation(train);

        Log.i("111", "station.size() = " + stationList.size());

        // 经过时间筛选的列表
        ArrayList<Trains> timeList = filterByTime(stationList);

        Log.i("111", "time.size() = " + timeList.size());

        // 执行排序
        ArrayList<Trains> TrainsList = getOrder(timeList, curIndex, flag, isHigh);

        Log.i("111", "order.size() = " + TrainsList.size());


        return TrainsList;
    }

    /**
     * 根据时间区间筛选出列车
     */
    private ArrayList<Trains> filterByTime(ArrayList<Trains> train) {
        ArrayList<Trains> mOrderArrayList = train;
        // Block k admits minute values in (k*360, (k+1)*360], e.g. start=1 keeps 361 to 720. Block
        // 0 also admits exactly 0, which the open lower bound would drop. A toMinutes result of -1
        // fails any bound that is set.
        if (start != -1 || end != -1) { // 不为默认选择，进行时间区间的筛选
            ArrayList<Trains> tempArrayList = new ArrayList<>();
            for (int i=0; i<mOrderArrayList.size(); i++) {
                boolean res1;
                if (start != -1) {
                    int startMin = DateUtils.toMinutes(mOrderArrayList.get(i).fromTime); // 获取时间
                    res1 = startMin != -1 && (startMin > start * 60 * 6 || startMin == 0 && start == 0) && startMin <= (start + 1) * 60 * 6;
                } else res1 = true;
                boolean res2;
                if (end != -1) {
                    int endMin = DateUtils.toMinutes(mOrderArrayList.get(i).toTime); // 获取时间
                    res2 = endMin != -1 && (endMin > end * 60 * 6 || endMin == 0 && end == 0) && endMin <= (end + 1) * 60 * 6;
                } else res2 = true;

                if (res1 && res2) tempArrayList.add(mOrderArrayList.get(i));
            }
            mOrderArrayList = tempArrayList;
        }
        // 时间筛选完毕
        return mOrderArrayList;
    }

    /**
     * 根据站点进行列车的筛选
     */
    private ArrayList<Trains> filterByStation(ArrayList<Trains> train) {
        ArrayList<Trains> mOrderArrayList = train;
        // 判断是否经由起始站和到达站的列车
        if (StringUtils.isNotEmpty(departure) || StringUtils.isNotEmpty(arrival)) { // 任一站点不为空时进行筛选
            ArrayList<Trains> stationList = new ArrayList<>();
            for (int i=0; i<mOrderArrayList.size(); i++) {
                // With both stations set, both must match; with one set, only that end is checked.
                // equals is exact, so a null station on a train never matches.
                if (StringUtils.isNotEmpty(departure) && StringUtils.isNotEmpty(arrival)) {
                    if (departure.equals(mOrderArrayList.get(i).fromStation) && arrival.equals(mOrderArrayList.get(i).toStation))
                        stationList.add(mOrderArrayList.get(i));
                } else if (StringUtils.isNotEmpty(departure)) {
                    if (departure.equals(mOrderArrayList.get(i).fromStation)) {
                        stationList.add(mOrderArrayList.get(i));
                    }
                } else if (StringUtils.isNotEmpty(arrival)) {
                    if (arrival.equals(mOrderArrayList.get(i).toStation))
                        stationList.add(mOrderArrayList.get(i));
                }
            }
            mOrderArrayList = stationList;
        }
        return mOrderArrayList;
    }

    /**
     * 实现排序
     */
    public static ArrayList<Trains> getOrder(ArrayList<Trains> list, int curIndex, boolean flag, int isHigh) {
        // A new list is always built, so the input list is never reordered.
        ArrayList<Trains> mOrderArrayList = new ArrayList<>();
        if (isHigh == -1) { // 全部列车
            mOrderArrayList.addAll(list);
        } else {
            // 判断进行高铁动车的筛选
            for (int i = 0; i < list.size(); i ++) {
                Trains train = list.get(i);
                if (isHigh == 0) { // 只保留高铁动车
                    // contains looks anywhere in trainClass, so any class string holding one of
                    // these letters counts.
                    if (train.trainClass.contains("C") || train.trainClass.contains("D") || train.trainClass.contains("G")) {
                        mOrderArrayList.add(train);
                    }
                } else { // 保留除了高铁动车外其他的列车
                    if (!(train.trainClass.contains("C") || train.trainClass.contains("D") || train.trainClass.contains("G"))) {
                        mOrderArrayList.add(train);
                    }
                }
            }
        }
        // 根据 curIndex 和 flag 进行排序
        for (int i=0; i<mOrderArrayList.size()-1; i++) {
            for (int j=1; j<mOrderArrayList.size()-i; j++) {
                // 判断两列列车是否需要进行顺序的互换
                if (compareTrains(mOrderArrayList.get(j-1), mOrderArrayList.get(j), curIndex, flag)) {
                    Trains temp = mOrderArrayList.get(j-1);
                    mOrderArrayList.set(j-1, mOrderArrayList.get(j));
                    mOrderArrayList.set(j, temp);
                }
            }
        }
        return mOrderArrayList;
    }

    /**
     * 比较两列列车的顺序，返回 true 时两者互换位置
     * flag 为 true 时降序，否则升序；缺失的值总排在最后
     */
    private static boolean compareTrains(Trains first, Trains second, int curIndex, boolean flag) {
        if (curIndex == 0) { // 按出发时间排序
            int firstStart = DateUtils.toMinutes(first.fromTime);
            int secondStart = DateUtils.toMinutes(second.fromTime);

            // 无法解析的时间使用默认值
            if (firstStart == -1) firstStart = flag ? 0 : 1000000;
            if (secondStart == -1) secondStart = flag ? 0 : 1000000;

            if (flag) {
                return firstStart <= secondStart;
            } else {
                return firstStart > secondStart;
            }
        } else if (curIndex == 1) { // 按价格排序
            // A non-empty note takes the placeholder instead of tickets.price, so noted trains
            // sort together with missing values.
            double firstPrice = (StringUtils.isNotEmpty(first.note)) ?
                    flag ? 0 : 1000000 :
                    first.tickets.price;
            double secondPrice = (StringUtils.isNotEmpty(second.note)) ?
                    flag ? 0 : 1000000 :
                    second.tickets.price; // 提供默认
            if (flag) {
                return !(firstPrice > secondPrice);
            } else {
                return firstPrice > secondPrice;
            }
        } else { // 按历时排序
            // Same placeholder rule, extended to an empty runTimeSpan; a present runTimeSpan goes
            // through Integer.valueOf, which throws NumberFormatException unless it is a plain
            // integer.
            int firstTimeSpan = (StringUtils.isNotEmpty(first.note)) ?
                    flag ? 0 : 1000000 :
                    (StringUtils.isEmpty(first.runTimeSpan)) ?
                            flag ? 0 : 1000000 :
                            Integer.valueOf(first.runTimeSpan);
            // 默认停运列车在后进行排列
            int secondTimeSpan = (StringUtils.isNotEmpty(second.note)) ?
                    flag ? 0 : 1000000 :
                    (StringUtils.isEmpty(second.runTimeSpan)) ?
                            flag ? 0 : 1000000 :
                            Integer.valueOf(second.runTimeSpan);
            if (flag) {
                return !(firstTimeSpan > secondTimeSpan);
            } else {
                return firstTimeSpan > secondTimeSpan;
            }
        }
    }

    /**
     * 清空下数据结果
     */
    public void reset() {
        // curIndex and flag are left as they are, so the sort survives a reset; isHigh -1, empty
        // stations and -1 times turn off every filter.
        isHigh = -1;
        departure = "";
        arrival = "";
        start = -1;
        end = -1;
    }

}
