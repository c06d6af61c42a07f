/*
 * Airline filter options; adds nothing to ScreenOptionAdapter and hands the given option list
 * straight to its constructor.
 */
package com.elrevex.enterprisehouse100.flight.inland.adapter;

import android.content.Context;

import com.elrevex.enterprisehouse100.flight.inland.bean.ScreenBean;

import java.util.List;

/**
 * 国内机票筛选：航空公司
 */
public class FlightAirlineAdapter extends ScreenOptionAdapter {

    public FlightAirlineAdapter(Context context, List<ScreenBean> options) {
        super(context, options);
    }
}
