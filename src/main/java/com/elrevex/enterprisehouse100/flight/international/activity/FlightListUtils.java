/*
 * Sorts, filters and formats international flight search results for display. sortFlights orders
 * results by a mode: direct flights before transit ones, price, or departure time. filterFlights
 * narrows results by the enabled criteria and keeps their order. The remaining methods turn raw
 * codes and names into display text, calendar dates and logo resource ids. Both list methods read
 * one leg of each result, picked by tripType: 0 means the outbound trip and any other value the
 * return trip. sortFlights can reorder the list passed to it, while filterFlights builds new lists
 * and leaves its input unchanged.
 */
package com.elrevex.enterprisehouse100.flight.international.activity;

import android.text.TextUtils;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightServiceResultBean;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Only static methods and no fields, so calls share no state and can be made in any order.
 */
public class FlightListUtils {
    /**
     * Returns a new list ordered by the mode in checkBoxId: 0 groups direct and transit flights, 1
     * sorts by price, 2 sorts by departure time of the chosen leg, and any other value keeps the
     * incoming order. isCheck flips the result: in mode 0 it puts the transit group first, and in
     * the other modes it reverses the whole list. Modes 1 and 2 and the reverse work on the
     * caller's list itself, so the flights argument is reordered as well as copied; mode 0 only
     * reorders its own group lists.
     */
    public static List<FlightServiceResultBean> sortFlights(List<FlightServiceResultBean> flights, int checkBoxId,
                                                            boolean isCheck, int tripType) {
        // Result list; every mode returns this fresh list, never the flights argument itself.
        List<FlightServiceResultBean> tmpFlights = new ArrayList<>();
        if (checkBoxId == 0) {
            List<FlightServiceResultBean> noTransitFlights = new ArrayList<>();
            List<FlightServiceResultBean> transitFlights = new ArrayList<>();
            transitFlights.clear();
            noTransitFlights.clear();
            // Splits by whether the chosen leg lists any transit city; a null list counts the same
            // as an empty one, so such a flight goes into the direct group. Example: with A
            // direct, B with one transit city and C direct, the groups become [A, C] and [B], each
            // in input order until sorted.
            for (int i = 0; i < flights.size(); i++) {
                // tripType 0 reads the outbound leg; every other value, not only 1, reads the
                // return leg.
                if (tripType == 0) {
                    if (flights.get(i).getGoTrip().getTransitCities() != null && flights.get(i).getGoTrip().getTransitCities().size() > 0) {
                        transitFlights.add(flights.get(i));
                    } else {
                        noTransitFlights.add(flights.get(i));
                    }

                } else {
                    if (flights.get(i).getBackTrip().getTransitCities() != null && flights.get(i).getBackTrip().getTransitCities().size() > 0) {
                        transitFlights.add(flights.get(i));
                    } else {
                        noTransitFlights.add(flights.get(i));
                    }

                }

            }
            // Each group is sorted by price on its own, so a cheap transit flight never moves
            // above a direct one when direct flights come first.
            if (transitFlights.size() > 0) {//转机航班
                sortByPrice(transitFlights);
            }
            if (noTransitFlights.size() > 0) {//直飞航班
                sortByPrice(noTransitFlights);
            }
            tmpFlights.clear();
            // Example: direct flights priced 900 and 600 and a transit flight priced 500 give
            // [600, 900, 500] when isCheck is false and [500, 600, 900] when it is true; each
            // group stays ascending either way.
            if (isCheck) {
                tmpFlights.addAll(transitFlights);
                tmpFlights.addAll(noTransitFlights);
            } else {
                tmpFlights.addAll(noTransitFlights);
                tmpFlights.addAll(transitFlights);
            }
        } else {
            // 价格
            if (checkBoxId == 1) {
                sortByPrice(flights);
            } else if (checkBoxId == 2) {// 起飞
                sortByDepartureTime(flights, tripType);
            }
            // Reversal turns ascending order into descending: prices 800, 500, 650 are sorted to
            // 500, 650, 800 and, with isCheck, returned as 800, 650, 500. With a checkBoxId other
            // than 0, 1 or 2 nothing is sorted, and isCheck simply reverses the input order.
            if (isCheck) {
                Collections.reverse(flights);
                tmpFlights.addAll(flights);
            } else {
                tmpFlights.addAll(flights);
            }
        }

        return tmpFlights;
    }


