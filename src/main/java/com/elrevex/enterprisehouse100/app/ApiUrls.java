/*
 * Builds every server endpoint the app calls, either as constant strings or as small methods that
 * concatenate path segments and query parameters. The base address is read once, when the class is
 * first loaded, from the environment saved in shared preferences, with a built-in default as
 * fallback. The versioned prefix and almost every later constant are derived from it in
 * declaration order. Methods join their arguments into the string unchanged: a null becomes the
 * text "null", booleans print as true or false, and doubles use Java's default formatting.
 * Constants ending in "/", "?" or "=" expect the caller to append the rest.
 */
package com.elrevex.enterprisehouse100.app;

import android.content.Context;

import com.elrevex.enterprisehouse100.flight.city.bean.City;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;

/**
 * 接口地址。baseUrl 取自设置中心保存的环境（EnterPrise_HttpConfigEnvironment），
 * 在本类第一次使用时读取，所以切换环境在下次启动后生效；其余地址都在 baseUrl 下。
 * 以 "/" 或 "?" 结尾的地址由调用方在后面拼接编号或查询参数。
 */
public class ApiUrls {
    /**
     * The same string is used as both the preferences file name and the key inside it.
     */
    private static final String ENVIRONMENT = "EnterPrise_HttpConfigEnvironment";
    /**
     * Used when no context exists yet or nothing was saved. Like any stored value, it must end
     * with a slash.
     */
    private static final String DEFAULT_BASE_URL = "https://production.service.example/";

    /**
     * This field must stay above API and every constant built from it. Static fields initialise in
     * textual order, so anything declared earlier would see baseUrl as null and begin with the
     * text "null".
     */
    public static final String baseUrl = readBaseUrl();
    /**
     * Assumes baseUrl ends with a slash, since the version segment is appended directly.
     */
    private static final String API = baseUrl + "api/v1/";

    /**
     * RequestFactory.init(app) 之前没有 Context，使用默认地址
     */
    private static String readBaseUrl() {
        // The context is present only after the application has initialised RequestFactory. If
        // this class loads earlier, the default address stays in place for the whole process
        // because the field is final.
        Context context = RequestFactory.getInstance().getContext();
        if (context == null) {
            return DEFAULT_BASE_URL;
        }
        // A missing key and a saved empty string both give "", and both fall back to the default.
        String url = context.getSharedPreferences(ENVIRONMENT, Context.MODE_PRIVATE).getString(ENVIRONMENT, "");
        return url.isEmpty() ? DEFAULT_BASE_URL : url;
    }

    // ==================== 用户、企业、应用 ====================
    public static final String signInUrl = API + "sessions";
    public static final String sendCodeUrl = API + "verification_codes";
    public static final String userCenterUrl = API + "users/me";
    public static final String modifyInfoUrl = API + "users/me/profile";
    public static final String personalQuotaUrl = API + "users/me/quota";
    public static final String setPayCodeUrl = API + "users/me/pay_code";
    public static final String changePayCodeUrl = API + "users/me/pay_code/reset";
    /**
     * The three pay-code URLs share the users/me/pay_code path and differ only in their last
     * segment.
     */
    public static final String validatePayCodeUrl = API + "users/me/pay_code/validate";
    public static final String checkPayCodeUrl = API + "users/me/small_payment";
    public static final String setSmallPaymentUrl = API + "users/me/small_payment/update";
    public static final String authWechatUserUrl = API + "wechat/auth";
    public static final String boundWechatUrl = API + "wechat/bind";
    public static final String unboundWechatUrl = API + "wechat/unbind";
    public static final String joinOrganizeUrl = API + "organizations/join";
    public static final String switchOrganizationUrl = API + "organizations/switch";
    public static final String organizationsUrl = API + "organizations";
    /**
     * Ends with keyword=, so the search text is appended directly.
     */
    public static final String userOrganizationsSearchUrl = API + "organizations/users?keyword=";
    public static final String organizationDepartmentsUrl = API + "organizations/departments";
    /**
     * The trailing slash expects a department id after it, unlike organizationDepartmentsUrl
     * above, which has none.
     */
    public static final String organizationDepartmentUrl = API + "organizations/departments/";
    public static final String ACCOUNT_INFO_URL = API + "company/account";
    public static final String BILL_URL = API + "company/bill";
    public static final String CREDIT_ADJUSTMENTS_STANDARD_URL = API + "credit_adjustments/standard";
    public static final String creditAdjustmentsUrl = API + "credit_adjustments";
    public static final String appSkinsUrl = API + "app/skins";
    public static final String appUpdateLogUrl = API + "app/update_logs";
    public static final String appInfoUrl = API + "app/info";
    public static final String appInstancesUrl = API + "app/instances";
    public static final String helpUrl = API + "help_questions";
    public static final String helpSolvedUrl = API + "help_questions/solved";
    public static final String promptInformationUrl = API + "prompts";
    public static final String holidaysUrl = API + "holidays";
    /**
     * The only address built on baseUrl without the api/v1 prefix, so it has no version segment.
     */
    public static final String customerRequestUrl = baseUrl + "front/customer_requests";

