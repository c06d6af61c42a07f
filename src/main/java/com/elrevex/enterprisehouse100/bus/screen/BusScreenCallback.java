package com.elrevex.enterprisehouse100.bus.screen;

import com.elrevex.enterprisehouse100.bus.bean.BusService;

import java.util.List;

/**
 * 班次筛选的回调
 */
public interface BusScreenCallback {

    /**
     * 开始筛选
     */
    void showScreenLoading();

    /**
     * 筛选结果
     */
    void onScreenResult(List<BusService> filtered);
}
