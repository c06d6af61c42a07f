/*
 * Models one welfare coupon and supplies the rules for choosing one at payment. isCar and isHotel
 * classify the coupon's scope from the rule_type codes. getCanUse filters a coupon list by
 * spending threshold and payment type. getFavorable runs that filter and picks the highest-priced
 * result, or returns a new coupon with id -1 when none qualifies. The rules read the public fields
 * directly, so the fields must be filled before any of these methods is called.
 */
package com.elrevex.enterprisehouse100.unified.welfare;

import com.elrevex.enterprisehouse100.http.BaseBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WelfareBean extends BaseBean {

    public String name;
    //编号
    public String no;
    //生效时间
    public String effectived_at;
    //失效时间
    public String expiried_at;
    //使用范围
    public String rule_type_name;
    //信息
    public String mark;
    //金额
    public double price;
    //满减门槛
    public double full_cut_price;
    //状态
    public String status;
    //允许的支付方式
    public int allow_pay_type;
    //福利券id
    public int id;
    //订单号
    public String order_id;

    /**
     * Scope codes read by isCar and isHotel; null or empty makes both return false.
     */
    public List<String> rule_type;

    /**
     * Returns true only when rule_type holds one to three entries, each entry is taxi, multi_taxi
     * or TaxiOrder, and no code repeats. For example, [taxi, TaxiOrder] is true, while [taxi,
     * taxi], [taxi, hotel] and any list of four or more entries are false.
     */
    public boolean isCar() {
        // The true start value is overwritten on every path, and null or empty rule_type ends
        // false.
        boolean is = true;
        if(rule_type!=null&&rule_type.size()>0) {
            if(rule_type.size()==1) {
                is = "taxi".equals(rule_type.get(0)) || "multi_taxi".equals(rule_type.get(0)) || "TaxiOrder".equals(rule_type.get(0));
            } else if(rule_type.size()==2) {
                boolean flag1 = false,flag2 = false,flag3 = false;
                for (int i = 0; i <rule_type.size() ; i++) {
                    if("taxi".equals(rule_type.get(i))) {
                        flag1 = true;
                    } else if("multi_taxi".equals(rule_type.get(i))) {
                        flag2 = true;
                    } else if("TaxiOrder".equals(rule_type.get(i))) {
                        flag3 = true;
                    }
                }
                // Two entries qualify only if they set two different flags, which means both are
                // taxi codes and they differ.
                if((flag1&&flag2)||(flag1&&flag3)||(flag2&&flag3)) {
                    is = true;
                } else {
                    is = false;
                }
            } else if(rule_type.size()==3) {
                boolean flag1 = false,flag2 = false,flag3 = false;
                for (int i = 0; i <rule_type.size() ; i++) {
                    if("taxi".equals(rule_type.get(i))) {
                        flag1 = true;
                    } else if("multi_taxi".equals(rule_type.get(i))) {
                        flag2 = true;
                    } else if("TaxiOrder".equals(rule_type.get(i))) {
                        flag3 = true;
                    }
                }
                if(flag1&&flag2&&flag3) {
                    is = true;
                } else {
                    is = false;
                }
            } else {
                is = false;
            }
        } else {
            is = false;
        }
        return is;
    }

    /**
     * True for one entry that is hotel or HotelOrder, or for two entries that are exactly those
     * two codes in either order. Three or more entries keep the false start value.
     */
    public boolean isHotel() {
        boolean is = false;
        if(rule_type!=null&&rule_type.size()>0) {
            if(rule_type.size()==1) {
                is = "hotel".equals(rule_type.get(0)) || "HotelOrder".equals(rule_type.get(0));
            } else if(rule_type.size()==2) {
                boolean flag1 = false,flag2 = false;
                for (int i = 0; i <rule_type.size() ; i++) {
                    if("hotel".equals(rule_type.get(i))) {
                        flag1 = true;
                    } else if("HotelOrder".equals(rule_type.get(i))) {
                        flag2 = true;
                    }
                }
                if(flag1&&flag2) {
                    is = true;
                } else {
                    is = false;
                }
            }
        } else {
            is = false;
        }
        return is;
    }

    /**
     * Filters beanList with getCanUse, sorts that copy by price from high to low and returns its
     * first element. The sort is stable, so among equal prices the earliest coupon in beanList
     * wins. beanList's own order is left as it was, but the returned coupon is the same object it
     * holds.
     */
    public static WelfareBean getFavorable(double payPrice,String payType,List<WelfareBean> beanList){
        WelfareBean welfare = new WelfareBean();
        // id -1 marks the result returned when no coupon is usable.
        welfare.id = -1;
        List<WelfareBean> list = getCanUse(payPrice,payType,beanList);
        if(list.size()>0){
            Collections.sort(list, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareByPrice((WelfareBean) lhs,(WelfareBean) rhs);
                        }

                        private int compareByPrice(WelfareBean b1, WelfareBean b2) {
                            // A higher price sorts first; e.g. prices 5, 20, 10 come out as 20,
                            // 10, 5.
                            if(b1.price>b2.price){
                                return -1;
                            } else if(b1.price==b2.price){
                                return 0;
                            } else {
                                return 1;
                            }
                        }
                    });
            welfare = list.get(0);
        }
        return welfare;
    }

    /**
     * Keeps, in input order, coupons whose threshold does not exceed payPrice and whose
     * allow_pay_type fits payType. Company accepts 0 or 2, Own accepts 1 or 2, an empty payType
     * accepts any, and any other payType accepts none. A payPrice of -1 skips the threshold test.
     * Null or empty beanList yields an empty list, never null.
     */
    public static List<WelfareBean> getCanUse(double payPrice, String payType,List<WelfareBean> beanList){
        List<WelfareBean> welfareList = new ArrayList<>();
        if(beanList!=null&&beanList.size()>0){
            for(int i=0;i<beanList.size();i++){
                if(payPrice!=-1){
                    // A threshold equal to the price passes; e.g. payPrice 100 keeps a 100
                    // threshold but drops a 120 one.
                    if(beanList.get(i).full_cut_price<=payPrice){//满减
                        if("Company".equals(payType)){//公司支付
                            if(beanList.get(i).allow_pay_type==0||beanList.get(i).allow_pay_type==2){
                                welfareList.add(beanList.get(i));
                            }
                        }else if("Own".equals(payType)){
                            if(beanList.get(i).allow_pay_type==1||beanList.get(i).allow_pay_type==2){
                                welfareList.add(beanList.get(i));
                            }
                        } else if (StringUtils.isEmpty(payType)){
                            welfareList.add(beanList.get(i));
                        }
                    }
                }else{
                    // Same pay-type rule as the branch above, without the threshold check.
                    if("Company".equals(payType)){//公司支付
                        if(beanList.get(i).allow_pay_type==0||beanList.get(i).allow_pay_type==2){
                            welfareList.add(beanList.get(i));
                        }
                    }else if("Own".equals(payType)){
                        if(beanList.get(i).allow_pay_type==1||beanList.get(i).allow_pay_type==2){
                            welfareList.add(beanList.get(i));
                        }
                    } else if (StringUtils.isEmpty(payType)){
                        welfareList.add(beanList.get(i));
                    }
                }
            }
        }
        return welfareList;
    }

    @Override
    public String toString() {
        // Prints only the fields the selection rules use.
        return "WelfareBean{" +
                "price=" + price +
                ", full_cut_price=" + full_cut_price +
                ", allow_pay_type=" + allow_pay_type +
                '}';
    }

}
