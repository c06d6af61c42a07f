/*
 * Holds the domestic flight filter and sort settings as public fields that the filter UI edits,
 * and applies them in one pass through getOrderList. That method keeps the flights that pass every
 * active filter, sorts them by price or departure time, and returns a new list. The comparator
 * reads curIndex and flag at sort time. reset clears only the filter fields.
 */
package com.elrevex.enterprisehouse100.flight.inland.planescreen;

import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneServiceBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 国内机票的筛选和排序条件
 */
public class PlaneServiceList {
    public int curIndex;        //排序方式：0 价格，1 起飞时间
    public boolean flag;        //是否倒序
    public int cabin = -1;      //舱位，-1 不限
    public int start = 0;       //起飞时间下限（分钟）
    /**
     * Both bounds are inclusive and counted in minutes since midnight, so the defaults 0 and 1440
     * let every parsable time through.
     */
    public int end = 24 * 60;   //起飞时间上限（分钟）
    public boolean direct;      //只看直飞
    public boolean only;        //只看直飞（弹窗开关）
    public List<String> airprot_start = new ArrayList<>(); //出发机场
    public List<String> airprot_end = new ArrayList<>();   //到达机场
    public List<String> carrier = new ArrayList<>();       //航司二字码
    public List<String> planeType = new ArrayList<>();     //机型：大型机、中型机

    /**
     * 清除筛选条件，排序方式不变
     */
    public void reset() {
        cabin = -1;
        start = 0;
        end = 24 * 60;
        direct = false;
        only = false;
        airprot_start.clear();
        airprot_end.clear();
        carrier.clear();
        planeType.clear();
    }

    /**
     * 按条件筛选航班并排序，返回新的列表
     */
    public List<PlaneServiceBean> getOrderList(List<PlaneServiceBean> services) {
        List<PlaneServiceBean> result = new ArrayList<>();
        if (services == null) {
            return result;
        }
        for (PlaneServiceBean service : services) {
            int minutes = toMinutes(service.dptTime);
            // A departure time that cannot be parsed counts as 0. Such a flight passes the default
            // window but is dropped once start is above 0.
            if (minutes < start || minutes > end) continue;
            // Setting either direct or only drops every flight marked as stopping.
            if ((only || direct) && service.stop) continue;
            // An empty list means no restriction for that field.
            if (airprot_start.size() > 0 && !airprot_start.contains(service.dptAirport)) continue;
            if (airprot_end.size() > 0 && !airprot_end.contains(service.arrAirport)) continue;
            if (carrier.size() > 0 && !carrier.contains(service.carrier)) continue;
            // Example: with planeType holding 中型机, a flight whose type name contains 中 but not 大
            // is kept.
            if (planeType.size() > 0 && !planeType.contains(planeSize(service.flightTypeFullName))) continue;
            result.add(service);
        }
        Collections.sort(result, new Comparator<PlaneServiceBean>() {
            @Override
            public int compare(PlaneServiceBean a, PlaneServiceBean b) {
                int order = curIndex == 0 ? Double.compare(a.ry_price, b.ry_price)
                        : Integer.compare(toMinutes(a.dptTime), toMinutes(b.dptTime));
                // flag reverses the order. Prices 800, 500, 650 sort to 500, 650, 800, or to 800,
                // 650, 500 when flag is set.
                return flag ? -order : order;
            }
        });
        return result;
    }

    // "08:30" 为 510，无法解析时为 0
    private static int toMinutes(String time) {
        if (time == null || !time.contains(":")) {
            return 0;
        }
        try {
            String[] parts = time.trim().split(":");
            return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // 机型名称中标注的大小，如 "空客320(中)" 为中型机
    private static String planeSize(String flightType) {
        if (flightType == null) {
            return "";
        }
        // 大 is checked first, so a name containing both characters counts as a large aircraft.
        if (flightType.contains("大")) {
            return "大型机";
        }
        if (flightType.contains("中")) {
            return "中型机";
        }
        return "";
    }
}