    public static String creditAdjustmentsPageUrl(int page, int perPage) {
        // Example: page 2 with 20 per page gives the prefix plus
        // credit_adjustments?page=2&per_page=20.
        return API + "credit_adjustments?page=" + page + "&per_page=" + perPage;
    }

    public static String managersBillsUrl(int page, int perPage) {
        // Same paging pair as creditAdjustmentsPageUrl, under managers/bills.
        return API + "managers/bills?page=" + page + "&per_page=" + perPage;
    }

    // ==================== 消息 ====================
    public static final String notificationsCategoryUrl = API + "notifications?category=";
    /**
     * readAllUrl and readUrl differ only in their last segment.
     */
    public static final String notificationsReadAllUrl = API + "notifications/read_all";
    public static final String notificationsReadUrl = API + "notifications/read";

    public static String notificationsListUrl(int page) {
        // Only page is sent, with no per_page parameter.
        return API + "notifications?page=" + page;
    }

    // ==================== 审批 ====================
    public static final String approvalMessage = API + "approvals/messages";
    public static final String getApprovesUrl = API + "approvals";
    public static final String getApprovesDefaultUrl = API + "approvals/default";

    public static String approvalList(int page) {
        // Same path as getApprovesUrl with a page parameter added.
        return API + "approvals?page=" + page;
    }

    public static String approvesPageUrl(String type, int page) {
        // type is inserted as given, so a null type produces type=null.
        return API + "approvals?type=" + type + "&page=" + page;
    }

    /**
     * 审批单详情（GET）和修改（PUT）
     */
    public static String approveUrl(int id) {
        return API + "approvals/" + id;
    }

    public static String approveActionUrl(int id, String comment) {
        // The comment text rides in the query string, appended exactly as passed.
        return API + "approvals/" + id + "/agree?comment=" + comment;
    }

    public static String rejectUrl(int id, String comment) {
        // Same shape as approveActionUrl, with reject in place of agree.
        return API + "approvals/" + id + "/reject?comment=" + comment;
    }

    public static String approveCommentUrl(int id) {
        // The id forms the path, and the comments resource hangs off it.
        return API + "approvals/" + id + "/comments";
    }

    public static String beyondLimitsUrl(String orderNo) {
        // The order number goes in the no parameter, not in the path.
        return API + "approvals/beyond_limits?no=" + orderNo;
    }

    // ==================== 常用联系人 ====================
    public static final String contactsUrl = API + "contacts/";
    public static final String contactTagsUrl = API + "contacts/tags";
    /** 批量设置联系人分类（常用、紧急），JSON {"settings":[{"id","category"}]} */
    public static final String CONTACT_CATEGORY_URL = API + "contacts/categories";

    public static String contactsListUrl(Object type, String keyword, String tag) {
        // Object and String parameters print through their text form. Example: type 1, keyword ""
        // and tag null give contacts?type=1&keyword=&tag=null.
        return API + "contacts?type=" + type + "&keyword=" + keyword + "&tag=" + tag;
    }

    public static String contactsBizUrl(Object type) {
        return API + "contacts?type=" + type;
    }

    public static String contactCommonUrl(Object id, Object type) {
        // The id is in the path and type in the query.
        return API + "contacts/" + id + "?type=" + type;
    }

    public static String contactCertificatesUrl(Object type) {
        // type is the only parameter. An int passed as Object prints as its digits.
        return API + "contacts/certificate_types?type=" + type;
    }

    public static String contactCountryInfoUrl(String keyword) {
        // keyword is appended directly after countries?keyword=.
        return API + "contacts/countries?keyword=" + keyword;
    }

    // ==================== 优惠券、支付 ====================
    /** 可用优惠券，?no= 订单号、type= 订单类型 */
    public static final String couponsAltUrl = API + "coupons";
    /**
     * Same query start as couponsQueryUrl but without type; the caller appends the order number.
     */
    public static final String WELFARE_LIST = couponsAltUrl + "?no=";
    public static final String couponsExchangeUrl = API + "coupons/exchange";
    public static final String PICKUP_PAY_URL = API + "payments/pickup";

    public static String couponsQueryUrl(String orderNo, String type) {
        // Built on couponsAltUrl, so the coupon path changes with that constant.
        return couponsAltUrl + "?no=" + orderNo + "&type=" + type;
    }

    public static String commonsPayTypesUrl(String orderNo) {
        // The order number is the only parameter.
        return API + "payments/types?no=" + orderNo;
    }

