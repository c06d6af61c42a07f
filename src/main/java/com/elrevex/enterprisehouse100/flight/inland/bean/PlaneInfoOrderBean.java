package com.elrevex.enterprisehouse100.flight.inland.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 国内机票订单的航班和乘客信息（订单的 service_order）
 */
public class PlaneInfoOrderBean implements Serializable {
    /**
     * Flight and passenger detail of one domestic order. It holds the flight identity with
     * marketed and real carriers, airports, terminals, dates and times, cabin and prices,
     * passenger counts, contact, refund and change rules, the parent order for a change order, and
     * the passenger and insurance lists. Prices are strings, while passenger counts and the arf
     * and tof fees are ints.
     */
    public String state;              //订单状态文字
    public String order_type;         //单程、去程、返程、改签
    public String flight_state;
    public String ticket_source;
    public String ticket_time;
    public String created_at;
    public String carrier;
    public String flight_com;         //航司
    public String flight_num;         //航班号
    public String flight_real_com;    //实际承运航司
    public String flight_real_num;
    public String real_carrier;
    public String flight_type;        //机型
    public String flight_times;       //飞行时长
    public String logo_url;
    public String dept_city;
    public String arr_city;
    public String dept_airport;
    public String arr_airport;
    public String dept_airport_code;
    public String arr_airport_code;
    public String dept_terminal;
    public String arr_terminal;
    public String dept_date;          //yyyy-MM-dd
    public String arr_date;
    public String dept_time;          //HH:mm
    public String arr_time;
    public String dept_day_time;
    public String arr_day_time;
    public String stop_city;
    public String correct;            //准点率
    public boolean has_meal;
    public String cabin;
    public String cabin_type;         //舱位类型，如 经济舱
    public String discount;
    public String adult_price;
    public String child_price;
    public int adult_size;
    public int child_size;
    public int arf;                   //机建费
    public int tof;                   //燃油费
    public String contact;
    public String contact_mobile;
    public PlaneBkTgqBean tgq_show_data;
    public PlaneChangeParentOrdreBean parent_order;     //改签单的原订单
    /**
     * Holds the same PlaneInfoPassenger type that the change-page list toggles, so selection set
     * there lands on these objects.
     */
    public List<PlaneInfoPassenger> flight_order_passengers;
    /**
     * Each entry is one product; entries compare equal by product code and name.
     */
    public List<PlaneInfoInsurance> flight_insurances;
}
