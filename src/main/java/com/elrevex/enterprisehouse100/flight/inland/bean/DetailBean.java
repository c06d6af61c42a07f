package com.elrevex.enterprisehouse100.flight.inland.bean;

import java.io.Serializable;

/**
 * 往返询价中的一组报价：去程舱位和返程舱位
 */
public class DetailBean implements Serializable {
    /**
     * Pairs the outbound and return cabin quotes that make up one round-trip offer.
     */
    public PlaneDetailVendorBean departure_vendor;
    public PlaneDetailVendorBean return_vendor;
}