    /**
     * 按照起飞时间排序（从早到晚）
     *
     * @param flights
     */
    private static void sortByDepartureTime(List<FlightServiceResultBean> flights, int tripType) {

        // Bubble sort on the first segment's departure time, converted by DateUtils.toMinutes.
        // Each pass j moves the latest remaining flight to position size-1-j, so the inner bound
        // shrinks by one per pass. Only a strictly later time causes a swap, so flights leaving at
        // the same minute keep their relative order. An empty or one-element list skips the outer
        // loop, because size-1 is at most 0.
        for (int j = 0; j < flights.size() - 1; j++) {
            for (int i = 0; i < flights.size() - 1 - j; i++) {
                // Every flight needs at least one segment on the chosen leg, because get(0) is
                // read without a size check.
                if (tripType == 0) {
                    // Example: when times convert to 540 and 485 minutes, the pair is swapped so
                    // the 485 flight comes first.
                    if (DateUtils.toMinutes(flights.get(i).getGoTrip().getFlightSegments().get(0).getDepTime()) >
                            DateUtils.toMinutes(flights.get(i + 1).getGoTrip().getFlightSegments().get(0).getDepTime())) {
                        FlightServiceResultBean temp = flights.get(i);
                        flights.set(i, flights.get(i + 1));
                        flights.set(i + 1, temp);
                    }
                } else {
                    if (DateUtils.toMinutes(flights.get(i).getBackTrip().getFlightSegments().get(0).getDepTime()) >
                            DateUtils.toMinutes(flights.get(i + 1).getBackTrip().getFlightSegments().get(0).getDepTime())) {
                        FlightServiceResultBean temp = flights.get(i);
                        flights.set(i, flights.get(i + 1));
                        flights.set(i + 1, temp);
                    }
                }

            }
        }
    }

    /**
     * 按价格排序
     *
     * @param flights
     */
    private static void sortByPrice(List<FlightServiceResultBean> flights) {

        // Same bubble sort as the departure sort, keyed on getRy_price and working in place on the
        // list it is given: a group copy in mode 0, or the caller's list in mode 1. Equal prices
        // are never swapped, so ties keep input order. Example: [650, 500, 650] becomes [500, 650,
        // 650] after the first pass, with the two 650 entries in their original order.
        for (int j = 0; j < flights.size() - 1; j++) {
            for (int i = 0; i < flights.size() - 1 - j; i++) {
                if (flights.get(i).getRy_price() > flights.get(i + 1).getRy_price()) {
                    FlightServiceResultBean temp = flights.get(i);
                    flights.set(i, flights.get(i + 1));
                    flights.set(i + 1, temp);
                }
            }
        }
    }

    /**
     * 筛选航班
     *
     * @param oldFlights     航班数据
     * @param isDirectly     是否直飞
     * @param departTimeList 起飞时间
     * @param arriveTimeList 到达时间
     * @param departCityList 起飞机场
     * @param arriveCityList 到达机场
     *
     * @param transferCityList 经停城市
     */

