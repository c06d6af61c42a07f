/*
 * Serializable entry of an approval form. itemable_type selects the business kind, itemable_id
 * names the order, and detail carries the item's content. Ids and amounts are kept as strings
 * here.
 */
package com.elrevex.enterprisehouse100.approval.bean.approval;

import java.io.Serializable;
import java.util.List;

/**
 * 审批单中的一项：用车审批（itemable_type 为 interim_car）或某个超标订单（itemable_id 为订单号）
 */
public class ApprovalItems implements Serializable {

    public String id;
    //interim_car、car_order、train_order、flight_order、international_flight_order、bus_order、
    //hotel_order、jd_order、express_order
    public String itemable_type;
    public String itemable_type_i18n;
    public String itemable_id;
    //订单支付状态，one_failure / failure 为支付失败
    public String status;
    public String status_i18n;
    //订单金额
    public String expect_amount;
    //超标原因、超标说明
    public List<String> transfinite_cause;
    public List<String> transfinite_description;
    /**
     * The item's content; ApprovalItemDetail holds both the car-use fields and the order extras.
     */
    public ApprovalItemDetail detail;
}
