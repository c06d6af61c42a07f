/*
 * Service details of a car order: a provider code, a car level, route coordinates, the live driver
 * position, passenger and driver data, and rating and complaint text. Static helpers turn the
 * provider code and the level into display names, and turn the accept delay into a percentage
 * string.
 */
package com.elrevex.enterprisehouse100.car.bean.order;

import java.io.Serializable;

/**
 * 用车订单的服务信息：服务商、行程、司机、评价与投诉
 */
public class ServiceOrder implements Serializable {

    //服务商：didi、caocao、yidao、shenzhou、shouqi、dida、taxi
    public String source;
    //车型等级：600 经济型、900 优享型、100 舒适型、400 商务型、200 豪华型
    public int level;
    //1 企业用车，2 接送机
    public int order_type;
    //同时呼叫的单号
    public String call_together_no;

    //出发地、目的地
    public String from;
    public String to;
    public double flat;
    public double flng;
    public double tlat;
    public double tlng;
    //司机当前位置
    public double dlat;
    public double dlng;

    public String passenger_name;
    public String passenger_phone;

    //下单到接单的秒数
    public double order_and_strive_time_diff;
    //是否当天首单
    public boolean day_first;
    public String begin_charge_time;

    public String driver_name;
    public String driver_phone;
    public String driver_avatar;
    public String driver_card;
    public String driver_car_type;
    public String driver_car_color;
    public String driver_level;
    public String driver_order_count;

    public boolean insured;
    public String insured_name;

    //评价星级、评价内容
    public String common_level;
    public String common_comment;
    //投诉状态、类型、内容
    public String complaint_state;
    public String complaint_kind;
    public String complaint_content;

    /**
     * Unknown or null codes give an empty string, since equals is called on the literal; "dida"
     * and "taxi" share one name.
     */
    public static String getSourceName(String source) {
        if ("didi".equals(source)) {
            return "滴滴出行";
        } else if ("caocao".equals(source)) {
            return "曹操专车";
        } else if ("yidao".equals(source)) {
            return "易到用车";
        } else if ("shenzhou".equals(source)) {
            return "神州专车";
        } else if ("shouqi".equals(source)) {
            return "首汽约车";
        } else if ("dida".equals(source) || "taxi".equals(source)) {
            return "出租车";
        }
        return "";
    }

    /**
     * Codes outside the five listed levels, including 0, map to an empty string.
     */
    public static String getCarType(int level) {
        switch (level) {
            case 600:
                return "经济型";
            case 900:
                return "优享型";
            case 100:
                return "舒适型";
            case 400:
                return "商务型";
            case 200:
                return "豪华型";
            default:
                return "";
        }
    }

    /**
     * 接单速度超过的用户比例：接单越快比例越高，在 60%~99% 之间
     */
    public static String getRandom(double timeDiff) {
        // The result depends only on timeDiff, and the cast truncates toward zero. 45 s gives 99 -
        // 4 = 95, so "95%"; 500 s gives 49, which is raised to 60; -30 gives 102, which is cut to
        // 99.
        int percent = 99 - (int) (timeDiff / 10);
        if (percent < 60) {
            percent = 60;
        } else if (percent > 99) {
            percent = 99;
        }
        return percent + "%";
    }
}
