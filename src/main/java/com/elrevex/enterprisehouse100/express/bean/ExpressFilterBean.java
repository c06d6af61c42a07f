/*
 * Holds whether a sender and receiver pair can be served. filter_result holds the verdict as a
 * string, remark gives the reason when the pair is refused, and origincode and destcode are extra
 * strings kept as received.
 */
package com.elrevex.enterprisehouse100.express.bean;

/**
 * 寄收地址是否在收派范围内
 */
public class ExpressFilterBean {

    public static class DataBean {
        /**
         * "2" 为可收派，其他值不可收派，原因见 remark
         */
        private String filter_result;
        private String remark;
        /**
         * The order detail's ServiceOrderBean has origin_code and dest_code fields under matching
         * names.
         */
        private String origincode;
        private String destcode;

        public String getFilter_result() {
            return filter_result;
        }

        public void setFilter_result(String filter_result) {
            this.filter_result = filter_result;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public String getOrigincode() {
            return origincode;
        }

        public void setOrigincode(String origincode) {
            this.origincode = origincode;
        }

        public String getDestcode() {
            return destcode;
        }

        public void setDestcode(String destcode) {
            this.destcode = destcode;
        }
    }
}
