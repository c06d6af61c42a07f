/*
 * Serializable station record with public fields. The two-argument constructor also builds
 * placeholder entries such as the locating cell, the clear-history cell and the empty-named hot
 * toggle.
 */
package com.elrevex.enterprisehouse100.train.station;

import java.io.Serializable;

/**
 * 火车站（或按城市查询时的城市）。也作为历史站点存入数据库
 */
public class TrainStation implements Serializable {
    public int id;
    public String name;
    /**
     * 车站代码，定位得到的城市为拼音
     */
    public String code;
    /**
     * 拼音首字母，用于分组
     */
    public String pinyin_first;
    public int hot;
    public int priority;
    /**
     * 选为历史站点的时间
     */
    public long save_time;

    /**
     * Leaves every field at its Java default.
     */
    public TrainStation() {
    }

    public TrainStation(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public TrainStation(String name, String code, int hot, int priority) {
        this.name = name;
        this.code = code;
        this.hot = hot;
        this.priority = priority;
    }
}
