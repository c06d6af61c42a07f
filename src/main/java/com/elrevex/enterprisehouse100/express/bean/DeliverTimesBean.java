/*
 * Response shape for express types and delivery times. Each DataBean carries a business type code,
 * its description, a per-piece price kept as text and a checked flag.
 */
package com.elrevex.enterprisehouse100.express.bean;

/**
 * 快件类型与时效（按寄收地址查询）
 */
public class DeliverTimesBean {

    public static class DataBean {
        /**
         * 快件类型编码，与快件分类的 id 对应
         */
        private String business_type;
        private String business_type_desc;
        /**
         * 每件运费，如 "12.5"
         */
        private String price;
        /**
         * Read by KuaiJianLeiXingAdapter to draw the tick and the blue title. It is plain mutable
         * state changed through setChecked.
         */
        private boolean checked;

        public String getBusiness_type() {
            return business_type;
        }

        public void setBusiness_type(String business_type) {
            this.business_type = business_type;
        }

        public String getBusiness_type_desc() {
            return business_type_desc;
        }

        public void setBusiness_type_desc(String business_type_desc) {
            this.business_type_desc = business_type_desc;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }
}