    public static List<FlightServiceResultBean> filterFlights(List<FlightServiceResultBean> oldFlights, boolean isDirectly, String departTimeList,
                                                              String arriveTimeList, String departCityList, String arriveCityList,
                                                              String carrierList, String transferCityList, int tripType) {
        // Runs up to seven stages in a fixed order; each runs only when its argument is non-empty,
        // or, for the direct stage, when isDirectly is true. A flight must pass every enabled
        // stage to remain, and relative order is kept throughout. Each stage copies survivors into
        // filterFlights, moves them back into tempFlight and clears filterFlights, so the next
        // stage starts from the narrowed list with an empty buffer.
        List<FlightServiceResultBean> tempFlight = new ArrayList<>();
        List<FlightServiceResultBean> filterFlights = new ArrayList<>();
        tempFlight.clear();
        // tempFlight is a working copy, so oldFlights itself is not changed; with no stage
        // enabled, the result is simply a copy of it.
        tempFlight.addAll(oldFlights);
        if (isDirectly) {
            for (int i = 0; i < tempFlight.size(); i++) {
                if (tripType == 0) {
                    // Direct here means exactly one segment on the chosen leg; this test does not
                    // look at transit cities.
                    if (tempFlight.get(i).getGoTrip().getFlightSegments().size() == 1) {
                        // Reads oldFlights while testing tempFlight; the indexes match only
                        // because tempFlight is still an exact copy of oldFlights, so this stage
                        // has to stay first.
                        filterFlights.add(oldFlights.get(i));
                    }
                } else {
                    if (tempFlight.get(i).getBackTrip().getFlightSegments().size() == 1) {
                        filterFlights.add(oldFlights.get(i));
                    }
                }
            }
            tempFlight.clear();
            tempFlight.addAll(filterFlights);
            filterFlights.clear();
        }
        // A text match rather than a list match: a flight passes if any segment's departure
        // airport name occurs anywhere in departCityList, so the argument can hold several names
        // joined by any separator. Example: with "X,Y", a flight whose second segment departs from
        // Y passes, and break stops at the first hit so the flight is added once.
        if (!TextUtils.isEmpty(departCityList)) {
            for (int i = 0; i < tempFlight.size(); i++) {
                if (tripType == 0) {
                    for (int k = 0; k < tempFlight.get(i).getGoTrip().getFlightSegments().size(); k++) {
                        // Because contains tests substrings, an airport name that appears inside a
                        // longer name in the list also matches.
                        if (departCityList.contains(tempFlight.get(i).getGoTrip().getFlightSegments().get(k).getDepAirportName())) {
                            filterFlights.add(tempFlight.get(i));
                            break;
                        }
                    }
                } else {
                    for (int k = 0; k < tempFlight.get(i).getBackTrip().getFlightSegments().size(); k++) {
                        if (departCityList.contains(tempFlight.get(i).getBackTrip().getFlightSegments().get(k).getDepAirportName())) {
                            filterFlights.add(tempFlight.get(i));
                            break;
                        }
                    }
                }

            }
            tempFlight.clear();
            tempFlight.addAll(filterFlights);
            filterFlights.clear();
        }
        // Same any-segment substring rule on each segment's arrival airport, so an airport where
        // the trip lands mid-route counts as well as the final destination.
        if (!TextUtils.isEmpty(arriveCityList)) {
            for (int i = 0; i < tempFlight.size(); i++) {
                if (tripType == 0) {
                    for (int k = 0; k < tempFlight.get(i).getGoTrip().getFlightSegments().size(); k++) {
                        if (arriveCityList.contains(tempFlight.get(i).getGoTrip().getFlightSegments().get(k).getArrAirportName())) {
                            filterFlights.add(tempFlight.get(i));
                            break;
                        }
                    }
                } else {
                    for (int k = 0; k < tempFlight.get(i).getBackTrip().getFlightSegments().size(); k++) {
                        if (arriveCityList.contains(tempFlight.get(i).getBackTrip().getFlightSegments().get(k).getArrAirportName())) {
                            filterFlights.add(tempFlight.get(i));
                            break;
                        }
                    }
                }
            }
            tempFlight.clear();
            tempFlight.addAll(filterFlights);
            filterFlights.clear();
        }
        // Passes a flight if any segment's carrier short name appears in carrierList, so an
        // itinerary that mixes carriers passes when any one of them is selected.
        if (!TextUtils.isEmpty(carrierList)) {
            for (int i = 0; i < tempFlight.size(); i++) {
                if (tripType == 0) {
                    for (int k = 0; k < tempFlight.get(i).getGoTrip().getFlightSegments().size(); k++) {
                        if (carrierList.contains(tempFlight.get(i).getGoTrip().getFlightSegments().get(k).getCarrierShortName())) {
                            filterFlights.add(tempFlight.get(i));
                            break;
                        }

                    }
                } else {
                    for (int k = 0; k < tempFlight.get(i).getBackTrip().getFlightSegments().size(); k++) {
                        if (carrierList.contains(tempFlight.get(i).getBackTrip().getFlightSegments().get(k).getCarrierShortName())) {
                            filterFlights.add(tempFlight.get(i));
                            break;
                        }
                    }
                }

            }
            tempFlight.clear();
            tempFlight.addAll(filterFlights);
            filterFlights.clear();
        }
        // Expects the form "start-end", split on '-'. A value without a '-' leaves only one
        // element, and departTimeArray[1] then throws ArrayIndexOutOfBoundsException. The start
        // is inclusive and the end exclusive, so a flight on a boundary falls in the later range.
        if (!TextUtils.isEmpty(departTimeList)) {
            String[] departTimeArray = departTimeList.split("-");
            // Only the first segment's departure is tested, so the range applies to when the trip
            // starts, not to later connections. Example: bounds converting to 360 and 720 minutes
            // keep a flight at 360 and drop one at 720.
            for (int i = 0; i < tempFlight.size(); i++) {
                if (tripType == 0) {
                    if (DateUtils.toMinutes(departTimeArray[0]) <= DateUtils.toMinutes(tempFlight.get(i).getGoTrip().getFlightSegments().get(0).getDepTime()) &&
                            DateUtils.toMinutes(departTimeArray[1]) > DateUtils.toMinutes(tempFlight.get(i).getGoTrip().getFlightSegments().get(0).getDepTime())) {
                        filterFlights.add(tempFlight.get(i));
                    }
                } else {
                    if (DateUtils.toMinutes(departTimeArray[0]) <= DateUtils.toMinutes(tempFlight.get(i).getBackTrip().getFlightSegments().get(0).getDepTime()) &&
                            DateUtils.toMinutes(departTimeArray[1]) > DateUtils.toMinutes(tempFlight.get(i).getBackTrip().getFlightSegments().get(0).getDepTime())) {
                        filterFlights.add(tempFlight.get(i));
                    }
                }

            }
            tempFlight.clear();
            tempFlight.addAll(filterFlights);
            filterFlights.clear();
        }
        if (!TextUtils.isEmpty(arriveTimeList)) {
            // Same "start-end" form and bounds as the departure filter. Here it is
            // tested against the last segment's arrival, the moment the trip finally lands.
            String[] arriveTimeArray = arriveTimeList.split("-");
            // Example: for a leg of three segments the index is size-1 = 2, the third segment;
            // like the departure stage, this one needs at least one segment on the leg.
            for (int i = 0; i < tempFlight.size(); i++) {
                if (tripType == 0) {
                    if (DateUtils.toMinutes(arriveTimeArray[0]) <= DateUtils.toMinutes(tempFlight.get(i).getGoTrip().getFlightSegments().get(tempFlight.get(i).getGoTrip().getFlightSegments().size() - 1).getArrTime()) &&
                            DateUtils.toMinutes(arriveTimeArray[1]) > DateUtils.toMinutes(tempFlight.get(i).getGoTrip().getFlightSegments().get(tempFlight.get(i).getGoTrip().getFlightSegments().size() - 1).getArrTime())) {
                        filterFlights.add(tempFlight.get(i));
                    }
                } else {
                    if (DateUtils.toMinutes(arriveTimeArray[0]) <= DateUtils.toMinutes(tempFlight.get(i).getBackTrip().getFlightSegments().get(tempFlight.get(i).getBackTrip().getFlightSegments().size() - 1).getArrTime()) &&
                            DateUtils.toMinutes(arriveTimeArray[1]) > DateUtils.toMinutes(tempFlight.get(i).getBackTrip().getFlightSegments().get(tempFlight.get(i).getBackTrip().getFlightSegments().size() - 1).getArrTime())) {
                        filterFlights.add(tempFlight.get(i));
                    }
                }

            }
            tempFlight.clear();
            tempFlight.addAll(filterFlights);
            filterFlights.clear();
        }
        // Matches transit city names rather than segments. The null check in the loop condition
        // ends the loop at once for a leg with no transit list, so such a flight, like one with an
        // empty list, is dropped whenever this stage is active.
        if (!TextUtils.isEmpty(transferCityList)) {
            for (int i = 0; i < tempFlight.size(); i++) {
                if (tripType == 0) {
                    for (int k = 0; tempFlight.get(i).getGoTrip().getTransitCities() != null && k < tempFlight.get(i).getGoTrip().getTransitCities().size(); k++) {
                        if (transferCityList.contains(tempFlight.get(i).getGoTrip().getTransitCities().get(k).getTransitCityName())) {
                            filterFlights.add(tempFlight.get(i));
                            break;
                        }
                    }
                } else {
                    for (int k = 0; tempFlight.get(i).getBackTrip().getTransitCities() != null && k < tempFlight.get(i).getBackTrip().getTransitCities().size(); k++) {
                        if (transferCityList.contains(tempFlight.get(i).getBackTrip().getTransitCities().get(k).getTransitCityName())) {
                            filterFlights.add(tempFlight.get(i));
                            break;
                        }
                    }
                }
            }
            tempFlight.clear();
            tempFlight.addAll(filterFlights);
            filterFlights.clear();
        }

        // The returned list is the working copy itself, holding the survivors of every enabled
        // stage in their original relative order.
        return tempFlight;

    }