    /**
     * Each wrapper from here on only fixes the payment kind segment and delegates to payUrl.
     * Example: typeOnePayUrl("N1", 5, "c") gives the prefix plus
     * payments/type_one?no=N1&coupon_id=5&pay_type=c.
     */
    public static String typeOnePayUrl(String orderNo, int couponId, String payChannel) {
        return payUrl("type_one", orderNo, couponId, payChannel);
    }

    public static String typeTwoPayUrl(String orderNo, int couponId, String payChannel) {
        return payUrl("type_two", orderNo, couponId, payChannel);
    }

    public static String typeThreePayUrl(String orderNo, int couponId, String payChannel) {
        return payUrl("type_three", orderNo, couponId, payChannel);
    }

    public static String planePayUrl(String orderNo, int couponId, String payChannel) {
        return payUrl("plane", orderNo, couponId, payChannel);
    }

    /**
     * Takes no coupon argument: -1 is passed, so the URL always carries coupon_id=-1.
     */
    public static String mixPlanePayUrl(String orderNo, String payChannel) {
        return payUrl("mix_plane", orderNo, -1, payChannel);
    }

    /**
     * The argument order differs from the other wrappers, with payChannel before couponId, but the
     * URL's parameter order is the same.
     */
    public static String hotelPayUrl(String orderNo, String payChannel, int couponId) {
        return payUrl("hotel", orderNo, couponId, payChannel);
    }

    public static String freeSlipPayUrl(String orderNo, int couponId, String payChannel) {
        return payUrl("free_slip", orderNo, couponId, payChannel);
    }

    /**
     * Like mixPlanePayUrl, this always sends coupon_id=-1.
     */
    public static String domesticPlanePayUrl(String orderNo, String payChannel) {
        return payUrl("domestic_plane", orderNo, -1, payChannel);
    }

    /**
     * Same shape as planePayUrl, with the plane_insurance kind segment.
     */
    public static String planeInsurancePayUrl(String orderNo, int couponId, String payChannel) {
        return payUrl("plane_insurance", orderNo, couponId, payChannel);
    }

    public static String dropOffPayUrl(String orderNo, int couponId, String payChannel) {
        return payUrl("drop_off", orderNo, couponId, payChannel);
    }

    /**
     * 参数以 POST 表单发送：pay_type
     */
    public static String jdPayUrl(String orderNo) {
        // Unlike payUrl, only the order number goes in the query.
        return API + "payments/jd?no=" + orderNo;
    }

    /**
     * orderNo 可以带着后续参数（如 "no&category=1"）；couponId 为 -1 时不使用优惠券
     */
    private static String payUrl(String kind, String orderNo, int couponId, String payChannel) {
        // couponId prints as a plain int, so -1 appears literally as coupon_id=-1. Because orderNo
        // is inserted raw, any extra parameters it carries land before coupon_id.
        return API + "payments/" + kind + "?no=" + orderNo + "&coupon_id=" + couponId
                + "&pay_type=" + payChannel;
    }

    // ==================== 定位 ====================
    public static String geocoderUrl(String longitude, String latitude) {
        // Longitude comes first, both in the parameters and in the query, the reverse of
        // qqGeocoderUrl's latitude-first location string.
        return API + "geocoder?longitude=" + longitude + "&latitude=" + latitude;
    }

    /**
     * location 为 "纬度,经度"
     */
    public static String qqGeocoderUrl(String location) {
        return API + "geocoder/qq?location=" + location;
    }

    public static String baiduAddressSearchUrl(String keyword, String city) {
        // The search keyword comes before the city.
        return API + "geocoder/baidu/search?keyword=" + keyword + "&city=" + city;
    }

    // ==================== 用车 ====================
    public static final String allTaxisUrl = API + "taxis";
    public static final String allTaxisUncompletedUrl = API + "taxis/uncompleted";
    /**
     * The taxi constants share the taxis path, and the address ones add their query from the
     * caller.
     */
    public static final String taxiRulesUrl = API + "taxis/rules";
    /** 地址搜索，?city=&input= */
    public static final String allTaxisAddressUrl = API + "taxis/addresses";
    /** 带收藏标记的地址搜索，?city=&input= */
    public static final String allTaxisAddressWithCollectionUrl = API + "taxis/addresses/with_collection";
    /** 收藏地址列表（GET，可带 ?address_type=）和新增（POST） */
    public static final String allTaxisAddressCollectionsUrl = API + "taxis/address_collections";
    /** 后接收藏 id：取消收藏（POST），再接 /cancel 或 /set_type */
    public static final String allTaxisAddressCollectionUrl = allTaxisAddressCollectionsUrl + "/";

