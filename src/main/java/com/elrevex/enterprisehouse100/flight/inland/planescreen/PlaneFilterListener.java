package com.elrevex.enterprisehouse100.flight.inland.planescreen;

import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneServiceBean;

import java.util.List;

/**
 * 国内机票筛选弹窗的回调
 */
public interface PlaneFilterListener {

    /**
     * 开始筛选
     */
    void onFilterStart();

    /**
     * 筛选并排序后的航班
     */
    void onFilterResult(List<PlaneServiceBean> planeServiceList);
}