    /**
     * Maps a cabin code to its Chinese display label by exact, case-sensitive comparison. Null,
     * empty and unrecognized codes all fall back to the economy label, so the result is never
     * empty. Example: "business" gives the business label, but "Business" gives economy.
     */
    public static String getCabinName(String cabinCode) {
        String cabinName;
        if (TextUtils.isEmpty(cabinCode)) {
            cabinName = "经济舱";
        } else if ("economy".equals(cabinCode)) {
            cabinName = "经济舱";
        } else if ("PremiumEconomy".equals(cabinCode)) {
            cabinName = "豪华经济舱";
        } else if ("business".equals(cabinCode)) {
            cabinName = "商务舱";
        } else if ("first".equals(cabinCode)) {
            cabinName = "头等舱";
        } else {
            cabinName = "经济舱";
        }
        return cabinName;
    }


    /**
     * Rewrites a compact duration into Chinese units by replacing every "h" with the hours word
     * and every "m" with the minutes word, so "2h35m" becomes "2小时35分钟". Every occurrence is
     * replaced, not only unit suffixes, and input that StringUtils.isEmpty accepts yields an empty
     * string.
     */
    public static String formatDuration(String duration) {
        if (StringUtils.isEmpty(duration)) {
            duration = "";
        } else {
            if (duration.contains("h")) {
                duration = duration.replace("h", "小时");
            }
            // The hour step inserts no "m", so this step changes only the minute markers and any
            // other "m" already in the input.
            if (duration.contains("m")) {
                duration = duration.replace("m", "分钟");
            }
        }
        return duration;
    }

