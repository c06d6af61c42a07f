/*
 * Response holder whose place_data carries the list of PreAddress search results.
 */
package com.elrevex.enterprisehouse100.reception.recption.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 地址搜索结果
 */
public class GetPreAddress implements Serializable {

    public List<PreAddress> place_data;
}
