package com.elrevex.enterprisehouse100.flight.inland.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 国内机票询价结果
 */
public class PlaneDetailBean implements Serializable {
    /**
     * Price query result: flight info for the outbound and return legs, plus the list of offers,
     * each a DetailBean pairing outbound and return quotes.
     */
    public PlaneDetail departure_trip;
    public PlaneDetail return_trip;
    public List<DetailBean> vendors;
}
