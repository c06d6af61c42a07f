/*
 * Keeps one pending order per business in the preference file named by FILE, serialized to JSON
 * under its own key through PreferenceUtil and JsonUtils. The prepare methods write a slot and the
 * getters read it back, deserializing into the given class. Saving a null order stores an empty
 * string, which the read path turns back into null, so passing null clears that slot.
 */
package com.elrevex.enterprisehouse100.approval.helper;

import android.content.Context;

import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoBean;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderBean;
import com.elrevex.enterprisehouse100.hotel.bean.HotelOrderInfoBean;
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils;
import com.elrevex.enterprisehouse100.jd.bean.JDOrder;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.util.StringUtils;

/**
 * 按审批重新预订时保存审批单中的原订单，预订流程后面的页面（下单页）再取出来核对乘客、商品等。
 * 每类业务保存一份，新的覆盖旧的。
 */
public class ApprovalDataHelper {

    private static final String FILE = "EnterPrise_ApprovalData";
    private static final String PLANE = "plane";
    private static final String FLIGHT = "flight";
    private static final String HOTEL = "hotel";
    private static final String JD = "jd";

    /**
     * The prepare methods differ only in key; each one converts the whole order object, so its
     * shape must be something JsonUtils.fromJson can rebuild later.
     */
    public static void preparePlaneBooking(Context context, PlaneInfoBean order) {
        save(context, PLANE, order);
    }

    public static void prepareFlightBooking(Context context, FlightOrderBean order) {
        save(context, FLIGHT, order);
    }

    public static void prepareHotelBooking(Context context, HotelOrderInfoBean.DataBean order) {
        save(context, HOTEL, order);
    }

    public static void prepareJDBooking(Context context, JDOrder order) {
        save(context, JD, order);
    }

    /**
     * 审批中的酒店订单，没有时为 null
     */
    public static HotelOrderInfoBean.DataBean getApprovalData(Context context) {
        // Despite its general name, this reads only the HOTEL slot written by prepareHotelBooking.
        return read(context, HOTEL, HotelOrderInfoBean.DataBean.class);
    }

    /**
     * 审批中的采购订单，没有时为 null
     */
    public static JDOrder getJDOrder(Context context) {
        // Reads the JD slot written by prepareJDBooking.
        return read(context, JD, JDOrder.class);
    }

    private static void save(Context context, String key, Object order) {
        // Null is stored as an empty string rather than as JSON, which is the value read checks
        // for.
        PreferenceUtil.putString(context, FILE, key, order == null ? "" : JsonUtils.toJson(order));
    }

    private static <T> T read(Context context, String key, Class<T> clazz) {
        String json = PreferenceUtil.getString(context, FILE, key, "");
        // An empty or never-written slot returns null without calling the JSON parser; otherwise
        // the text is parsed into clazz.
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        return JsonUtils.fromJson(json, clazz);
    }
}
