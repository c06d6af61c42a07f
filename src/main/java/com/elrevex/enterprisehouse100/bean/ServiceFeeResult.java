/*
 * Response bean for service fees: a check_service_fee flag plus a list of ServiceFee entries, each
 * pairing a payer type string with an amount.
 */
package com.elrevex.enterprisehouse100.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;

import java.util.List;

/**
 * 服务费
 */
public class ServiceFeeResult extends BaseBean {
    public boolean check_service_fee;
    public List<ServiceFee> service_fee;

    public static class ServiceFee extends BaseBean {
        /**
         * Company 为企业支付
         */
        public String pay_type;
        public double amount;
    }
}
