/*
 * Builds, saves and searches the home menu's service entries, each a name, an icon resource,
 * hidden and disabled flags and a sort index. Entries come from a fixed default list, from the
 * server's service list with or without per-service forbidden flags, or from JSON kept in the
 * SharedPreferences file EnterPrise_ServiceItem under the key AllService. saveServiceItem writes
 * that JSON, and getServiceItem(Context) reads it back, falling back to the defaults when nothing
 * is stored. The context-based containService overloads and getHotelInnerData search whatever that
 * read returns, so their answers depend on what was last saved or cleared. getPromptType maps a
 * display name back to the server's service_type key.
 */
package com.elrevex.enterprisehouse100.bean;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.bean.AppSkin.bbc_services;
import com.elrevex.enterprisehouse100.http.BaseBean;
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceItem extends BaseBean {
    public String name;
    /**
     * Mipmap resource id of the entry's icon; stays 0 when the name-only constructor is used.
     */
    public int resouce;
    public boolean hidden;// 后台菜单权限管理
    public boolean disabled;//菜单是否可以正常跳转

    /**
     * Sort key read only by the two-argument getForbiddenData: it copies the server's step, is
     * 1000 for 闪送 and otherwise stays 0.
     */
    public int index = 0;

    @Override
    public String toString() {
        return "ServiceItem{" +
                "name='" + name + '\'' +
                ", hidden=" + hidden +
                ", disabled=" + disabled +
                '}';
    }

    /**
     * Leaves resouce at 0 and both flags false.
     */
    public ServiceItem(String name) {
        this.name = name;
    }

    /**
     * Leaves hidden false; getForbiddenData uses this constructor and handles hidden services by
     * leaving them out rather than storing the flag.
     */
    public ServiceItem(String name, int resouce, boolean disabled) {
        this.name = name;
        this.resouce = resouce;
        this.disabled = disabled;
    }

    public ServiceItem(String name, int resouce, boolean hidden, boolean disabled) {
        this.name = name;
        this.resouce = resouce;
        this.hidden = hidden;
        this.disabled = disabled;
    }

    /**
     * Returns eight new entries, all not hidden but disabled, and is also the fallback for
     * getServiceItem(Context). They are added in a different order than declared, with 酒店 before
     * 汽车票, and 闪送 comes last.
     */
    public static List<ServiceItem> getDefaultData() {
        List<ServiceItem> serviceItems = new ArrayList<>();

        ServiceItem car = new ServiceItem("用车", R.mipmap.service_icon_car, false, true);
        ServiceItem reception = new ServiceItem("接送机", R.mipmap.service_icon_recption, false, true);
        ServiceItem train = new ServiceItem("火车票", R.mipmap.service_icon_train, false, true);
        ServiceItem plane = new ServiceItem("国内机票", R.mipmap.service_icon_plane, false, true);
        ServiceItem interPlane = new ServiceItem("国际机票", R.mipmap.service_icon_inter_plane, false, true);
        ServiceItem bus = new ServiceItem("汽车票", R.mipmap.service_icon_bus, false, true);
        ServiceItem hotel = new ServiceItem("酒店", R.mipmap.service_icon_hotel, false, true);
        //这个服务是写死的 最后一个
        ServiceItem flash = new ServiceItem("闪送", R.mipmap.service_icon_flash, false, true);

        serviceItems.add(car);
        serviceItems.add(reception);
        serviceItems.add(train);
        serviceItems.add(plane);
        serviceItems.add(interPlane);
        serviceItems.add(hotel);
        serviceItems.add(bus);
        serviceItems.add(flash);
        return serviceItems;
    }

    /**
     * 酒店内服务
     *
     * @return
     */
    public static List<ServiceItem> getHotelInnerData(Context context) {
        // Each containService check below reads and parses the saved list again, and disabled
        // entries still count. With nothing saved, the defaults hold all five names, so all five
        // are returned. The order is always the fixed one below, not the saved order.
        List<ServiceItem> serviceItems = new ArrayList<ServiceItem>();

        ServiceItem car = new ServiceItem("用车", R.mipmap.service_icon_car, false, true);
        ServiceItem train = new ServiceItem("火车票", R.mipmap.service_icon_train, false, true);
        ServiceItem plane = new ServiceItem("国内机票", R.mipmap.service_icon_plane, false, true);
        ServiceItem interPlane = new ServiceItem("国际机票", R.mipmap.service_icon_inter_plane, false, true);
        ServiceItem bus = new ServiceItem("汽车票", R.mipmap.service_icon_bus, false, true);
        if (containService(context, "用车")) {
            serviceItems.add(car);
        }
        if (containService(context, "火车票")) {
            serviceItems.add(train);
        }
        if (containService(context, "国内机票")) {
            serviceItems.add(plane);
        }
        if (containService(context, "国际机票")) {
            serviceItems.add(interPlane);
        }
        if (containService(context, "汽车票")) {
            serviceItems.add(bus);
        }
        return serviceItems;
    }

    /**
     * 与服务器服务属性相对应 (带禁止)
     *
     * @param list
     * @return
     */
    public static List<ServiceItem> getForbiddenData(List<bbc_services> list, ForbiddenResult forbiddenResult) {
        // Keyed by service_type; if the server list repeats a type, the later entry replaces the
        // earlier one, so its step is the one used.
        List<ServiceItem> serviceItems = new ArrayList<>();
        Map<String, bbc_services> map = new HashMap<>();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                map.put(list.get(i).service_type, list.get(i));
            }
        }
        // Replacing null with a new ForbiddenResult lets the per-service field reads below run on
        // an object instead of a null reference.
        if (forbiddenResult == null) {
            forbiddenResult = new ForbiddenResult();
        }
        //用车
        if (map.containsKey("taxi")) {
            if (forbiddenResult.TaxiOrder != null) {
                if (!forbiddenResult.TaxiOrder.hidden) {
                    if (map.containsKey("taxi")) {
                        ServiceItem car = new ServiceItem("用车", R.mipmap.service_icon_car, forbiddenResult.TaxiOrder.disabled);
                        // The server's step becomes the sort key used at the end of the method.
                        car.index = map.get("taxi").step;
                        serviceItems.add(car);
                    }
                }
            } else {
                // The four-argument constructor with false, false gives a visible, enabled item.
                ServiceItem car = new ServiceItem("用车", R.mipmap.service_icon_car, false, false);
                car.index = map.get("taxi").step;
                serviceItems.add(car);
            }
        }
        //接送机
        if (map.containsKey("car")) {
            if (forbiddenResult.CarOrder != null) {
                if (!forbiddenResult.CarOrder.hidden) {
                    if (map.containsKey("car")) {
                        ServiceItem reception = new ServiceItem("接送机", R.mipmap.service_icon_recption, forbiddenResult.CarOrder.disabled);
                        reception.index = map.get("car").step;
                        serviceItems.add(reception);
                    }
                }
            } else {
                ServiceItem reception = new ServiceItem("接送机", R.mipmap.service_icon_recption, false, false);
                reception.index = map.get("car").step;
                serviceItems.add(reception);
            }
        }
        //火车
        if (map.containsKey("train")) {
            if (forbiddenResult.TrainOrder != null) {
                if (!forbiddenResult.TrainOrder.hidden) {
                    if (map.containsKey("train")) {
                        ServiceItem train = new ServiceItem("火车票", R.mipmap.service_icon_train, forbiddenResult.TrainOrder.disabled);
                        train.index = map.get("train").step;
                        serviceItems.add(train);
                    }
                }
            } else {
                ServiceItem train = new ServiceItem("火车票", R.mipmap.service_icon_train, false, false);
                train.index = map.get("train").step;
                serviceItems.add(train);
            }
        }
        //国内机票
        if (map.containsKey("flight")) {
            if (forbiddenResult.FlightOrder != null) {
                if (!forbiddenResult.FlightOrder.hidden) {
                    if (map.containsKey("flight")) {
                        ServiceItem plane = new ServiceItem("国内机票", R.mipmap.service_icon_plane, forbiddenResult.FlightOrder.disabled);
                        plane.index = map.get("flight").step;
                        serviceItems.add(plane);
                    }
                }
            } else {
                ServiceItem plane = new ServiceItem("国内机票", R.mipmap.service_icon_plane, false, false);
                plane.index = map.get("flight").step;
                serviceItems.add(plane);
            }

        }
        //国际机票
        if (map.containsKey("international_flight")) {
            if (forbiddenResult.InternationalFlightOrder != null) {
                if (!forbiddenResult.InternationalFlightOrder.hidden) {
                    if (map.containsKey("international_flight")) {
                        ServiceItem interPlane = new ServiceItem("国际机票", R.mipmap.service_icon_inter_plane, forbiddenResult.InternationalFlightOrder.disabled);
                        interPlane.index = map.get("international_flight").step;
                        serviceItems.add(interPlane);
                    }
                }
            } else {
                ServiceItem interPlane = new ServiceItem("国际机票", R.mipmap.service_icon_inter_plane, false, false);
                interPlane.index = map.get("international_flight").step;
                serviceItems.add(interPlane);
            }

        }
        //汽车票
        if (map.containsKey("bus")) {
            if (forbiddenResult.BusOrder != null) {
                if (!forbiddenResult.BusOrder.hidden) {
                    if (map.containsKey("bus")) {
                        ServiceItem bus = new ServiceItem("汽车票", R.mipmap.service_icon_bus, forbiddenResult.BusOrder.disabled);
                        bus.index = map.get("bus").step;
                        serviceItems.add(bus);
                    }
                }
            } else {
                ServiceItem bus = new ServiceItem("汽车票", R.mipmap.service_icon_bus, false, false);
                bus.index = map.get("bus").step;
                serviceItems.add(bus);
            }
        }
        //酒店
        if (map.containsKey("hotel")) {
            if (forbiddenResult.HotelOrder != null) {
                if (!forbiddenResult.HotelOrder.hidden) {
                    if (map.containsKey("hotel")) {
                        ServiceItem hotel = new ServiceItem("酒店", R.mipmap.service_icon_hotel, forbiddenResult.HotelOrder.disabled);
                        hotel.index = map.get("hotel").step;
                        serviceItems.add(hotel);
                    }
                }
            } else {
                ServiceItem hotel = new ServiceItem("酒店", R.mipmap.service_icon_hotel, false, false);
                hotel.index = map.get("hotel").step;
                serviceItems.add(hotel);
            }

        }


        //闪送是写死的 不受任何控制, 排在最后
        ServiceItem flash = new ServiceItem("闪送", R.mipmap.service_icon_flash, false, false);
        // 1000 puts 闪送 after every service whose step is below 1000. A step of exactly 1000 ties,
        // and because Collections.sort is stable the earlier-added service stays ahead of 闪送.
        // Steps above 1000 sort after it.
        flash.index = 1000;
        serviceItems.add(flash);

        if (serviceItems.size() > 0) {
            // Ascending by index. Example: taxi step 3, train step 2 and hotel step 1 give 酒店,
            // 火车票, 用车, then 闪送 at 1000.
            Collections.sort(serviceItems, (o1, o2) -> {
                if (o1.index > o2.index) {
                    return 1;
                } else if (o1.index == o2.index) {
                    return 0;
                } else {
                    return -1;
                }
            });
        }
        return serviceItems;
    }


    /**
     * 与服务器服务属性相对应
     *
     * @param list
     * @return
     */
    public static List<ServiceItem> getForbiddenData(List<bbc_services> list) {
        // Follows the server list's order, one entry per recognised service_type, so repeated
        // types give repeated entries and unknown types are skipped. Every entry is disabled,
        // index stays 0 and nothing is sorted.
        List<ServiceItem> serviceItems = new ArrayList<>();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if ("taxi".equals(list.get(i).service_type)) {
                    ServiceItem car = new ServiceItem("用车", R.mipmap.service_icon_car, false, true);
                    serviceItems.add(car);
                } else if ("car".equals(list.get(i).service_type)) {
                    ServiceItem reception = new ServiceItem("接送机", R.mipmap.service_icon_recption, false, true);
                    serviceItems.add(reception);
                } else if ("train".equals(list.get(i).service_type)) {
                    ServiceItem train = new ServiceItem("火车票", R.mipmap.service_icon_train, false, true);
                    serviceItems.add(train);
                } else if ("flight".equals(list.get(i).service_type)) {
                    ServiceItem plane = new ServiceItem("国内机票", R.mipmap.service_icon_plane, false, true);
                    serviceItems.add(plane);
                } else if ("international_flight".equals(list.get(i).service_type)) {
                    ServiceItem interPlane = new ServiceItem("国际机票", R.mipmap.service_icon_inter_plane, false, true);
                    serviceItems.add(interPlane);
                } else if ("bus".equals(list.get(i).service_type)) {
                    ServiceItem bus = new ServiceItem("汽车票", R.mipmap.service_icon_bus, false, true);
                    serviceItems.add(bus);
                } else if ("hotel".equals(list.get(i).service_type)) {
                    ServiceItem hotel = new ServiceItem("酒店", R.mipmap.service_icon_hotel, false, true);
                    serviceItems.add(hotel);
                }
            }
        }
        //这个服务是写死的
        ServiceItem flash = new ServiceItem("闪送", R.mipmap.service_icon_flash, false, false);
        serviceItems.add(flash);
        return serviceItems;
    }

    /**
     * Returns the first entry whose name equals the given name, or null when none does; list must
     * not be null.
     */
    public static ServiceItem getServiceItem(List<ServiceItem> list, String name) {

        ServiceItem serviceItem = null;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).name.equals(name)) {
                serviceItem = list.get(i);
                break;
            }
        }
        return serviceItem;

    }

    public static String getPromptType(ServiceItem e) {
        return getPromptType(e.name);
    }

    /**
     * Maps each display name used above to its server service_type key, and also 采购 to jd, 快递 to
     * express and 闪送 to flash. A name StringUtils.isEmpty accepts, or any unrecognised name, gives
     * home.
     */
    public static String getPromptType(String name) {
        String s = "home";
        if (StringUtils.isEmpty(name)) {
            return s;
        }
        if ("用车".equals(name)) {
            s = "taxi";
        } else if ("接送机".equals(name)) {
            s = "car";
        } else if ("火车票".equals(name)) {
            s = "train";
        } else if ("国内机票".equals(name)) {
            s = "flight";
        } else if ("国际机票".equals(name)) {
            s = "international_flight";
        } else if ("汽车票".equals(name)) {
            s = "bus";
        } else if ("酒店".equals(name)) {
            s = "hotel";
        } else if ("采购".equals(name)) {
            s = "jd";
        } else if ("快递".equals(name)) {
            s = "express";
        } else if ("闪送".equals(name)) {
            s = "flash";
        }
        return s;
    }


    /**
     * 是否包含该服务(不论是否禁用)
     *
     * @param context
     * @param name
     * @return
     */
    public static boolean containService(Context context, String name) {
        // Reads the saved list, or the defaults, on every call; with containsClose false, disabled
        // entries count as present.
        return containService(getServiceItem(context), name, false);
    }

    /**
     * @param context
     * @param name
     * @param containsClose 为true时只算未禁用的服务
     * @return
     */
    public static boolean containService(Context context, String name, boolean containsClose) {
        return containService(getServiceItem(context), name, containsClose);
    }

    /**
     * @param list
     * @param name
     * @param containsClose 为true时只算未禁用的服务
     * @return
     */
    public static boolean containService(List<ServiceItem> list, String name, boolean containsClose) {

        ServiceItem serviceItem = null;
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                // There is no break, so with duplicate names the last match decides. A later
                // disabled duplicate makes the containsClose check fail even when an earlier copy
                // is enabled.
                serviceItem = list.get(i).name.equals(name) ? list.get(i) : serviceItem;
            }
        }
        // With nothing saved, the defaults are all disabled, so this branch returns false for
        // every name while the other branch returns true for the eight default names.
        if (containsClose) {
            return serviceItem != null && !serviceItem.disabled;
        } else {
            return serviceItem != null;
        }
    }

    /**
     * 清除本地保存信息
     *
     * @param context
     */
    public static void clearServiceItem(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("EnterPrise_ServiceItem", Context.MODE_PRIVATE);
        // clear removes every key in this preferences file, not only AllService, and commit writes
        // synchronously. Later reads then fall back to getDefaultData.
        preferences.edit().clear().commit();
    }

    /**
     * 保存首页服务菜单
     *
     * @param context
     */
    public static void saveServiceItem(Context context, List<ServiceItem> list) {
        // A null list writes nothing, so the previously saved JSON stays in place.
        if (list != null) {
            String jsonStr = JsonUtils.toJson(list);
            SharedPreferences preferences = context.getSharedPreferences("EnterPrise_ServiceItem", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("AllService", jsonStr);
            editor.commit();
        }
    }

    public static List<ServiceItem> getServiceItem(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("EnterPrise_ServiceItem", Context.MODE_PRIVATE);
        String jsonStr = preferences.getString("AllService", "");
        List<ServiceItem> serviceItems;

        // A missing key reads as the empty default and gives the built-in list; any stored string
        // is parsed as a list of ServiceItem.
        if (StringUtils.isEmpty(jsonStr)) {
            serviceItems = getDefaultData();
        } else {
            serviceItems = JsonUtils.fromJsonList(jsonStr, ServiceItem.class);
        }
        return serviceItems;
    }
}
