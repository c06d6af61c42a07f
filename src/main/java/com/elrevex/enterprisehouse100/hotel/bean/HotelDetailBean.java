/*
 * Model for a hotel detail: DataBean holds the hotel and its room types, each room type lists its
 * products, and each product carries per-night plans and a cancellation policy. Every nested class
 * is Serializable, so any level can be put in a Bundle or Intent; the outer class has no fields
 * and is not Serializable. Fields are private, and only collected, min_price, show and meal have
 * setters.
 */
package com.elrevex.enterprisehouse100.hotel.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 酒店详情：酒店信息与房型、产品、每日价格
 */
public class HotelDetailBean {

    /**
     * Both fields are object references, so hotel or rooms is null when never set.
     */
    public static class DataBean implements Serializable {
        private HotelBean hotel;
        /**
         * Getters here and below return the stored lists themselves, so changes made through them
         * change this bean.
         */
        private List<RoomsBean> rooms;

        public HotelBean getHotel() {
            return hotel;
        }

        public List<RoomsBean> getRooms() {
            return rooms;
        }

        public static class HotelBean implements Serializable {
            /**
             * An int here, while HotelCollect keeps a hotel id as a String.
             */
            private int id;
            private String name;
            private String address;
            private String phone;
            private String city;
            private String district;
            private String intro;
            private String image_url;
            /**
             * Coordinates are strings, so any parsing, and handling of empty or bad text, falls to
             * the code that reads them.
             */
            private String latitude;
            private String longitude;
            private double score;
            /**
             * Boxed, so a missing value can be held as null; getStar never passes that null on.
             */
            private Integer star;
            private boolean collected;
            /**
             * 报价来源，如 ctrip_hotel
             */
            private List<String> sources;

            public int getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getAddress() {
                return address;
            }

            public String getPhone() {
                return phone;
            }

            public String getCity() {
                return city;
            }

            public String getDistrict() {
                return district;
            }

            public String getIntro() {
                return intro;
            }

            public String getImage_url() {
                return image_url;
            }

            public String getLatitude() {
                return latitude;
            }

            public String getLongitude() {
                return longitude;
            }

            public double getScore() {
                return score;
            }

            public Integer getStar() {
                // Maps null to 0, e.g. a null star gives 0 and a star of 4 gives 4.
                return star == null ? 0 : star;
            }

            public boolean isCollected() {
                return collected;
            }

            public void setCollected(boolean collected) {
                this.collected = collected;
            }

            public List<String> getSources() {
                return sources;
            }
        }

        public static class RoomsBean implements Serializable {
            private String room_type_name;
            private String area;
            private String floor;
            private String bathroom;
            /**
             * A list of urls, while HotelBean keeps a single image_url.
             */
            private List<String> image_urls;
            /**
             * A flag of its own; it is not derived from the products or their room counts.
             */
            private boolean sale_out;
            /**
             * A stored string, separate from getCalculatorMinPrice, which is computed from the
             * current products; nothing here keeps the two in step.
             */
            private String min_price;
            private List<ProductsBean> products;
            /**
             * 列表中是否展开产品
             */
            private boolean show;

            public String getRoom_type_name() {
                return room_type_name;
            }

            public String getArea() {
                return area;
            }

            public String getFloor() {
                return floor;
            }

            public String getBathroom() {
                return bathroom;
            }

            public List<String> getImage_urls() {
                return image_urls;
            }

            public boolean isSale_out() {
                return sale_out;
            }

            public String getMin_price() {
                return min_price;
            }

            public void setMin_price(String min_price) {
                this.min_price = min_price;
            }

            public List<ProductsBean> getProducts() {
                return products;
            }

            public boolean isShow() {
                return show;
            }

            public void setShow(boolean show) {
                this.show = show;
            }

            /**
             * 剩余产品中的最低价，没有产品时为0
             */
            public double getCalculatorMinPrice() {
                // Stays 0 when products is null or empty.
                double min = 0;
                if (products != null) {
                    for (int i = 0; i < products.size(); i++) {
                        double price = products.get(i).getPrice();
                        // i == 0 seeds min with the first price so the starting 0 never wins, e.g.
                        // prices 320, 288, 350 give 320, then 288, and 288 stays.
                        if (i == 0 || price < min) {
                            min = price;
                        }
                    }
                }
                return min;
            }

