/*
 * Narrows a hotel's room list by a maximum price and by selected feature labels, then rewrites
 * each remaining product's meal text as a summary. filterRooms runs three steps in order: price
 * filter, feature filter, then meal update. It skips the price step when price is -1, the feature
 * step when no rooms remain or no features are chosen, and the meal step when the list is empty.
 * Both filters remove rejected products in place from each room's own product list and keep only
 * rooms that still have products, so the caller's list and beans are modified.
 */
package com.elrevex.enterprisehouse100.hotel.filter;

import android.util.Log;

import com.elrevex.enterprisehouse100.hotel.bean.HotelDetailBean;
import com.elrevex.enterprisehouse100.hotel.bean.HotelDetailBean.DataBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class HotelRoomFilter {

    //二级筛选
    public static List<HotelDetailBean.DataBean.RoomsBean> filterRooms(List<HotelDetailBean.DataBean.RoomsBean> rooms, List<String> feature, double price) {
        //原始数据
        List<DataBean.RoomsBean> roomsBeans = rooms;

        //先根据过滤价格
        if (price != -1) {
            List<DataBean.RoomsBean> roomsB = filterByPrice(roomsBeans, price);
            // The passed-in list is cleared and refilled rather than replaced, so the caller's
            // list object holds the result; the filter built a separate list first, so clearing
            // here loses no rooms.
            roomsBeans.clear();
            roomsBeans.addAll(roomsB);
        }
        //过滤后数据
        Log.i("111", "筛选价格后数据 --- " + roomsBeans.size());

        //最后过滤特色房源
        if (roomsBeans.size() > 0 && feature.size() > 0) {
            List<DataBean.RoomsBean> roomsF = filterByFeatures(feature, roomsBeans);
            roomsBeans.clear();
            roomsBeans.addAll(roomsF);
        }
        if (roomsBeans.size() > 0) {
            updateMealTypes(roomsBeans);
        }
        return roomsBeans;
    }

    /**
     * 根据最高价格过滤
     */
    public static List<DataBean.RoomsBean> filterByPrice(List<DataBean.RoomsBean> roomsBeans, double maxPrice) {
        // Example: products priced 200, 350 and 500 with maxPrice 400 leave 200 and 350, so the
        // room is kept; with maxPrice 150 every product is removed and the room is dropped. A
        // price equal to the maximum is kept.
        List<DataBean.RoomsBean> list = new ArrayList<>();
        for (int i = 0; i < roomsBeans.size(); i++) {
            List<DataBean.RoomsBean.ProductsBean> products = roomsBeans.get(i).getProducts();
            if (products != null && products.size() > 0) {
                for (int j = 0; j < products.size(); j++) {
                    DataBean.RoomsBean.ProductsBean productsBean = products.get(j);
                    if (productsBean.getPrice() > maxPrice) {
                        products.remove(productsBean);
                        // Stepping j back after a removal makes the next pass read the element
                        // that shifted into this index, so no product is skipped.
                        j--;
                    }
                }
            }
            // Rooms whose product list is null are never added.
            if (products != null && products.size() > 0) {
                list.add(roomsBeans.get(i));
            }
        }
        return list;
    }

    /**
     * Each product is checked against the chosen features in a fixed order and removed at the
     * first one it fails, so a product survives only if it meets every selected feature. Labels
     * outside this set are ignored.
     */
    private static List<DataBean.RoomsBean> filterByFeatures(List<String> features, List<DataBean.RoomsBean> roomsBeans) {
        List<DataBean.RoomsBean> list = new ArrayList<>();
        for (int i = 0; i < roomsBeans.size(); i++) {
            DataBean.RoomsBean roomsBean = roomsBeans.get(i);
            List<DataBean.RoomsBean.ProductsBean> products = roomsBeans.get(i).getProducts();
            if (products != null && products.size() > 0) {
                for (int j = 0; j < products.size(); j++) {
                    DataBean.RoomsBean.ProductsBean productsBean = products.get(j);
                    // The two cancellation features look for the label text in the description
                    // that HotelDisplayFormatter builds from the product's plans.
                    if (features.contains("免费取消") && !HotelDisplayFormatter.describePlanCancelPolicy(productsBean.getPlans()).contains("免费取消")) {
                        products.remove(productsBean);
                        j--;
                    } else if (features.contains("付费取消") && !HotelDisplayFormatter.describePlanCancelPolicy(productsBean.getPlans()).contains("付费取消")) {
                        products.remove(productsBean);
                        j--;
                    } else if (features.contains("免费wifi") && (!StringUtils.isNotEmpty(productsBean.getWifi()) || !productsBean.getWifi().contains("免费"))) {
                        products.remove(productsBean);
                        j--;
                    }else if (features.contains("宽带上网") && (!StringUtils.isNotEmpty(productsBean.getBroadnet())||!productsBean.getBroadnet().contains("免费"))) {
                        products.remove(productsBean);
                        j--;
                    } else if (features.contains("大床") && (StringUtils.isEmpty(productsBean.getBed_type()) || !(productsBean.getBed_type().contains("大") || productsBean.getBed_type().contains("圆床") || productsBean.getBed_type().contains("水床")))) {
                        products.remove(productsBean);
                        j--;
                    } else if (features.contains("双床") && (StringUtils.isEmpty(productsBean.getBed_type())|| !productsBean.getBed_type().contains("双"))) {
                        products.remove(productsBean);
                        j--;
                    } else if (features.contains("多床") && (StringUtils.isEmpty(productsBean.getBed_type()) || !(productsBean.getBed_type().contains("3床") || productsBean.getBed_type().contains("4床") || productsBean.getBed_type().contains("上下铺") || productsBean.getBed_type().contains("通铺") || productsBean.getBed_type().contains("榻榻米") || productsBean.getBed_type().contains("榻榻米") || productsBean.getBed_type().contains("炕") || productsBean.getBed_type().contains("其它")))) {
                        products.remove(productsBean);
                        j--;
                    } else if (features.contains("可预订") && (productsBean.getMinRoomNums() == 0 || !productsBean.isCan_book())) {
                        products.remove(productsBean);
                        j--;
                    } else if (features.contains("含早餐") && (!StringUtils.isNotEmpty(productsBean.getMeal()) || productsBean.getMeal().contains("无早"))) {
                        products.remove(productsBean);
                        j--;
                    }
                }
            }
            //重置room中minprice的值
            roomsBean.setMin_price("" + roomsBean.getCalculatorMinPrice());
            if (products != null && products.size() > 0) {
                list.add(roomsBean);
            }
        }
        return list;
    }

    /**
     * An empty meal, or one containing 无早, becomes 无早餐. Otherwise the meal becomes 有早餐 only when
     * every plan has a non-empty meal without 无早, and 部分有早 when any plan does not. Example: plans
     * with meals 单早 and 无早 give 部分有早. A product with no plans counts as all having breakfast.
     */
    public static void updateMealTypes(List<DataBean.RoomsBean> roomsBeans) {
        //更新产品下的早餐描述字段
        for (int i = 0; i < roomsBeans.size(); i++) {
            List<DataBean.RoomsBean.ProductsBean> productsBeans = roomsBeans.get(i).getProducts();
            if (productsBeans != null && productsBeans.size() > 0) {
                for (int j = 0; j < productsBeans.size(); j++) {
                    if (StringUtils.isEmpty(productsBeans.get(j).getMeal())||productsBeans.get(j).getMeal().contains("无早")) {
                        productsBeans.get(j).setMeal("无早餐");
                    } else {
                        List<DataBean.RoomsBean.ProductsBean.PlansBean> plansBeans = productsBeans.get(j).getPlans();
                        boolean isAllHasMeal = true;
                        if (plansBeans != null && plansBeans.size() > 0) {
                            for (int k = 0; k < plansBeans.size(); k++) {
                                DataBean.RoomsBean.ProductsBean.PlansBean plansBean = plansBeans.get(k);
                                if (StringUtils.isEmpty(plansBean.getMeal())||plansBean.getMeal().contains("无早")) {
                                    isAllHasMeal = false;
                                }
                            }
                        }
                        if (isAllHasMeal) {
                            productsBeans.get(j).setMeal("有早餐");
                        } else {
                            productsBeans.get(j).setMeal("部分有早");
                        }
                    }
                }
            }
        }
    }
}
