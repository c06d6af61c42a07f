/*
 * Verify response: the outbound and return trips plus the priced options that PriceAdapter lists
 * for booking.
 */
package com.elrevex.enterprisehouse100.flight.international.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 国际机票验价结果：行程和可选报价
 */
public class FlightServiceVerifyBean implements Serializable {
    public FlightServiceResultBean.TripBean goTrip;
    public FlightServiceResultBean.TripBean backTrip;
    public List<PriceInfoBean> priceInfo;
}
