/*
 * Reimbursement information for one order, held as display strings and Serializable so it can
 * travel in an Intent extra.
 */
package com.elrevex.enterprisehouse100.unified.reimburse;

import java.io.Serializable;

/**
 * 报销信息：订单部分由订单详情填入，报销状态部分由报销详情接口返回
 */
public class Reimburse implements Serializable {
    public String no;               //订单号
    public String type;             //业务类型
    public String type_content;     //行程或酒店
    public String time;             //时间
    public String cost;             //费用
    public String reimburse_state;  //报销状态
    public String reimburse_note;   //报销备注
    public String reimburse_reject; //驳回原因
}
