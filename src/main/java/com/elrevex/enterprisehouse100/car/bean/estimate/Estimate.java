/*
 * One provider's estimate, pairing a price block with a fastest-pickup block. Each part has its
 * own toString, and the outer toString nests them.
 */
package com.elrevex.enterprisehouse100.car.bean.estimate;

import java.io.Serializable;

/**
 * 单个服务商的预估结果：价格和最快接驾时间
 */
public class Estimate implements Serializable {

    /**
     * Both parts start as null, and toString then prints null for a missing part.
     */
    public EstimatePrice estimate_price;
    public MinDuration min_duration;

    @Override
    public String toString() {
        return "Estimate{" +
                "estimate_price=" + estimate_price +
                ", min_duration=" + min_duration +
                '}';
    }

    public static class EstimatePrice implements Serializable {
        //预估价
        public double price;
        //优惠后价格，favourable 为 true 时使用
        public double real_price;
        public boolean favourable;

        @Override
        public String toString() {
            return "EstimatePrice{price=" + price + ", real_price=" + real_price + ", favourable=" + favourable + '}';
        }
    }

    /**
     * min_duration is kept as the text received, not as a number.
     */
    public static class MinDuration implements Serializable {
        //附近是否有车
        public boolean has_car;
        //最快接驾分钟数
        public String min_duration;

        @Override
        public String toString() {
            return "MinDuration{has_car=" + has_car + ", min_duration='" + min_duration + '\'' + '}';
        }
    }
}