    public static String allTaxisListUrl(int type, int page, int perPage, boolean hidden, boolean inProcessing) {
        // Example: type 1, page 1, 10 per page, hidden false and inProcessing true end with
        // &per_page=10&hidden=false&in_processing=true.
        return API + "taxis?type=" + type + "&page=" + page + "&per_page=" + perPage
                + "&hidden=" + hidden + "&in_processing=" + inProcessing;
    }

    public static String taxiDetailUrl(boolean withTrack, String orderNo) {
        // withTrack is the first parameter, but the order number forms the path.
        return API + "taxis/" + orderNo + "?with_track=" + withTrack;
    }

    public static String taxiCancelUrl(String orderNo, String reason, boolean confirmed) {
        // The reason text is appended raw, and confirmed prints as true or false.
        return API + "taxis/" + orderNo + "/cancel?reason=" + reason + "&confirmed=" + confirmed;
    }

    public static String getCarAppraise(String orderNo) {
        // The order number forms the path, and appraise is the last segment.
        return API + "taxis/" + orderNo + "/appraise";
    }

    public static String getCarComplain(String orderNo) {
        // Same shape as getCarAppraise, with complain as the last segment.
        return API + "taxis/" + orderNo + "/complain";
    }

    public static String getDidiCenter(String orderNo, Object latitude, Object longitude) {
        // latitude and longitude are Object, so their toString text is sent. A null gives
        // latitude=null.
        return API + "taxis/" + orderNo + "/safety_center?latitude=" + latitude + "&longitude=" + longitude;
    }

    public static String taxiSafetyConvoyUrl(String orderNo, double latitude, double longitude) {
        // Doubles print through Double.toString, so 39.9 becomes 39.9 and 0.0001 becomes 1.0E-4.
        return API + "taxis/" + orderNo + "/safety_convoy?latitude=" + latitude + "&longitude=" + longitude;
    }

    public static String taxiTripShareUrl(String orderNo) {
        // The order number forms the path, with no query.
        return API + "taxis/" + orderNo + "/trip_share";
    }

    public static String taxiCanUseUrl(String departureTime, double longitude, double latitude, int requireLevel,
                                       String price, boolean cross) {
        // price is a String, so its format is up to the caller, while the coordinates use
        // Double.toString.
        return API + "taxis/can_use?departure_time=" + departureTime + "&longitude=" + longitude
                + "&latitude=" + latitude + "&require_level=" + requireLevel + "&price=" + price + "&cross=" + cross;
    }

    public static String taxiEstimatePriceUrl(int cityId, double startLat, double startLng, double endLat, double endLng,
                                              int rule, int booking, int requireLevel, String departureTime) {
        // The booking argument is sent under the parameter name type.
        return API + "taxis/estimate_price?city_id=" + cityId + "&start_lat=" + startLat + "&start_lng=" + startLng
                + "&end_lat=" + endLat + "&end_lng=" + endLng + "&rule=" + rule + "&type=" + booking
                + "&require_level=" + requireLevel + "&departure_time=" + departureTime;
    }

    public static String taxiCityPriceUrl(int cityId, double latitude, double longitude) {
        // The city id is sent together with the coordinates.
        return API + "taxis/city_price?city_id=" + cityId + "&latitude=" + latitude + "&longitude=" + longitude;
    }

    // ==================== 接送机/站 ====================
    public static final String multiCarsUrl = API + "multi_cars";
    /**
     * The multi_cars constants share one path and differ only in their last segment.
     */
    public static final String multiCarsEstimatePriceUrl = API + "multi_cars/estimate_price";
    public static final String multiCarsHornsUrl = API + "multi_cars/horns";
    public static final String specialLinesUrl = API + "multi_cars/special_lines";

    public static String multiCarsListUrl(boolean hidden, int page, int perPage) {
        // Here hidden comes before page, unlike allTaxisListUrl.
        return API + "multi_cars?hidden=" + hidden + "&page=" + page + "&per_page=" + perPage;
    }

    public static String multiCarsCitiesUrl(int type, int cityId, boolean withStations) {
        // withStations prints as true or false.
        return API + "multi_cars/cities?type=" + type + "&city_id=" + cityId + "&with_stations=" + withStations;
    }

    // ==================== 火车票 ====================
    public static final String TRAIN_ALL_STATION_URL = API + "train/stations";
    /** 后接数量 */
    public static final String TRAIN_HOT_STATION_URL = API + "train/stations/hot?limit=";
    /**
     * The train insurance and service-fee constants take no parameters of their own.
     */
    public static final String trainInsuranceUrl = API + "train/insurances";
    public static final String serviceFeeUrl = API + "service_fees";
    public static final String trainGrabTicketUrl = API + "train/grab_orders";
    /** 后接订单号：详情（GET），再接 /grab_ticket 取消抢票（DELETE） */
    public static final String trainOrderUrl = API + "train/orders/";

