/*
 * Departure airport filter options; adds nothing to ScreenOptionAdapter and hands the given option
 * list straight to its constructor.
 */
package com.elrevex.enterprisehouse100.flight.inland.adapter;

import android.content.Context;

import com.elrevex.enterprisehouse100.flight.inland.bean.ScreenBean;

import java.util.List;

/**
 * 国内机票筛选：出发机场
 */
public class FlightStartAirportAdapter extends ScreenOptionAdapter {

    public FlightStartAirportAdapter(Context context, List<ScreenBean> options) {
        super(context, options);
    }
}
