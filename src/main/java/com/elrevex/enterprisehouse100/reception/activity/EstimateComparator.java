/*
 * Orders Estimate objects by ascending price with Double.compare, which also places NaN after
 * every number instead of breaking the sort.
 */
package com.elrevex.enterprisehouse100.reception.activity;

import com.elrevex.enterprisehouse100.reception.bean.Estimate;

import java.util.Comparator;

/**
 * 同一车型的报价按价格从低到高排
 */
final class EstimateComparator implements Comparator<Estimate> {

    @Override
    public int compare(Estimate left, Estimate right) {
        return Double.compare(left.price, right.price);
    }
}