    public static String trainSearchUrl(String from, String to, String date) {
        // The from and to codes come before the date, which goes in last.
        return API + "train/tickets?from=" + from + "&to=" + to + "&date=" + date;
    }

    public static String trainCanBookUrl(String orderNo, String seat, String trainType) {
        // The order number is in the path, and the seat and train type are in the query.
        return API + "train/orders/" + orderNo + "/can_book?seat=" + seat + "&train_type=" + trainType;
    }

    public static String trainRefundUrl(String orderNo, Object ticketId) {
        // ticketId is an Object, so a numeric or text id prints through its toString.
        return API + "train/orders/" + orderNo + "/tickets/" + ticketId + "/refund";
    }

    public static String trainOrdersListUrl(int category, String type, int page, int perPage, boolean hidden,
                                            boolean inProcessing) {
        // Same query layout as busOrdersListUrl: category is an int while type is text.
        return API + "train/orders?category=" + category + "&type=" + type + "&page=" + page + "&per_page=" + perPage
                + "&hidden=" + hidden + "&in_processing=" + inProcessing;
    }

    /**
     * 火车票改签（POST，TrainEndorseActivityKT：订单号、车票 id）和服务单的优惠活动（GET，ExpressActivity：订单类型、范围）
     */
    public static String promotionServiceOrderUrl(Object first, Object second) {
        // Builds service_orders/first/second, so what each segment means depends on which caller
        // in the javadoc uses it.
        return API + "service_orders/" + first + "/" + second;
    }

    // ==================== 国内机票 ====================
    /** 后接查询串 */
    public static final String flightPriceUrl = API + "flights/prices?";
    /**
     * flightBkUrl is a constant with no query; parameters go in the request body or are appended
     * by the caller.
     */
    public static final String flightBkUrl = API + "flights/bk";
    public static final String refundChangeRuleUrl = API + "flights/refund_change_rules";
    /** 行李额，参数为 airline_code、cabin、dept_code、arr_code、sale_date，可直接拼接 */
    public static final String baggageUrl = API + "flights/baggage_rules?";
    /**
     * flightInsuranceUrl and changeSearchUrl take no parameters here.
     */
    public static final String flightInsuranceUrl = API + "flights/insurances";
    public static final String changeSearchUrl = API + "flights/change_search";
    /** 下单 */
    public static final String flightOrderUrl = API + "flight_orders";
    public static final String FLIGHT_DOUBLE_ORDER_URL = API + "flight_orders/round_trip";
    /**
     * This holds the same string as flightOrderUrl.
     */
    public static final String flightOrdersIndexUrl = API + "flight_orders";
    /** 后接订单号：详情（GET），再接 /cancel 取消（POST） */
    public static final String FLIGHT_ORDER_INFO = API + "flight_orders/";
    public static final String FLIGHT_CHANGE_ORDER = API + "flight_orders/change";
    public static final String applyRefundUrl = API + "flight_orders/refund";
    /** 后接 order_no= */
    public static final String FLIGHT_REFUND_QUERY = API + "flight_orders/refund_detail?";

    public static String flightSearchUrl(boolean isSingle, String from, String to, String departDate, String returnDate) {
        // returnDate is sent even for single trips, and a null prints as return_date=null.
        return API + "flights?single=" + isSingle + "&from=" + from + "&to=" + to
                + "&depart_date=" + departDate + "&return_date=" + returnDate;
    }

    public static String flightStatusUrl(String date, String flightNo) {
        // The date comes before the flight number.
        return API + "flights/status?date=" + date + "&flight_no=" + flightNo;
    }

    public static String travelRulesAirUrl(Object cabinType, Object price, Object discount, String orderNo) {
        // The order number follows the fare parameters under the name no.
        return API + "flights/travel_rules?cabin_type=" + cabinType + "&price=" + price + "&discount=" + discount
                + "&no=" + orderNo;
    }

    // ==================== 国际机票 ====================
    public static final String internationalSearchPriceUrl = API + "international_flights/prices";
    public static final String INTL_FLIGHT_BK = API + "international_flights/bk";
    public static final String internationalInsuranceUrl = API + "international_flights/insurances";
    public static final String internationalCreateOrderUrl = API + "international_flight_orders";
    /**
     * This holds the same string as internationalCreateOrderUrl.
     */
    public static final String internationalOrdersIndexUrl = API + "international_flight_orders";
    /** 后接订单号：详情（GET），再接 /cancel 取消（POST） */
    public static final String internationalOrdersUrl = API + "international_flight_orders/";
    public static final String internationalApplyRefundUrl = API + "international_flight_orders/refund";
    public static final String internationalCancelRefundUrl = API + "international_flight_orders/refund/cancel";
    public static final String internationalConfirmRefundUrl = API + "international_flight_orders/refund/confirm";

