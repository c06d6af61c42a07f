/*
 * One saved route built from two stations. getTrainStationSave copies name, code, hot and priority
 * from each station and stamps save_time with the current epoch milliseconds. Both arguments must
 * be non-null, and id stays 0 until something sets it.
 */
package com.elrevex.enterprisehouse100.train.bean;

import com.elrevex.enterprisehouse100.train.station.TrainStation;

import java.io.Serializable;

/**
 * 火车票首页的历史行程（出发站-到达站）
 */
public class TrainStationSave implements Serializable {
    public int id;
    public String from_name;
    public String from_code;
    public int from_hot;
    public int from_priority;
    public String to_name;
    public String to_code;
    public int to_hot;
    public int to_priority;
    public long save_time;

    public static TrainStationSave getTrainStationSave(TrainStation from, TrainStation to) {
        TrainStationSave save = new TrainStationSave();
        save.from_name = from.name;
        save.from_code = from.code;
        save.from_hot = from.hot;
        save.from_priority = from.priority;
        save.to_name = to.name;
        save.to_code = to.code;
        save.to_hot = to.hot;
        save.to_priority = to.priority;
        save.save_time = System.currentTimeMillis();
        return save;
    }
}
