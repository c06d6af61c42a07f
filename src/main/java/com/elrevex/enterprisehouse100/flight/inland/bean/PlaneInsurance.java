package com.elrevex.enterprisehouse100.flight.inland.bean;

import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 可购买的保险产品。child_product 为同一产品的可选档次
 */
public class PlaneInsurance implements Serializable {
    /**
     * An insurance product offered at booking. child_product nests further tiers of the same
     * shape, and ps starts as an empty list, so insured contacts can be added without a null
     * check.
     */
    public int id;
    public String product_code;
    public String short_name;
    public String full_name;
    public String payment_amt;          //每人保费
    public String product_date_value;   //保障期，如 当次
    public boolean isSelect;
    public List<PlaneInsurance> child_product;
    public ArrayList<CommonContact> ps = new ArrayList<>(); //被保人
}