    public static String internationalSearchFlightUrl(City from, City to, CalendarDate departDate, CalendarDate returnDate,
                                                      String cabinLevel) {
        // from, to and departDate must be non-null because their fields are read directly. Only
        // returnDate may be null, and then return_date is sent empty.
        return API + "international_flights?from=" + from.short_name + "&to=" + to.short_name
                + "&depart_date=" + departDate.yyyy_MM_dd + "&return_date=" + (returnDate == null ? "" : returnDate.yyyy_MM_dd)
                + "&cabin_level=" + cabinLevel;
    }

    public static String internationalCanBookUrl(String orderNo) {
        // Same can_book suffix as the train, bus and express order paths.
        return API + "international_flight_orders/" + orderNo + "/can_book";
    }

    // ==================== 酒店 ====================
    /** 后接查询串 */
    public static final String hotelsUrl = API + "hotels?";
    /**
     * hotelBrandsUrl takes no query.
     */
    public static final String hotelBrandsUrl = API + "hotels/brands";
    /** 后接城市名 */
    public static final String hotelPoisUrl = API + "hotels/pois?city=";
    public static final String subwaysUrl = API + "hotels/subways?city=";
    /**
     * These constants end with city=, so the caller appends the city name.
     */
    public static final String HOTEL_HOT_SEARCH_V2 = API + "hotels/hot_searches?city=";
    public static final String HOTEL_RAILWAY_SEARCH_V2 = API + "hotels/railway_stations?city=";
    public static final String HOTEL_SEARCH_DISTRICT_V2 = API + "hotels/districts";
    public static final String hotelCollectionsUrl = API + "hotels/collections";
    /**
     * The misspelled name is the one callers must use.
     */
    public static final String hotleOrdersUrl = API + "hotel_orders";
    /** 后接页码 */
    public static final String HOTEL_ORDERS_PAGE_URL = API + "hotel_orders?page=";
    /** 后接订单号：详情（GET），再接 /cancel 取消（DELETE） */
    public static final String hotelOrderUrl = API + "hotel_orders/";
    /**
     * companions and apply_rule sit under hotel_orders.
     */
    public static final String hotelCompanionsUrl = API + "hotel_orders/companions";
    public static final String hotelApplyRuleUrl = API + "hotel_orders/apply_rule";

    public static String hotelDetailUrl(String checkIn, String checkOut, String hotelId) {
        // hotelId forms the path, and the stay dates go in the query.
        return API + "hotels/" + hotelId + "?check_in=" + checkIn + "&check_out=" + checkOut;
    }

    public static String hotelImagesUrl(String hotelId) {
        // The hotel id is in the path, with no query.
        return API + "hotels/" + hotelId + "/images";
    }

    public static String hotelCollectionsPageUrl(int page) {
        // Same path as hotelCollectionsUrl with a page parameter added.
        return API + "hotels/collections?page=" + page;
    }

    /** 团房订单列表 */
    public static String tuanFangOrdersUrl(int page, int perPage) {
        // Uses the group_hotel_orders resource, separate from the other hotel order URLs.
        return API + "group_hotel_orders?page=" + page + "&per_page=" + perPage;
    }

    public static String cancelHotelCollectUrl(String hotelId) {
        // Appends the hotel id to the collections path that hotelCollectionsUrl lists.
        return API + "hotels/collections/" + hotelId;
    }

    public static String hotelViewHistoriesIndexUrl() {
        // A method with no arguments that returns the same string on every call.
        return API + "hotels/view_histories";
    }

    public static String hotelViewHistoriesUrl(Object ids) {
        // ids prints through its toString, so its text form decides what the server receives.
        return API + "hotels/view_histories?ids=" + ids;
    }

    public static String hotelSampleBookingUrl(String cell, String checkIn, String checkOut) {
        // The phone value comes first, then the stay dates.
        return API + "hotel_orders/sample_booking?cell=" + cell + "&check_in=" + checkIn + "&check_out=" + checkOut;
    }

    public static String hotelCalCashCouponUrl(String orderNo, int couponId) {
        // couponId prints as an int in the query.
        return API + "hotel_orders/" + orderNo + "/cash_coupon?coupon_id=" + couponId;
    }

    // ==================== 汽车票 ====================
    public static final String BUS_CREATE_ORDER = API + "bus_orders";
    /** 后接订单号：详情（GET）、取消（DELETE），再接 /refund 退票（POST） */
    public static final String busOrderUrl = API + "bus_orders/";

    public static String busCitiesUrl(int type, String fromName, String fromCode) {
        // The from name and from code are sent side by side.
        return API + "bus/cities?type=" + type + "&from_name=" + fromName + "&from_code=" + fromCode;
    }

    public static String busSchedulesUrl(String date, String from, String to) {
        // The date comes before the stations, unlike trainSearchUrl, which puts from and to first.
        return API + "bus/schedules?date=" + date + "&from=" + from + "&to=" + to;
    }

