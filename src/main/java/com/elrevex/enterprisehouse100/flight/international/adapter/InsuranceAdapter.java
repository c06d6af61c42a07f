/*
 * Insurance list adapter that only chooses the multiplier passed to FlightInfoInsuranceAdapter: 2
 * when isDouble (a round trip), otherwise 1.
 */
package com.elrevex.enterprisehouse100.flight.international.adapter;

import android.content.Context;

import com.elrevex.enterprisehouse100.flight.international.bean.FlightInfoInsuranceBean;

import java.util.List;

/**
 * 国际机票订单详情的保险列表，往返订单的保费按去返两程计
 */
public class InsuranceAdapter extends FlightInfoInsuranceAdapter {

    public InsuranceAdapter(Context context, List<FlightInfoInsuranceBean> insurances, boolean isDouble) {
        super(context, insurances, isDouble ? 2 : 1);
    }
}
