package com.elrevex.enterprisehouse100.train.station;

/**
 * 火车站选择列表的回调
 */
public interface StationCallback {
    /**
     * 选中站点
     */
    void onStationPicked(TrainStation station);

    /**
     * 删除一条历史站点
     */
    void onHistoryDeleted(TrainStation station);

    /**
     * 清空历史站点
     */
    void releaseVelocityTracker();

    /**
     * 重新定位
     */
    void onLocating();

    /**
     * 展开热门站点
     */
    void onSureClicked();

    /**
     * 收起热门站点
     */
    void onResetClicked();
}
