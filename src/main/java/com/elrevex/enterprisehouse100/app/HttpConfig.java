/*
 * Re-exports order and approval addresses from ApiUrls under the names that the approval detail's
 * re-payment lookups use. Every field is resolved once, when the class loads, and each method just
 * delegates to ApiUrls.
 */
package com.elrevex.enterprisehouse100.app;

/**
 * 审批详情中重新支付时查询各类订单的地址，与 ApiUrls 中同名的地址相同。以 "/" 结尾的地址后接订单号。
 */
public class HttpConfig {
    public static final String promptUrl = ApiUrls.promptInformationUrl;
    public static final String trainOrderUrl = ApiUrls.trainOrderUrl;
    /** 国内机票订单 */
    public static final String planeOrderUrl = ApiUrls.FLIGHT_ORDER_INFO;
    /** 国际机票订单 */
    public static final String flightOrderUrl = ApiUrls.internationalOrdersUrl;
    /**
     * Only this address and the JD one get a trailing slash added here, so the caller's order
     * number lands after it.
     */
    public static final String receptionOrderUrl = ApiUrls.multiCarsUrl + "/";
    public static final String jdOrderUrl = ApiUrls.jdOrdersUrl + "/";
    public static final String flashOrderUrl = ApiUrls.flashOrderUrl;
    public static final String busOrderUrl = ApiUrls.busOrderUrl;
    public static final String hotelOrderPathUrl = ApiUrls.hotelOrderUrl;

    public static String approveUrl(int id) {
        return ApiUrls.approveUrl(id);
    }

    public static String EXPRESS_ORDER_INFO(String orderNo) {
        return ApiUrls.expressOrder(orderNo);
    }
}
