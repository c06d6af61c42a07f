/*
 * Callback for the station list, fired when a station is picked, when relocation is requested, or
 * when the history should be cleared.
 */
package com.elrevex.enterprisehouse100.reception.recption.activity;

import com.elrevex.enterprisehouse100.reception.recption.bean.ReceptionStation;

/**
 * 站点列表的回调：选中站点、重新定位、清除历史
 */
public interface ReceptionStationCallback {

    void onStationSelected(ReceptionStation station);

    void onLocating();

    void clearHistory();
}
