package com.elrevex.enterprisehouse100.flight.inland.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 国内机票订单中的一个保险及其被保人。同一产品视为同一保险
 */
public class PlaneInfoInsurance implements Serializable {
    /**
     * One insurance product on an order together with its insured passengers. equals and hashCode
     * look only at product_code and product_name, both null-safe. Two entries for the same product
     * therefore match in sets and maps whatever their payment_amt or passengers.
     */
    public String product_code;
    public String product_name;
    public String payment_amt;
    public List<PlaneInfoInsurancePs> flight_insurance_passengers;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof PlaneInfoInsurance)) return false;
        PlaneInfoInsurance that = (PlaneInfoInsurance) obj;
        // Two nulls count as equal here, so two entries that both lack a code still match when
        // their names match.
        return (product_code == null ? that.product_code == null : product_code.equals(that.product_code))
                && (product_name == null ? that.product_name == null : product_name.equals(that.product_name));
    }

    @Override
    public int hashCode() {
        // Agrees with equals by combining the same two fields as 31 times the code hash plus the
        // name hash, with null counting as 0.
        return 31 * (product_code == null ? 0 : product_code.hashCode()) + (product_name == null ? 0 : product_name.hashCode());
    }
}
