/*
 * Pairs a freight amount with a list of per-product stock flags.
 */
package com.elrevex.enterprisehouse100.jd.bean;

import java.util.List;

/**
 * 下单前的库存与运费核对结果
 */
public class StockAndFreight {
    public double freight;
    public List<ProductStock> stocks;
}