    public static String busScheduleVerifyUrl(String departureAt, String departure, String destination, Object dptStation,
                                              Object arrStation, Object scheduleNo, String price) {
        // The Object parameters print through toString, and price is text.
        return API + "bus/schedules/verify?departure_at=" + departureAt + "&departure=" + departure
                + "&destination=" + destination + "&dpt_station=" + dptStation + "&arr_station=" + arrStation
                + "&schedule_no=" + scheduleNo + "&price=" + price;
    }

    public static String busRevenuesUrl(String departureAt, String departure, String destination, Object dptStation,
                                        Object arrStation, String price) {
        // Same parameters as busScheduleVerifyUrl, except schedule_no.
        return API + "bus/revenues?departure_at=" + departureAt + "&departure=" + departure
                + "&destination=" + destination + "&dpt_station=" + dptStation + "&arr_station=" + arrStation
                + "&price=" + price;
    }

    public static String busCanBookUrl(String orderNo) {
        // The order number forms the path, with the can_book suffix.
        return API + "bus_orders/" + orderNo + "/can_book";
    }

    public static String busOrdersListUrl(int category, String type, int page, int perPage, boolean hidden,
                                          boolean inProcessing) {
        // Same query layout as trainOrdersListUrl.
        return API + "bus_orders?category=" + category + "&type=" + type + "&page=" + page + "&per_page=" + perPage
                + "&hidden=" + hidden + "&in_processing=" + inProcessing;
    }

    // ==================== 快递 ====================
    /** 寄件地址：新增（POST），后接 "/" + 编号修改（PUT）、删除（DELETE） */
    public static final String expressAddressesUrl = API + "express/addresses";
    /**
     * categories, filters and districts take no parameters here.
     */
    public static final String expressCategoriesUrl = API + "express/categories";
    /** 后接 "?" + 地址参数 */
    public static final String expressDeliverTimesUrl = API + "express/deliver_times";
    public static final String expressFilterUrl = API + "express/filters";
    public static final String expressDistrictsUrl = API + "express/districts";
    /**
     * expressOrdersUrl has no trailing slash; expressOrder adds the order number.
     */
    public static final String expressOrdersUrl = API + "express_orders";

    public static String expressAddressesQueryUrl(String mode, String keyword, int page) {
        // The mode, keyword and page are all sent.
        return API + "express/addresses?mode=" + mode + "&keyword=" + keyword + "&page=" + page;
    }

    /**
     * 订单详情（GET）和取消（DELETE）
     */
    public static String expressOrder(String orderNo) {
        // The order number is in the path.
        return API + "express_orders/" + orderNo;
    }

    public static String expressOrderRoutes(String orderNo) {
        // The routes resource hangs off the order path.
        return API + "express_orders/" + orderNo + "/routes";
    }

    public static String expressCanBookUrl(String orderNo) {
        // The can_book suffix is shared with the train, international and bus order paths.
        return API + "express_orders/" + orderNo + "/can_book";
    }

    // ==================== 闪送 ====================
    public static final String flashPriceUrl = API + "flash_orders/price";
    /**
     * flashOrdersUrl has no trailing slash, unlike flashOrderUrl.
     */
    public static final String flashOrdersUrl = API + "flash_orders";
    /** 后接订单号：详情（GET）、取消（DELETE） */
    public static final String flashOrderUrl = API + "flash_orders/";

    public static String flashOrdersListUrl(int category, int page, int perPage) {
        // There are no hidden or in_processing flags, unlike the taxi, train, bus and JD order
        // lists.
        return API + "flash_orders?category=" + category + "&page=" + page + "&per_page=" + perPage;
    }

    // ==================== 企业购（京东） ====================
    public static final String jdHornsUrl = API + "jd/horns";
    /**
     * The JD constants share the jd path and take no parameters.
     */
    public static final String jdCategoryRootsUrl = API + "jd/categories";
    public static final String jdCartUrl = API + "jd/cart";
    public static final String jdCollectionsAltUrl = API + "jd/collections";
    /** 后接收藏 id */
    public static final String jdCollectionUrl = API + "jd/collections/";
    /** 收货地址：列表（GET）、新增（POST），后接 "/" + id 修改（PUT） */
    public static final String jdAddressesUrl = API + "jd/addresses";
    /** 后接地址 id 删除（DELETE） */
    public static final String jdAddressUrl = jdAddressesUrl + "/";
    public static final String jdRegionProvincesUrl = API + "jd/regions/provinces";
    public static final String jdRegionCitiesUrl = API + "jd/regions/cities";
    public static final String jdRegionCountiesUrl = API + "jd/regions/counties";
    public static final String jdRegionTownsUrl = API + "jd/regions/towns";
    public static final String jdOrdersCheckUrl = API + "jd/orders/check";
    /**
     * jdOrdersUrl has no query, unlike jdOrdersListUrl.
     */
    public static final String jdOrdersUrl = API + "jd/orders";

