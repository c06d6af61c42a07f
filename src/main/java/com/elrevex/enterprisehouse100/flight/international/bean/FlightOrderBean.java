/*
 * Order record for an international flight. It extends BaseBean with amounts, state, project and
 * approval data, plus client-side invoice flags. The nested ServiceOrder holds the trip,
 * passengers, insurances and rules.
 */
package com.elrevex.enterprisehouse100.flight.international.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;

import java.io.Serializable;
import java.util.List;

/**
 * 国际机票订单
 */
public class FlightOrderBean extends BaseBean {
    public String no;                 //订单号
    public String state;              //订单状态
    /**
     * Most amounts are strings, while the service and invoice amounts are doubles, so arithmetic
     * across them needs parsing.
     */
    public String amount;             //订单金额
    public String total_amount;       //应付金额
    public String insurance_amount;   //保险金额
    public double service_amount;     //服务费
    public String out_source_status;
    public String created_at;
    public String memo;               //备注
    public String memo_category;      //出行事由
    public int project_id;            //项目id
    public String project_name;
    public String approve_id;         //审批单id
    public boolean can_disable;       //是否可删除
    public double invoice_amount;     //开票金额
    public boolean isAddInvoiceOrder; //是否为开票列表插入的服务费行
    public boolean select;            //开票时是否选中
    public ServiceOrder service_order;

    /**
     * 订单的航程、乘客、保险和规则
     */
    public static class ServiceOrder implements Serializable {
        public String state;            //订单状态文字
        /**
         * Held as a string, so a round trip is the text "2", not the number 2.
         */
        public String order_type;       //"1" 单程，"2" 往返
        public String dept_city;
        public String arr_city;
        public String org_all_time;     //去程总飞行时间，如 12h30m
        public String dst_all_time;     //返程总飞行时间
        public String total_tax;        //税费合计
        /**
         * Counted in seconds; converting to the milliseconds used by java.util.Date needs a factor
         * of 1000, e.g. 600 becomes 600000.
         */
        public long limit_time;         //支付截止时间（秒）
        public String contact_first_name;
        public String contact_last_name;
        public String contact_mobile;
        public String contact_email;
        public Rules rules;
        /**
         * Segments of both directions share this list; FlightOrderSegmentBean.voyage_no tells them
         * apart.
         */
        public List<FlightOrderSegmentBean> international_flight_segments;
        public List<FlightOrderPsBean> international_flight_passengers;
        public List<FlightInfoInsuranceBean> international_insurances;
    }
}
