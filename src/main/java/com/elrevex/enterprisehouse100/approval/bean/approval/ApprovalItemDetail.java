/*
 * Serializable content of one approval item. It holds the passenger by id, name and phone, allowed
 * cities and car types, a validity window as text timestamps, usage counters, and order extras in
 * the nested Extras holder.
 */
package com.elrevex.enterprisehouse100.approval.bean.approval;

import java.io.Serializable;
import java.util.List;

/**
 * 审批项的内容。用车审批（interim_car）为乘车人、城市、车型、时间和次数；订单审批的 extras 带订单附加信息
 */
public class ApprovalItemDetail implements Serializable {

    public int id;
    public int user_id;
    public String user_name;
    public String user_phone;
    public List<ApprovalItemCity> cities;
    public List<ApprovalItemTypy> types;
    //起止时间（yyyy-MM-dd HH:mm:ss）
    public String begin_at;
    public String end_at;
    //可用次数、已用次数
    public int total_count;
    public int use_count;
    public Extras extras;

    public static class Extras implements Serializable {
        //火车票为 grab 时是抢票订单
        public String order_type;
    }
}