    /**
     * Turns a "year-month-day" string, optionally followed by a space and a time part, into a
     * CalendarDate. Input that fails StringUtils.isDateFormat, or whose date part does not split
     * into exactly three dash-separated parts, yields null, so callers must check the result.
     */
    public static CalendarDate parseDate(String date) {

        if (StringUtils.isDateFormat(date)) {

            if (date.contains(" ")) {
                // Keeps only the text before the first space, so the time part is dropped and a
                // value shaped "yyyy-MM-dd HH:mm" is read as its date alone.
                String newdata = date.split(" ")[0];
                String[] dateTime = newdata.split("-");
                if (dateTime.length == 3) {
                    // Integer.valueOf parses decimal, so zero-padded parts such as "03" become 3;
                    // a non-numeric part throws NumberFormatException instead of yielding null.
                    // The month is passed on as written, not shifted to zero-based.
                    int year = Integer.valueOf(dateTime[0]);
                    int month = Integer.valueOf(dateTime[1]);
                    int day = Integer.valueOf(dateTime[2]);
                    CalendarDate calendarDate = new CalendarDate(year, month, day);
                    return calendarDate;
                }
            } else {
                // Same parsing for a value with no time part; the two branches differ only in the
                // split that comes before it.
                String[] dateTime = date.split("-");
                if (dateTime.length == 3) {
                    int year = Integer.valueOf(dateTime[0]);
                    int month = Integer.valueOf(dateTime[1]);
                    int day = Integer.valueOf(dateTime[2]);
                    CalendarDate calendarDate = new CalendarDate(year, month, day);
                    return calendarDate;
                }
            }
        }
        return null;
    }

    /**
     * Maps a two-letter travel document code to its Chinese display name; for example, "PP" gives
     * the passport name and "NI" the identity card name. The switch compares exactly, so lowercase
     * codes and any code outside the six cases return an empty string, as does empty input.
     */
    public static String getCardTypeName(String cardType) {
        String cardTypeName;
        if (StringUtils.isEmpty(cardType)) {
            cardTypeName = "";
        } else {
            switch (cardType) {
                case "PP":
                    cardTypeName = "护照";
                    break;
                case "NI":
                    cardTypeName = "身份证";
                    break;
                case "HX":
                    cardTypeName = "回乡证";
                    break;
                case "TW":
                    cardTypeName = "台湾通行证";
                    break;
                case "TB":
                    cardTypeName = "台胞证";
                    break;
                case "GA":
                    cardTypeName = "港澳通行证";
                    break;
                default:
                    cardTypeName = "";
            }
        }
        return cardTypeName;
    }

