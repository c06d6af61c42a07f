package com.elrevex.enterprisehouse100.train.trainscreen;

import com.elrevex.enterprisehouse100.train.bean.trainlist.Trains;

import java.util.ArrayList;

/**
 * 车次筛选弹框的回调
 */
public interface TrainScreenCallback {
    /**
     * 筛选条件被重置
     */
    void onFilterReset();

    /**
     * 点击确定，筛选开始
     */
    void onSureClicked();

    /**
     * 筛选并排序后的车次
     */
    void onFilterResult(ArrayList<Trains> trains);
}
