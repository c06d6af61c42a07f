/*
 * Describes one order-list entry, made of a service type, a display label and an icon resource,
 * and builds lists of such entries for the order screens. getResource maps a service display name
 * to its mipmap icon, and getDefaultData gives a fixed ten-entry list. getOrderList turns a
 * service menu list into order entries, falling back to the defaults when the menu is null or
 * empty.
 */
package com.elrevex.enterprisehouse100.bean;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.http.BaseBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单列表数据
 */
public class ServiceOrderItem extends BaseBean {
    /**
     * Holds the service's display name, such as 用车, which getResource keys on; name is that text
     * followed by 订单.
     */
    public String type;
    public String name;
    public int resouce;

    @Override
    public String toString() {
        return "ServiceOrderItem{" +
                "type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", resouce=" + resouce +
                '}';
    }

    public ServiceOrderItem() {
    }

    public ServiceOrderItem(String type, String name, int resouce) {
        this.type = type;
        this.name = name;
        this.resouce = resouce;
    }

    /**
     * Compares the exact display names in turn. null or any other string falls through to
     * service_icon_more, since equals is called on the literal and so accepts null.
     */
    public static int getResource(String serviceType) {
        int resource;
        resource = "用车".equals(serviceType) ?
                R.mipmap.service_icon_car :
                "火车票".equals(serviceType) ? R.mipmap.service_icon_train :
                        "酒店".equals(serviceType) ? R.mipmap.service_icon_hotel :
                                "国内机票".equals(serviceType) ? R.mipmap.service_icon_plane :
                                        "国际机票".equals(serviceType) ? R.mipmap.service_icon_inter_plane :
                                                "接送机".equals(serviceType) ? R.mipmap.service_icon_recption :
                                                        "汽车票".equals(serviceType) ? R.mipmap.service_icon_bus :
                                                                "采购".equals(serviceType) ?
                                                                        R.mipmap.service_icon_buy :
                                                                        "快递".equals(serviceType) ?
                                                                                R.mipmap.service_icon_express :
                                                                                "机票人工".equals(serviceType) ?
                                                                                        R.mipmap.service_icon_per_plane :
                                                                                        "团房".equals(serviceType) ?
                                                                                                R.mipmap.service_icon_rooms :
                                                                                                "闪送".equals(serviceType) ?
                                                                                                        R.mipmap.service_icon_flash :
                                                                                                        R.mipmap.service_icon_more;
        return resource;
    }

    /**
     * Ten entries in fixed order, and 机票人工 and 团房 are always included.
     */
    public static List<ServiceOrderItem> getDefaultData() {
        List<ServiceOrderItem> list = new ArrayList<>();
        ServiceOrderItem car = new ServiceOrderItem("用车", "用车订单", getResource("用车"));
        ServiceOrderItem reception = new ServiceOrderItem("接送机", "接送机订单", getResource("接送机"));
        ServiceOrderItem train = new ServiceOrderItem("火车票", "火车票订单", getResource("火车票"));
        ServiceOrderItem plane = new ServiceOrderItem("国内机票", "国内机票订单", getResource("国内机票"));
        ServiceOrderItem interPlane = new ServiceOrderItem("国际机票", "国际机票订单", getResource("国际机票"));
        ServiceOrderItem bus = new ServiceOrderItem("汽车票", "汽车票订单", getResource("汽车票"));
        ServiceOrderItem hotel = new ServiceOrderItem("酒店", "酒店订单", getResource("酒店"));
        ServiceOrderItem planeService = new ServiceOrderItem("机票人工", "机票人工订单", getResource("机票人工"));
        ServiceOrderItem tuanfang = new ServiceOrderItem("团房", "团房订单", getResource("团房"));
        ServiceOrderItem flash = new ServiceOrderItem("闪送", "闪送订单", getResource("闪送"));
        list.add(car);
        list.add(reception);
        list.add(train);
        list.add(plane);
        list.add(interPlane);
        list.add(bus);
        list.add(hotel);
        list. add(planeService);
        list. add(tuanfang);
        list.add(flash);
        return list;
    }

    /**
     * 购物和快递的放 这个不用
     * @param list
     * @param hasPeople
     * @return
     */
    public static List<ServiceOrderItem> getOrderList(ArrayList<ServiceItem> list, boolean hasPeople) {
        List<ServiceOrderItem> orderItems = new ArrayList<>();
        // Null or empty input returns the ten defaults whatever hasPeople is, so 机票人工 and 团房
        // appear even when hasPeople is false.
        if (list == null || list.size() == 0) {
            //返回默认数据
            orderItems.addAll(ServiceOrderItem.getDefaultData());
        } else {
            for (int i = 0; i < list.size(); i++) {
                // contains matches substrings, so any name that includes 更多, 采购 or 快递 is dropped.
                // Example: menu names 用车, 采购 and 闪送 with hasPeople false yield only 用车订单 and 闪送订单.
                if (list.get(i).name.contains("更多") || list.get(i).name.contains("采购") || list.get(i).name.contains("快递")) {
                    //过滤更多、采购、快递

                    continue;
                }
                orderItems.add(new ServiceOrderItem(list.get(i).name, list.get(i).name + "订单"
                        , getResource(list.get(i).name)));
            }
            // These two are appended after the mapped menu entries and appear only on this
            // non-empty path.
            if (hasPeople) {
                orderItems.add(new ServiceOrderItem("机票人工", "机票人工订单", getResource("机票人工")));
                orderItems.add(new ServiceOrderItem("团房", "团房订单", getResource("团房")));
            }
        }
        return orderItems;
    }
    /**
     * Passes hasPeople true, so a non-empty menu also gets the 机票人工 and 团房 entries.
     */
    public static List<ServiceOrderItem> getOrderList(ArrayList<ServiceItem> list) {
        return getOrderList(list,true);
    }
}
