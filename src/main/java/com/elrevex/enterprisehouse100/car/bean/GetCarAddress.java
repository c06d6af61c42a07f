/*
 * Wraps the list of CarAddress results returned by an address search.
 */
package com.elrevex.enterprisehouse100.car.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 地址搜索结果
 */
public class GetCarAddress implements Serializable {

    public List<CarAddress> place_data;
}
