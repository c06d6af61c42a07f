/*
 * Callbacks a hot-city grid uses to report expanding, collapsing, choosing a BusCity and
 * relocating.
 */
package com.elrevex.enterprisehouse100.bus.adapter;

import com.elrevex.enterprisehouse100.bus.bean.BusCity;

/**
 * 热门城市网格的点击：展开、收起、选中城市、重新定位
 */
public interface BusCityClickListener {

    void onExpandClick();

    void onCollapseClick();

    void onCityClick(BusCity city);

    void onLocateClick();
}