            public static class ProductsBean implements Serializable {
                private String room_type_id;
                private String rate_type_id;
                private String rate_type_name;
                private String meal;
                /**
                 * bed_type is a single string and bed_types a list of name and code pairs; both
                 * are stored and neither is derived from the other.
                 */
                private String bed_type;
                private List<BedTypesBean> bed_types;
                private String wifi;
                private String broadnet;
                private String window;
                private String capacity;
                private String customer_types;
                private String supplier_code;
                private String source;
                private String booking_notice;
                /**
                 * Arrival start and end times are strings; no time parsing happens in this class.
                 */
                private String arrival_start_time;
                private String arrival_end_time;
                /**
                 * HotelRoomTypeAdapter2 shows its apply label only when this is false.
                 */
                private boolean timely;
                private boolean can_book;
                private boolean is_abroad_price;
                /**
                 * One price per product: getCalculatorMinPrice compares these, and
                 * HotelRoomTypeAdapter2 shows it after "¥" through StringUtils.formatPrice.
                 */
                private double price;
                /**
                 * 最多可订房间数，-1 不限
                 */
                private int minRoomNums;
                /**
                 * A product has its own policy and each plan has another; nothing in this class
                 * ties them together.
                 */
                private CancelPolicyBean cancel_policy;
                /**
                 * Plan prices and settle prices are separate from the product's single price
                 * field.
                 */
                private List<PlansBean> plans;

                public String getRoom_type_id() {
                    return room_type_id;
                }

                public String getRate_type_id() {
                    return rate_type_id;
                }

                public String getRate_type_name() {
                    return rate_type_name;
                }

                public String getMeal() {
                    return meal;
                }

                /**
                 * The one ProductsBean setter; each PlansBean has its own meal, meal_type and
                 * meal_num_code, which this does not touch.
                 */
                public void setMeal(String meal) {
                    this.meal = meal;
                }

                public String getBed_type() {
                    return bed_type;
                }

                public List<BedTypesBean> getBed_types() {
                    return bed_types;
                }

                public String getWifi() {
                    return wifi;
                }

                public String getBroadnet() {
                    return broadnet;
                }

                public String getWindow() {
                    return window;
                }

                public String getCapacity() {
                    return capacity;
                }

                public String getCustomer_types() {
                    return customer_types;
                }

                public String getSupplier_code() {
                    return supplier_code;
                }

                public String getSource() {
                    return source;
                }

                public String getBooking_notice() {
                    return booking_notice;
                }

                public String getArrival_start_time() {
                    return arrival_start_time;
                }

                public String getArrival_end_time() {
                    return arrival_end_time;
                }

                public boolean isTimely() {
                    return timely;
                }

                public boolean isCan_book() {
                    return can_book;
                }

                public boolean isIs_abroad_price() {
                    return is_abroad_price;
                }

                public double getPrice() {
                    return price;
                }

                public int getMinRoomNums() {
                    return minRoomNums;
                }

                public CancelPolicyBean getCancel_policy() {
                    return cancel_policy;
                }

                public List<PlansBean> getPlans() {
                    return plans;
                }

                public static class BedTypesBean implements Serializable {
                    private String name;
                    private String code;

                    public String getName() {
                        return name;
                    }

                    public String getCode() {
                        return code;
                    }
                }

                /**
                 * Shared by products and plans, so the same fields describe both levels.
                 */
                public static class CancelPolicyBean implements Serializable {
                    /**
                     * A primitive, so it reads false when never set.
                     */
                    private boolean allowed;
                    private String time_limit;
                    private String penalty_type;
                    private String penalty_type_name;
                    /**
                     * Stored as given; no range or scale is applied here.
                     */
                    private double penalty_percent;

                    public boolean isAllowed() {
                        return allowed;
                    }

                    public String getTime_limit() {
                        return time_limit;
                    }

                    public String getPenalty_type() {
                        return penalty_type;
                    }

                    public String getPenalty_type_name() {
                        return penalty_type_name;
                    }

                    public double getPenalty_percent() {
                        return penalty_percent;
                    }
                }

                /**
                 * 一晚的价格
                 */
                public static class PlansBean implements Serializable {
                    /**
                     * A string; no date parsing happens in this class.
                     */
                    private String date;
                    private double price;
                    /**
                     * Kept beside price; this class does no arithmetic between them.
                     */
                    private double settle_price;
                    private String meal;
                    private String meal_type;
                    private String meal_num_code;
                    /**
                     * Per-plan room count as an int, 0 when never set.
                     */
                    private int room_nums;
                    /**
                     * Each night can carry its own policy, separate from the product's
                     * cancel_policy.
                     */
                    private CancelPolicyBean cancel_policy;

                    public String getDate() {
                        return date;
                    }

                    public double getPrice() {
                        return price;
                    }

                    public double getSettle_price() {
                        return settle_price;
                    }

                    public String getMeal() {
                        return meal;
                    }

                    public String getMeal_type() {
                        return meal_type;
                    }

                    public String getMeal_num_code() {
                        return meal_num_code;
                    }

                    public int getRoom_nums() {
                        return room_nums;
                    }

                    public CancelPolicyBean getCancel_policy() {
                        return cancel_policy;
                    }
                }
            }
        }
    }
}