    /**
     * 获取航空公司图标
     */
    public static int getAirlineLogo(String airline) {
        // Default logo, returned for empty input and for any name that no branch below matches.
        int airlineLogo = R.mipmap.airline_logo_default;
        if (TextUtils.isEmpty(airline)) {
            return airlineLogo;
        }
        // Branches are tried top to bottom and the first match wins, so a name that contains the
        // keys of two branches gets the earlier branch's logo. A broad key placed high in the
        // chain can therefore capture names meant for later branches. Most tests are substring
        // checks with contains; the few equals checks need the whole name to match exactly.
        if (airline.contains("美国")) {
            airlineLogo = R.mipmap.airline_logo_aal;
        } else if (airline.contains("韩亚")) {
            airlineLogo = R.mipmap.airline_logo_aar;
        } else if (airline.contains("加拿大航空")) {
            airlineLogo = R.mipmap.airline_logo_aca;
        } else if (airline.equals("俄罗斯国际航空") || airline.equals("俄罗斯航空")) {
            airlineLogo = R.mipmap.airline_logo_afl;
        } else if (airline.contains("法国航空")) {
            airlineLogo = R.mipmap.airline_logo_afr;
        } else if (airline.contains("澳门")) {
            airlineLogo = R.mipmap.airline_logo_amu;
        } else if (airline.contains("全日空")) {
            airlineLogo = R.mipmap.airline_logo_ana;
        } else if (airline.contains("乐桃")) {
            airlineLogo = R.mipmap.airline_logo_apj;
        } else if (airline.contains("亚洲")) {
            airlineLogo = R.mipmap.airline_logo_axm;
        } else if (airline.contains("中华")) {
            airlineLogo = R.mipmap.airline_logo_cal;
        } else if (airline.contains("香港航空")) {
            airlineLogo = R.mipmap.airline_logo_crk;
        } else if (airline.contains("达美")) {
            airlineLogo = R.mipmap.airline_logo_dal;
        } else if (airline.contains("汉莎")) {
            airlineLogo = R.mipmap.airline_logo_dlh;
        } else if (airline.contains("长荣")) {
            airlineLogo = R.mipmap.airline_logo_eva;
        } else if (airline.contains("国泰")) {
            airlineLogo = R.mipmap.airline_logo_hda;
        } else if (airline.contains("越南航空")) {
            airlineLogo = R.mipmap.airline_logo_hvn;
        } else if (airline.contains("日本航空") || airline.equals("日本国际航空")) {
            airlineLogo = R.mipmap.airline_logo_jal;
        } else if (airline.contains("真航空")) {
            airlineLogo = R.mipmap.airline_logo_jna;
        } else if (airline.contains("捷星")) {
            airlineLogo = R.mipmap.airline_logo_jst;
        } else if (airline.contains("大韩")) {
            airlineLogo = R.mipmap.airline_logo_kal;
        } else if (airline.contains("荷兰皇家航空")) {
            airlineLogo = R.mipmap.airline_logo_klm;
        } else if (airline.contains("马来西亚")) {
            airlineLogo = R.mipmap.airline_logo_mas;
        } else if (airline.contains("菲律宾")) {
            airlineLogo = R.mipmap.airline_logo_pal;
        } else if (airline.contains("澳洲")) {
            airlineLogo = R.mipmap.airline_logo_qfa;
        } else if (airline.contains("新加坡")) {
            airlineLogo = R.mipmap.airline_logo_sia;
        } else if (airline.contains("泰国国际航空")) {
            airlineLogo = R.mipmap.airline_logo_tha;
        } else if (airline.contains("土耳其")) {
            airlineLogo = R.mipmap.airline_logo_thy;
        } else if (airline.contains("阿联")) {
            airlineLogo = R.mipmap.airline_logo_uae;
        } else if (airline.contains("美联")) {
            airlineLogo = R.mipmap.airline_logo_ual;
        } else if (airline.contains("立荣")) {
            airlineLogo = R.mipmap.airline_logo_lirong;
        } else if (airline.contains("华信")) {
            airlineLogo = R.mipmap.airline_logo_mda;
        } else if (airline.contains("北欧")) {
            airlineLogo = R.mipmap.airline_logo_sas;
        } else if (airline.contains("越捷")) {
            airlineLogo = R.mipmap.airline_logo_vjc;
        } else if (airline.contains("印度航空")) {
            airlineLogo = R.mipmap.airline_logo_aic;
        } else if (airline.contains("斯里兰卡")) {
            airlineLogo = R.mipmap.airline_logo_alk;
        } else if (airline.contains("墨西哥国际")) {
            airlineLogo = R.mipmap.airline_logo_amx;
        } else if (airline.contains("新西兰")) {
            airlineLogo = R.mipmap.airline_logo_anz;
        } else if (airline.contains("奥地利")) {
            airlineLogo = R.mipmap.airline_logo_aua;
        } else if (airline.contains("意大利")) {
            airlineLogo = R.mipmap.airline_logo_aza;
        } else if (airline.contains("阿提哈德")) {
            airlineLogo = R.mipmap.airline_logo_etd;
        } else if (airline.contains("埃塞尔比亚")) {
            airlineLogo = R.mipmap.airline_logo_eth;
        } else if (airline.contains("芬兰航空")) {
            airlineLogo = R.mipmap.airline_logo_fin;
        } else if (airline.contains("西班牙国家")) {
            airlineLogo = R.mipmap.airline_logo_ibe;
        } else if (airline.contains("马汉航空")) {
            airlineLogo = R.mipmap.airline_logo_irm;
        } else if (airline.contains("肯尼亚")) {
            airlineLogo = R.mipmap.airline_logo_kqa;
        } else if (airline.contains("卡塔尔")) {
            airlineLogo = R.mipmap.airline_logo_qtr;
        } else if (airline.contains("瑞士国际")) {
            airlineLogo = R.mipmap.airline_logo_swr;
        } else if (airline.contains("维珍航空")) {
            airlineLogo = R.mipmap.airline_logo_vir;
        } else if (airline.contains("英国航空")) {
            airlineLogo = R.mipmap.airline_logo_baw;
        } else if (airline.contains("宿务太平洋")) {
            airlineLogo = R.mipmap.airline_logo_ceb;
        } else if (airline.contains("巴拿马")) {
            airlineLogo = R.mipmap.airline_logo_cmp;
        } else if (airline.contains("阿根廷航空")) {
            airlineLogo = R.mipmap.airline_logo_eze;
        } else if (airline.contains("边疆航空")) {
            airlineLogo = R.mipmap.airline_logo_fft;
        } else if (airline.contains("捷蓝航空")) {
            airlineLogo = R.mipmap.airline_logo_jbu;
        } else if (airline.contains("智利航空")) {
            airlineLogo = R.mipmap.airline_logo_lan;
        } else if (airline.contains("爱尔兰瑞安")) {
            airlineLogo = R.mipmap.airline_logo_ryr;
        } else if (airline.contains("南非航空")) {
            airlineLogo = R.mipmap.airline_logo_saa;
        } else if (airline.contains("沙特阿拉伯航空")) {
            airlineLogo = R.mipmap.airline_logo_sva;
        } else if (airline.contains("西南航空")) {
            airlineLogo = R.mipmap.airline_logo_swa;
        } else if (airline.contains("天马航空")) {
            airlineLogo = R.mipmap.airline_logo_tam;
        } else if (airline.contains("维珍蓝")) {
            airlineLogo = R.mipmap.airline_logo_voz;
        } else if (airline.contains("瓦力格")) {
            airlineLogo = R.mipmap.airline_logo_vrg;
        } else if (airline.contains("老挝航空")) {
            airlineLogo = R.mipmap.airline_logo_lao;
        } else if (airline.contains("印尼鹰航")) {
            airlineLogo = R.mipmap.airline_logo_gia;
        } else if (airline.contains("毛里求斯航空")) {
            airlineLogo = R.mipmap.airline_logo_mau;
        } else if (airline.contains("博茨瓦纳航空")) {
            airlineLogo = R.mipmap.airline_logo_bot;
        } else if (airline.contains("波兰航空")) {
            airlineLogo = R.mipmap.airline_logo_lot;
        } else if (airline.contains("曼谷航空")) {
            airlineLogo = R.mipmap.airline_logo_bkp;
        } else if (airline.contains("酷鸟航空")) {
            airlineLogo = R.mipmap.airline_logo_kuniao;
        } else if (airline.contains("乌拉尔航空")) {
            airlineLogo = R.mipmap.airline_logo_wulaer;
        } else if (airline.contains("阿拉斯加航空")) {
            airlineLogo = R.mipmap.airline_logo_asa;
        } else if (airline.contains("泰狮航空") || airline.equals("泰国狮子航空")) {
            airlineLogo = R.mipmap.airline_logo_taishi;
        } else if (airline.contains("泰国亚航") || airline.equals("泰国亚洲航空")) {
            airlineLogo = R.mipmap.airline_logo_taiguoyahang;
        } else if (airline.contains("釜山航空")) {
            airlineLogo = R.mipmap.airline_logo_fushan;
        } else if (airline.contains("汉亚航空")) {
            airlineLogo = R.mipmap.airline_logo_hanya;
        } else if (airline.contains("虎航")) {
            airlineLogo = R.mipmap.airline_logo_huhang;
        } else if (airline.contains("环球航空")) {
            airlineLogo = R.mipmap.airline_logo_huanqiu;
        } else if (airline.contains("济州航空")) {
            airlineLogo = R.mipmap.airline_logo_jizhou;
        } else if (airline.contains("易斯达航空")) {
            airlineLogo = R.mipmap.airline_logo_yisida;
        } else if (airline.contains("中国国") || airline.contains("中国国航") || airline.contains("中国国际")) {
            airlineLogo = R.mipmap.airline_logo_guohang;
        } else if (airline.contains("海南航空")) {
            airlineLogo = R.mipmap.airline_logo_hainan;
        } else if (airline.contains("东方")) {
            airlineLogo = R.mipmap.airline_logo_dongfang;
        } else if (airline.contains("南方")) {
            airlineLogo = R.mipmap.airline_logo_nanfang;
        } else if (airline.contains("深圳")) {
            airlineLogo = R.mipmap.airline_logo_shenzhen;
        } else if (airline.contains("厦门")) {
            airlineLogo = R.mipmap.airline_logo_xiamen;
        } else if (airline.contains("上海")) {
            airlineLogo = R.mipmap.airline_logo_shanghai;
        } else if (airline.contains("天津")) {
            airlineLogo = R.mipmap.airline_logo_tianjin;
        } else if (airline.contains("四川")) {
            airlineLogo = R.mipmap.airline_logo_sichuan;
        } else if (airline.contains("春秋")) {
            airlineLogo = R.mipmap.airlin_logo_chunqiu;
        } else if (airline.contains("吉祥")) {
            airlineLogo = R.mipmap.airline_logo_jixiang;
        } else if (airline.contains("西部")) {
            airlineLogo = R.mipmap.airline_logo_xibu;
        } else if (airline.contains("河北")) {
            airlineLogo = R.mipmap.airline_logo_hebei;
        } else if (airline.contains("联合")) {
            airlineLogo = R.mipmap.airline_logo_lianhang;
        } else if (airline.contains("华夏")) {
            airlineLogo = R.mipmap.airline_logo_huaxia;
        } else if (airline.contains("成都")) {
            airlineLogo = R.mipmap.airline_logo_chengdu;
        } else if (airline.contains("西藏")) {
            airlineLogo = R.mipmap.airline_logo_xizang;
        } else if (airline.contains("幸福")) {
            airlineLogo = R.mipmap.airline_logo;
        } else if (airline.contains("长龙")) {
            airlineLogo = R.mipmap.airline_logo_changlong;
        } else if (airline.contains("山东")) {
            airlineLogo = R.mipmap.airline_logo_shandong;
        } else if (airline.contains("乌鲁木齐")) {
            airlineLogo = R.mipmap.airline_logo_wulumuqi;
        } else if (airline.contains("东海")) {
            airlineLogo = R.mipmap.airline_logo_donghai;
        } else if (airline.contains("云南")) {
            airlineLogo = R.mipmap.airline_logo_yunnan;
        } else if (airline.contains("昆明")) {
            airlineLogo = R.mipmap.airline_logo_kunming;
        } else if (airline.contains("重庆")) {
            airlineLogo = R.mipmap.airline_logo_chongqing;
        } else if (airline.contains("奥凯")) {
            airlineLogo = R.mipmap.airline_logo_aokai;
        } else if (airline.contains("飞龙")) {
            airlineLogo = R.mipmap.airline_logo_feilong;
        } else if (airline.contains("金鹏") || airline.contains("扬子江")) {
            airlineLogo = R.mipmap.airline_logo_jinpeng;
        } else if (airline.contains("九元")) {
            airlineLogo = R.mipmap.airline_logo_jiuyuan;
        } else if (airline.contains("山西")) {
            airlineLogo = R.mipmap.airline_logo_shanxi;
        } else if (airline.contains("长安")) {
            airlineLogo = R.mipmap.airline_logo_changan;
        } else if (airline.contains("长城")) {
            airlineLogo = R.mipmap.airline_logo_changcheng;
        } else if (airline.contains("港龙")) {
            // Reuses the resource of an earlier branch, so two different name keys yield the same
            // logo id.
            airlineLogo = R.mipmap.airline_logo_hda;
        } else if (airline.contains("北部湾")) {
            airlineLogo = R.mipmap.airline_logo_beibuwan;
        } else if (airline.contains("多彩")) {
            airlineLogo = R.mipmap.airline_logo_duocaiguizhou;
        } else if (airline.contains("多彩")) {
            airlineLogo = R.mipmap.airline_logo_duocaiguizhou;
        } else if (airline.contains("桂林")) {
            airlineLogo = R.mipmap.airline_logo_guilin;
        } else if (airline.contains("首都")) {
            airlineLogo = R.mipmap.airline_logo_shoudu;
        } else if (airline.contains("祥鹏")) {
            airlineLogo = R.mipmap.airline_logo_xiangpeng;
        } else if (airline.contains("大新华")) {
            airlineLogo = R.mipmap.airline_logo_daxinhua;
        } else if (airline.contains("祥鹏航空")) {
            airlineLogo = R.mipmap.airline_logo_lke;
        }
        // Always one of the R.mipmap ids named in this method, and the default when nothing
        // matched.
        return airlineLogo;
    }
}
