/*
 * Plain serializable record of one passenger on an international order: name, document, ticket
 * state and refund figures. All fields are public strings, and the class has no behaviour.
 */
package com.elrevex.enterprisehouse100.flight.international.bean;

import java.io.Serializable;

/**
 * 国际机票订单的乘机人
 */
public class FlightOrderPsBean implements Serializable {
    public String first_name;
    public String lasts_name;
    public String cardType;        //证件类型，如 PP
    public String card_num;
    public String order_status;    //出票、退票状态，如 SUCCESS、REFUNDING
    public String support_ticket_no;
    public String reason_type;     //退票原因
    public String trans_amount;    //退款金额
    public String refund_fee;      //退票费
}
