/*
 * One priced search result: its outbound trip, a return trip for round trips, and the total price,
 * exposed through getters. TripBean defines trip identity by a private string key built from its
 * segments' flight numbers and departure times. equals and hashCode both use that key, so equal
 * trips collapse in hash-based collections. FlightSegmentsBean and TransitCitiesBean are read-only
 * records, except that the carrier short name can be replaced.
 */
package com.elrevex.enterprisehouse100.flight.international.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 国际机票查询结果中的一个报价：去程（往返时还有返程）及最低价
 */
public class FlightServiceResultBean implements Serializable {
    private String flightCode;   //航班报价编码，验价时使用
    private String cabinLevel;   //舱位等级，如 economy
    private int ry_price;        //含税总价
    private TripBean goTrip;
    /**
     * May be null; TicketDetailAdapter checks it before reading the segments.
     */
    private TripBean backTrip;

    public String getFlightCode() {
        return flightCode;
    }

    public String getCabinLevel() {
        return cabinLevel;
    }

    public int getRy_price() {
        return ry_price;
    }

    public TripBean getGoTrip() {
        return goTrip;
    }

    public TripBean getBackTrip() {
        return backTrip;
    }

    /**
     * 一个行程：各航段及中转城市。航段完全相同的行程视为同一行程
     */
    public static class TripBean implements Serializable {
        /**
         * Minutes held as text, unlike crossDays, which is an int; 750 minutes is 12h30m once
         * formatted.
         */
        private String duration;     //总飞行时间（分钟）
        private int crossDays;       //跨天数
        private List<FlightSegmentsBean> flightSegments;
        private List<TransitCitiesBean> transitCities;

        public String getDuration() {
            return duration;
        }

        public int getCrossDays() {
            return crossDays;
        }

        public List<FlightSegmentsBean> getFlightSegments() {
            return flightSegments;
        }

        public List<TransitCitiesBean> getTransitCities() {
            return transitCities;
        }

        /**
         * Equality ignores duration, crossDays and transit cities. Two trips with the same flights
         * at the same departure times are equal even if those other fields differ.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof TripBean)) return false;
            return segmentKey().equals(((TripBean) obj).segmentKey());
        }

        @Override
        public int hashCode() {
            // Consistent with equals because both come from segmentKey. The key is rebuilt on
            // every call.
            return segmentKey().hashCode();
        }

        // 各航段的航班号和起飞时间，如 "MU5101 2018-01-01 08:00;"
        private String segmentKey() {
            StringBuilder key = new StringBuilder();
            // A null segment list yields an empty key, so all trips without segments compare
            // equal.
            if (flightSegments != null) {
                for (FlightSegmentsBean s : flightSegments) {
                    // Only carrier code, flight number, departure date and departure time enter
                    // the key, and a null field appends the text "null". For carrierCode "AB" and
                    // flightNum "123", each entry starts "AB123 " and ends with ';'. Segment order
                    // matters, so the same flights listed in another order give a different key.
                    key.append(s.carrierCode).append(s.flightNum).append(' ').append(s.depDate).append(' ').append(s.depTime).append(';');
                }
            }
            return key.toString();
        }

        /**
         * 一个航段
         */
        public static class FlightSegmentsBean implements Serializable {
            private String carrierCode;       //航司二字码
            private String carrierShortName;
            private String carrierFullName;
            private String flightNum;
            /**
             * Kept as text; only the string "1" marks a shared flight.
             */
            private String codeShareStatus;   //"1" 为共享航班
            private String planeTypeName;
            private String logo_url;
            private String depCityName;
            private String arrCityName;
            private String depAirportCode;
            private String arrAirportCode;
            private String depAirportName;
            private String arrAirportName;
            private String depTerminal;
            private String arrTerminal;
            /**
             * Date and time are separate strings; TicketDetailAdapter joins them with a space for
             * display.
             */
            private String depDate;           //yyyy-MM-dd
            private String depTime;           //HH:mm
            private String arrDate;
            private String arrTime;
            private String duration;          //飞行时间（分钟）

            public String getCarrierCode() {
                return carrierCode;
            }

            public String getCarrierShortName() {
                return carrierShortName;
            }

            /**
             * The only setter here. It changes display text without affecting TripBean equality,
             * because segmentKey reads carrierCode, not the short name.
             */
            public void setCarrierShortName(String carrierShortName) {
                this.carrierShortName = carrierShortName;
            }

            public String getCarrierFullName() {
                return carrierFullName;
            }

            public String getFlightNum() {
                return flightNum;
            }

            public String getCodeShareStatus() {
                return codeShareStatus;
            }

            public String getPlaneTypeName() {
                return planeTypeName;
            }

            public String getLogo_url() {
                return logo_url;
            }

            public String getDepCityName() {
                return depCityName;
            }

            public String getArrCityName() {
                return arrCityName;
            }

            public String getDepAirportCode() {
                return depAirportCode;
            }

            public String getArrAirportCode() {
                return arrAirportCode;
            }

            public String getDepAirportName() {
                return depAirportName;
            }

            public String getArrAirportName() {
                return arrAirportName;
            }

            public String getDepTerminal() {
                return depTerminal;
            }

            public String getArrTerminal() {
                return arrTerminal;
            }

            public String getDepDate() {
                return depDate;
            }

            public String getDepTime() {
                return depTime;
            }

            public String getArrDate() {
                return arrDate;
            }

            public String getArrTime() {
                return arrTime;
            }

            public String getDuration() {
                return duration;
            }
        }

        /**
         * 中转城市
         */
        public static class TransitCitiesBean implements Serializable {
            private String transitCityName;

            public String getTransitCityName() {
                return transitCityName;
            }
        }
    }
}
