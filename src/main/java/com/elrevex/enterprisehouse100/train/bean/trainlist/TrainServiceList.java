/*
 * Serializable search result that groups the train list with its query key and the station names
 * it contains.
 */
package com.elrevex.enterprisehouse100.train.bean.trainlist;

import java.io.Serializable;
import java.util.List;

/**
 * 车次查询结果
 */
public class TrainServiceList implements Serializable {
    /**
     * 本次查询的标识，下单和改签时回传
     */
    public String queryKey;
    public List<Trains> trains;
    /**
     * 结果中出现的出发站、到达站，供筛选
     */
    public List<String> froms;
    public List<String> tos;
}