    public static String jdCategoryDescendantsUrl(int parentId) {
        // The parent id forms the path, with the descendants suffix.
        return API + "jd/categories/" + parentId + "/descendants";
    }

    public static String getJdBrandsUrl(int categoryId, String keyword) {
        // categoryId prints as an int, and keyword is appended raw.
        return API + "jd/brands?category_id=" + categoryId + "&keyword=" + keyword;
    }

    public static String getJdProductListUrl(int categoryId, String keyword, String brand, double priceStart,
                                             double priceEnd, String sort, int page, int perPage) {
        // priceStart and priceEnd are doubles, so 0 prints as 0.0 and 100 as 100.0.
        return API + "jd/products?category_id=" + categoryId + "&keyword=" + keyword + "&brand=" + brand
                + "&price_start=" + priceStart + "&price_end=" + priceEnd + "&sort=" + sort
                + "&page=" + page + "&per_page=" + perPage;
    }

    public static String jdProductUrl(int productId) {
        // The product id forms the path.
        return API + "jd/products/" + productId;
    }

    public static String jdOrdersListUrl(int category, int page, int perPage, boolean hidden, boolean inProcessing) {
        // Same flag pair as the taxi list, without a type parameter.
        return API + "jd/orders?category=" + category + "&page=" + page + "&per_page=" + perPage
                + "&hidden=" + hidden + "&in_processing=" + inProcessing;
    }

    public static String jdOrderTracksUrl(String orderNo) {
        // The order number is in the path, with the tracks suffix.
        return API + "jd/orders/" + orderNo + "/tracks";
    }

    // ==================== 发票 ====================
    public static final String invoiceHeadUrl = API + "invoices/home";
    /** 发票抬头：新增（POST），后接 "/" + id 修改（PUT） */
    public static final String APPLICANT_INVOICE_HEADS_URL = API + "invoices/heads";
    /**
     * The email and order constants take no parameters.
     */
    public static final String applicantInvoiceEmailUrl = API + "invoices/emails";
    public static final String applicantInvoiceCreateOrderUrl = API + "invoices/orders";

    public static String applicantInvoiceHeadUrl(Object id) {
        // id is an Object, and its text forms the path.
        return API + "invoices/heads/" + id;
    }

    public static String applicantInvoiceHeadsPageUrl(int page, int perPage) {
        // This is paging over the same path as APPLICANT_INVOICE_HEADS_URL.
        return API + "invoices/heads?page=" + page + "&per_page=" + perPage;
    }

    public static String applicantInvoiceServiceOrdersUrl(String orderType, int page, int perPage) {
        // orderType is text and is appended raw.
        return API + "invoices/service_orders?order_type=" + orderType + "&page=" + page + "&per_page=" + perPage;
    }

    public static String getApplicantInvoiceOrdersPageUrl(int page, int perPage) {
        // The page and per_page values are sent as ints.
        return API + "invoices/orders?page=" + page + "&per_page=" + perPage;
    }

    public static String applicantInvoiceUrl(String orderNo) {
        // The order number forms the path.
        return API + "invoices/orders/" + orderNo;
    }

    public static String applicantInvoiceChildOrdersUrl(String orderNo, int page, int perPage) {
        // Child orders are paged under one invoice order.
        return API + "invoices/orders/" + orderNo + "/child_orders?page=" + page + "&per_page=" + perPage;
    }

    // ==================== 申请开通企业、重置登录密码 ====================
    public static final String organizationApplyUrl = API + "organizations/apply";
    /**
     * organizationApplyUrl and resetLoginPasswordUrl take no parameters.
     */
    public static final String resetLoginPasswordUrl = API + "users/password/reset";

    // ==================== 订单取消、备注与项目、酒店代金券、人工机票 ====================
    public static final String projectsUrl = API + "projects";
    /**
     * projectsUrl and labourFlightOrdersUrl take no parameters.
     */
    public static final String labourFlightOrdersUrl = API + "labour_flight_orders";

    public static String orderCancelUrl(String orderNo) {
        // A general cancel path under service_orders, separate from the per-business cancel
        // suffixes on the flight and hotel order paths.
        return API + "service_orders/" + orderNo + "/cancel";
    }

    public static String orderMemoUrl(String orderNo) {
        // Same service_orders path as orderCancelUrl, with the memo suffix.
        return API + "service_orders/" + orderNo + "/memo";
    }

    public static String hotelCashCouponBuyUrl(String orderNo) {
        // The plural cash_coupons here differs from the singular cash_coupon in
        // hotelCalCashCouponUrl.
        return API + "hotel_orders/" + orderNo + "/cash_coupons";
    }
}
