/*
 * Insurance entry whose identity is its product code and name. Entries with the same product are
 * equal regardless of premium or passengers.
 */
package com.elrevex.enterprisehouse100.flight.international.bean;

import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoInsurancePs;

import java.io.Serializable;
import java.util.List;

/**
 * 国际机票订单中的一个保险及其被保人。同一产品视为同一保险
 */
public class FlightInfoInsuranceBean implements Serializable {
    public String product_code;
    public String product_name;
    public String payment_amt;       //每人每航段保费
    public List<PlaneInfoInsurancePs> international_insurance_passengers;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof FlightInfoInsuranceBean)) return false;
        FlightInfoInsuranceBean that = (FlightInfoInsuranceBean) obj;
        // Null-safe comparison: two beans with null codes and equal names are equal.
        return (product_code == null ? that.product_code == null : product_code.equals(that.product_code))
                && (product_name == null ? that.product_name == null : product_name.equals(that.product_name));
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals. For example, code "A" with a null name hashes to 31
        // × 65 = 2015.
        return 31 * (product_code == null ? 0 : product_code.hashCode()) + (product_name == null ? 0 : product_name.hashCode());
    }
}
