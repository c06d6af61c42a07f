/*
 * Builds the round-trip rule page from either a placed order or two booking policies. The outbound
 * rule goes to the parent constructor, and the return rule is assigned afterwards because
 * BasePager's constructor does not accept it.
 */
package com.elrevex.enterprisehouse100.flight.inland.refund;

import android.content.Context;

import com.elrevex.enterprisehouse100.flight.inland.bean.BkBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoBean;

/**
 * 往返机票的退改签规则页：去程和返程规则在同一页显示
 */
public class PlaneRuleDetail extends PlaneDoubleRefundPager {

    /**
     * 已下单的往返订单
     */
    public PlaneRuleDetail(Context context, PlaneInfoBean goInfo, PlaneInfoBean backInfo) {
        super(context, goInfo.service_order.tgq_show_data);
        secondTgqBean = backInfo.service_order.tgq_show_data;
    }

    /**
     * 预订中的往返航段
     */
    public PlaneRuleDetail(Context context, BkBean goPolicy, BkBean backPolicy) {
        // A null policy yields a null rule for that leg instead of an exception.
        super(context, goPolicy == null ? null : goPolicy.tgq_show_data);
        secondTgqBean = backPolicy == null ? null : backPolicy.tgq_show_data;
    }
}
