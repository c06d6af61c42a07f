/*
 * Stand-in for the app's server: inland flights (part of backend.Backend). Flights for the asked route and date are
 * made from the seed schedule in data/flights.json (one row a flight, the same every day) and priced from its full
 * fare: a discount cabin, full economy, business and, on wide-bodies, first class, each with the seats of its cabin
 * (cabin_seats) less those booked on the flight that day. Orders booked, paid, cancelled,
 * refunded and changed are kept here in the shapes the app's flight.inland beans parse.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FlightApi {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Airport tax and fuel surcharge of every adult ticket. */
    static final int ARF = 50, TOF = 20;

    /** One row of the seed schedule. */
    private static final class Flight {
        String no, from, fromTerminal, to, toTerminal, dep, arr, planeType, stopCity, actualNo;
        int fullFare;
        double discount;

        String carrier() {
            return no.substring(0, 2);
        }

        LocalDate arrDate(LocalDate date) {
            return arr.compareTo(dep) < 0 ? date.plusDays(1) : date;
        }

        String duration() {
            long minutes = Duration.between(LocalTime.parse(dep), LocalTime.parse(arr)).toMinutes();
            minutes = minutes < 0 ? minutes + 24 * 60 : minutes;
            return minutes / 60 + "小时" + (minutes % 60 > 0 ? minutes % 60 + "分" : "");
        }
    }

    /** A cabin of a flight with its fare; rates are the refund and change fees before and after two hours to take-off. */
    private static final class Cabin {
        String code, info, discount, count;
        int price, childPrice;
        int[] refundRate, changeRate;
    }

    private final JsonObject airports;
    private final JsonObject carriers;
    private final JsonObject cabinSeats;
    private final JsonArray insurances;
    private final List<Flight> schedule = new ArrayList<>();
    /** Orders by number (PlaneInfoBean), in booking order. */
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    /** The user id that booked each order. */
    private final Map<String, String> owners = new LinkedHashMap<>();
    /** Passenger ids refunded or asked to be refunded, by order number. */
    private final Map<String, Set<Integer>> refunded = new LinkedHashMap<>();
    /** Manual-ticket orders that customer service booked, by user id. */
    private final Map<String, List<JsonObject>> labourOrders = new LinkedHashMap<>();
    /** The return order of each round-trip outbound order. */
    private final Map<String, String> pairs = new LinkedHashMap<>();
    /** Cancelled orders deleted from the list. */
    private final Set<String> deleted = new HashSet<>();
    private final Backend backend;
    private int nextNo = 1;
    private int nextPassengerId = 1;

    public FlightApi(Backend backend) {
        this.backend = backend;
        JsonObject seed = Backend.data("flights.json").getAsJsonObject();
        airports = seed.getAsJsonObject("airports");
        carriers = seed.getAsJsonObject("carriers");
        cabinSeats = seed.getAsJsonObject("cabin_seats");
        insurances = seed.getAsJsonArray("insurances");
        for (JsonElement e : seed.getAsJsonArray("flights")) {
            JsonArray row = e.getAsJsonArray();
            Flight f = new Flight();
            f.no = row.get(0).getAsString();
            f.from = row.get(1).getAsString();
            f.fromTerminal = row.get(2).getAsString();
            f.to = row.get(3).getAsString();
            f.toTerminal = row.get(4).getAsString();
            f.dep = row.get(5).getAsString();
            f.arr = row.get(6).getAsString();
            f.planeType = row.get(7).getAsString();
            f.fullFare = row.get(8).getAsInt();
            f.discount = row.get(9).getAsDouble();
            f.stopCity = row.get(10).getAsString();
            f.actualNo = row.get(11).getAsString().isEmpty() ? f.no : row.get(11).getAsString();
            schedule.add(f);
        }
        backend.on("GET", "api/v1/flights", this::search);
        backend.on("GET", "api/v1/flights/prices", this::prices);
        backend.on("GET", "api/v1/flights/insurances", this::insurances);
        backend.on("POST", "api/v1/flights/refund_change_rules", this::rules);
        backend.on("GET", "api/v1/flights/baggage_rules", this::baggage);
        backend.on("POST", "api/v1/flights/bk", this::book);
        backend.on("GET", "api/v1/flights/travel_rules", this::travelRules);
        backend.on("GET", "api/v1/flights/change_search", this::changeSearch);
        backend.on("GET", "api/v1/flight_orders/refund_detail", this::refundDetail);
        backend.on("GET", "api/v1/flight_orders", this::list);
        backend.on("GET", "api/v1/flight_orders/:no", c -> order(c, c.var("no")));
        backend.on("POST", "api/v1/flight_orders", c -> createOrders(c, false));
        backend.on("POST", "api/v1/flight_orders/round_trip", c -> createOrders(c, true));
        backend.on("POST", "api/v1/flight_orders/refund", this::refund);
        backend.on("POST", "api/v1/flight_orders/change", this::change);
        backend.on("POST", "api/v1/flight_orders/:no/cancel", this::cancel);
        backend.on("GET", "api/v1/labour_flight_orders", this::labourList);
    }

    // ---------------------------------------------------------------- schedule and fares

    private String city(String airport) {
        return airports.has(airport) ? airports.getAsJsonArray(airport).get(0).getAsString() : "";
    }

    private String airportName(String airport) {
        return airports.getAsJsonArray(airport).get(1).getAsString();
    }

    private String carrierName(String code) {
        return carriers.has(code) ? carriers.get(code).getAsString() : code;
    }

    private Flight flight(String no) {
        for (Flight f : schedule) {
            if (f.no.equals(no)) {
                return f;
            }
        }
        throw Backend.Reply.error(404, "航班信息已变更，请重新查询");
    }

    private static LocalDate date(String text) {
        try {
            return LocalDate.parse(text);
        } catch (DateTimeParseException | NullPointerException e) {
            throw Backend.Reply.error(422, "日期格式错误");
        }
    }

    private static int round10(double price) {
        return (int) Math.round(price / 10) * 10;
    }

    private static Cabin cabin(String code, String info, String discount, int price, int childPrice, int[] refundRate,
                               int[] changeRate) {
        Cabin c = new Cabin();
        c.code = code;
        c.info = info;
        c.discount = discount;
        c.price = price;
        c.childPrice = childPrice;
        c.refundRate = refundRate;
        c.changeRate = changeRate;
        return c;
    }

    /** The cabins a flight sells: the discount cabin first (its lowest fare), then full economy, business, first. */
    private static List<Cabin> cabins(Flight f) {
        List<Cabin> list = new ArrayList<>();
        int y = f.fullFare;
        list.add(cabin("V", "经济舱", BigDecimal.valueOf(f.discount).stripTrailingZeros().toPlainString(),
                round10(y * f.discount / 10), round10(y / 2.0), new int[]{20, 30}, new int[]{10, 20}));
        list.add(cabin("Y", "经济舱", "10", y, round10(y / 2.0), new int[]{5, 10}, new int[]{0, 5}));
        list.add(cabin("C", "商务舱", "", round10(y * 2.0), y, new int[]{5, 10}, new int[]{0, 0}));
        if (f.planeType.contains("大")) {
            list.add(cabin("F", "头等舱", "", round10(y * 3.0), round10(y * 1.5), new int[]{5, 10}, new int[]{0, 0}));
        }
        return list;
    }

    /** The cabins of a flight on a day, each telling the seats left. */
    private List<Cabin> cabins(Flight f, LocalDate date) {
        List<Cabin> list = cabins(f);
        for (Cabin c : list) {
            c.count = String.valueOf(seatsLeft(f, date, c.code));
        }
        return list;
    }

    /** The seats of a cabin less those of the orders booked on the flight that day and not cancelled. */
    private synchronized int seatsLeft(Flight f, LocalDate date, String cabin) {
        int left = cabinSeats.get(cabin).getAsInt();
        for (JsonObject o : orders.values()) {
            JsonObject so = o.getAsJsonObject("service_order");
            if (str(so, "flight_num").equals(f.no) && str(so, "dept_date").equals(date.toString())
                    && str(so, "cabin").equals(cabin) && !"canceled".equals(str(o, "pay_state"))) {
                left -= so.get("adult_size").getAsInt() + so.get("child_size").getAsInt();
            }
        }
        return Math.max(0, left);
    }

    private static Cabin cabin(Flight f, String code) {
        for (Cabin c : cabins(f)) {
            if (c.code.equals(code)) {
                return c;
            }
        }
        throw Backend.Reply.error(422, "该舱位已售完，请重新选择");
    }

    /** Refund and change rules of a cabin (PlaneBkTgqBean); fees are per person and rounded to whole yuan. */
    private static JsonObject tgq(Cabin c) {
        JsonObject t = new JsonObject();
        t.add("refundPointCharges", charges(c.price, c.refundRate));
        t.add("changePointCharges", charges(c.price, c.changeRate));
        t.addProperty("tgqText", "退票：起飞前2小时（含）以前收取票面价" + c.refundRate[0] + "%，以后收取" + c.refundRate[1]
                + "%<br />改期：起飞前2小时（含）以前收取票面价" + c.changeRate[0] + "%，以后收取" + c.changeRate[1] + "%");
        t.addProperty("signText", "V".equals(c.code) ? "不得签转" : "可签转");
        t.addProperty("canCharge", true);
        t.addProperty("canRefund", true);
        t.addProperty("allowChange", true);
        return t;
    }

    private static JsonArray charges(int price, int[] rates) {
        JsonArray a = new JsonArray();
        String[] texts = {"起飞前2小时（含）以前", "起飞前2小时以后"};
        for (int i = 0; i < 2; i++) {
            JsonObject p = new JsonObject();
            p.addProperty("Text", texts[i]);
            p.addProperty("Price", String.valueOf(fee(price, rates[i])));
            a.add(p);
        }
        return a;
    }

    private static int fee(int price, int rate) {
        return (int) Math.round(price * rate / 100.0);
    }

    /** Which fee applies now: the first before two hours to take-off, the second after. */
    private static int feeIndex(LocalDate date, String time) {
        return LocalDateTime.now().plusHours(2).isAfter(LocalDateTime.of(date, LocalTime.parse(time))) ? 1 : 0;
    }

    // ---------------------------------------------------------------- search, prices, rules

    private Object search(Backend.Call c) {
        boolean single = !"false".equals(c.param("single"));
        String from = c.need("from");
        String to = c.need("to");
        if (from.equals(to)) {
            throw Backend.Reply.error(422, "出发城市和到达城市不能相同");
        }
        LocalDate depart = date(c.need("depart_date"));
        if (depart.isBefore(LocalDate.now())) {
            throw Backend.Reply.error(422, "出发日期不能早于今天");
        }
        JsonObject result = new JsonObject();
        result.add("departure_trip", flights(from, to, depart));
        if (!single) {
            LocalDate back = date(c.need("return_date"));
            if (back.isBefore(depart)) {
                throw Backend.Reply.error(422, "返程日期不能早于去程日期");
            }
            result.add("return_trip", flights(to, from, back));
        }
        return result;
    }

    /** The flights of the schedule between two cities on a date (PlaneServiceBean), each at its lowest fare. */
    private JsonArray flights(String from, String to, LocalDate date) {
        JsonArray list = new JsonArray();
        for (Flight f : schedule) {
            if (!city(f.from).equals(from) || !city(f.to).equals(to)) {
                continue;
            }
            Cabin lowest = cabins(f).get(0);
            JsonObject s = new JsonObject();
            s.addProperty("dpt", f.from);
            s.addProperty("arr", f.to);
            s.addProperty("dptAirport", airportName(f.from));
            s.addProperty("arrAirport", airportName(f.to));
            s.addProperty("dptTerminal", f.fromTerminal);
            s.addProperty("arrTerminal", f.toTerminal);
            s.addProperty("dptTime", f.dep);
            s.addProperty("arrTime", f.arr);
            s.addProperty("dept_date", date.toString());
            s.addProperty("arrive_date", f.arrDate(date).toString());
            s.addProperty("flightTimes", f.duration());
            s.addProperty("carrier", f.carrier());
            s.addProperty("carrier_text", carrierName(f.carrier()));
            s.addProperty("act_carrier_text", carrierName(f.actualNo.substring(0, 2)));
            s.addProperty("flightNum", f.no);
            s.addProperty("actFlightNum", f.actualNo);
            s.addProperty("flightTypeFullName", f.planeType);
            s.addProperty("cabin", lowest.code);
            s.addProperty("logo_url", "");
            s.addProperty("stop", !f.stopCity.isEmpty());
            s.addProperty("stopCityName", f.stopCity);
            s.addProperty("discount", f.discount);
            s.addProperty("ry_price", lowest.price);
            s.addProperty("arf", ARF);
            s.addProperty("tof", TOF);
            list.add(s);
        }
        return list;
    }

    /** The fares of one flight, or of an outbound and a return flight paired cabin class by cabin class. */
    private Object prices(Backend.Call c) {
        Flight go = flight(c.need("departure_no"));
        LocalDate goDate = date(c.need("departure_at"));
        if (!go.from.equals(c.need("departure_code")) || !go.to.equals(c.need("arrive_code"))) {
            throw Backend.Reply.error(404, "航班信息已变更，请重新查询");
        }
        JsonObject result = new JsonObject();
        result.add("departure_trip", detail(go, goDate));
        JsonArray vendors = new JsonArray();
        if ("2".equals(c.param("category"))) {
            Flight back = flight(c.need("return_no"));
            LocalDate backDate = date(c.need("return_at"));
            result.add("return_trip", detail(back, backDate));
            List<Cabin> backCabins = cabins(back, backDate);
            for (Cabin goCabin : cabins(go, goDate)) {
                for (Cabin backCabin : backCabins) {
                    if (goCabin.code.equals(backCabin.code)) {
                        JsonObject pair = new JsonObject();
                        pair.add("departure_vendor", vendor(goCabin));
                        pair.add("return_vendor", vendor(backCabin));
                        vendors.add(pair);
                    }
                }
            }
        } else {
            for (Cabin cabin : cabins(go, goDate)) {
                JsonObject one = new JsonObject();
                one.add("departure_vendor", vendor(cabin));
                vendors.add(one);
            }
        }
        result.add("vendors", vendors);
        return result;
    }

    private JsonObject detail(Flight f, LocalDate date) {
        JsonObject d = new JsonObject();
        d.addProperty("carrier", f.carrier());
        d.addProperty("airline_name", carrierName(f.carrier()));
        d.addProperty("flight_no", f.no);
        d.addProperty("flight_type", f.planeType);
        d.addProperty("dep_code", f.from);
        d.addProperty("arrive_code", f.to);
        d.addProperty("dept_city", city(f.from));
        d.addProperty("arr_city", city(f.to));
        d.addProperty("dept_airport", airportName(f.from));
        d.addProperty("arrive_airport", airportName(f.to));
        d.addProperty("dept_terminal", f.fromTerminal);
        d.addProperty("arrive_terminal", f.toTerminal);
        d.addProperty("dept_date", date.toString());
        d.addProperty("arrive_date", f.arrDate(date).toString());
        d.addProperty("start_time", f.dep);
        d.addProperty("end_time", f.arr);
        d.addProperty("travel_time", f.duration());
        d.addProperty("stop_num", f.stopCity.isEmpty() ? "0" : "1");
        d.addProperty("stop_city_name", f.stopCity);
        d.addProperty("stop_airport", "");
        d.addProperty("correct", "92%");
        d.addProperty("code_share", !f.actualNo.equals(f.no));
        d.addProperty("has_meal", true);
        d.addProperty("arf", ARF);
        d.addProperty("tof", TOF);
        return d;
    }

    private static JsonObject vendor(Cabin c) {
        JsonObject v = new JsonObject();
        v.addProperty("cabin", c.code);
        v.addProperty("cabin_info", c.info);
        v.addProperty("cabinCount", c.count);
        v.addProperty("discount", c.discount);
        v.addProperty("child_price", String.valueOf(c.childPrice));
        v.addProperty("support_child", true);
        v.addProperty("ry_price", c.price);
        v.addProperty("vppr", c.price);
        v.addProperty("barePrice", c.price);
        v.addProperty("price", c.price);
        v.addProperty("basePrice", c.price);
        v.addProperty("policyType", "0");
        v.addProperty("ticket_origin", "gds");
        v.addProperty("office_code", "");
        v.addProperty("refund_change_text", "退票费" + c.refundRate[0] + "%起 改期费" + c.changeRate[0] + "%起");
        JsonObject text = new JsonObject();
        text.addProperty("label", "直营");
        JsonArray tags = new JsonArray();
        tags.add("V".equals(c.code) ? "低价特惠" : "Y".equals(c.code) ? "出行优选" : "优先出票");
        text.add("tags", tags);
        v.add("price_text", text);
        return v;
    }

    /** Insurance offered for the trip; delay cover is not sold within two hours of take-off. */
    private Object insurances(Backend.Call c) {
        c.need("dept_com");
        String[] when = c.need("dept_time").split("-");
        LocalDateTime departure = LocalDateTime.of(date(when[0] + "-" + when[1] + "-" + when[2]), LocalTime.parse(when[3]));
        JsonArray list = new JsonArray();
        for (JsonElement e : insurances) {
            if (!"FLIGHT_DELAY".equals(e.getAsJsonObject().get("product_code").getAsString())
                    || departure.isAfter(LocalDateTime.now().plusHours(2))) {
                list.add(e.deepCopy());
            }
        }
        return list;
    }

    /** The per-person premium of a product, or of one of its options. */
    private double premium(String code) {
        for (JsonElement e : insurances) {
            JsonObject p = e.getAsJsonObject();
            if (p.has("child_product")) {
                for (JsonElement o : p.getAsJsonArray("child_product")) {
                    if (code.equals(o.getAsJsonObject().get("product_code").getAsString())) {
                        return o.getAsJsonObject().get("payment_amt").getAsDouble();
                    }
                }
            } else if (code.equals(p.get("product_code").getAsString())) {
                return p.get("payment_amt").getAsDouble();
            }
        }
        throw Backend.Reply.error(422, "保险产品不存在");
    }

    private String insuranceName(String code) {
        for (JsonElement e : insurances) {
            if (code.equals(e.getAsJsonObject().get("product_code").getAsString())) {
                return e.getAsJsonObject().get("short_name").getAsString();
            }
        }
        return code;
    }

    private Object rules(Backend.Call c) {
        JsonObject rule = json(c).getAsJsonObject("dept_rule");
        Flight f = flight(str(rule, "flight_num"));
        JsonObject result = new JsonObject();
        result.add("dept_refund_change_rule", tgq(cabin(f, str(rule, "cabin"))));
        return result;
    }

    private Object baggage(Backend.Call c) {
        String cabin = c.need("cabin");
        int kilos = "F".equals(cabin) ? 40 : "C".equals(cabin) ? 30 : 20;
        JsonObject b = new JsonObject();
        b.addProperty("dept_baggage_rule", carrierName(c.need("airline_code")) + "：每位成人免费托运行李" + kilos
                + "公斤，另可携带一件5公斤以内的手提行李");
        b.add("specialRules", new JsonArray());
        return b;
    }

    /** Holds the chosen cabin: the fare the order will be charged with and its rules (PlaneBkBean). */
    private Object book(Backend.Call c) {
        c.user();
        JsonObject body = json(c);
        JsonObject result = new JsonObject();
        result.add("departure_trip", bk(body.getAsJsonObject("departure_bk")));
        if (body.has("return_bk")) {
            result.add("return_trip", bk(body.getAsJsonObject("return_bk")));
        }
        return result;
    }

    private JsonObject bk(JsonObject ask) {
        Flight f = flight(str(ask, "flight_num"));
        LocalDate date = date(str(ask, "start_time"));
        Cabin cabin = cabin(f, str(ask, "cabin"));
        if (LocalDateTime.of(date, LocalTime.parse(f.dep)).isBefore(LocalDateTime.now())) {
            throw Backend.Reply.error(422, "航班已起飞，请重新选择");
        }
        JsonObject b = new JsonObject();
        b.addProperty("ry_price", String.valueOf(cabin.price));
        b.addProperty("child_price", String.valueOf(cabin.childPrice));
        b.addProperty("child_cabin", "C".equals(cabin.code) || "F".equals(cabin.code) ? cabin.code : "Y");
        b.addProperty("support_child", true);
        b.addProperty("print_price", String.valueOf(cabin.price));
        b.addProperty("y_price", String.valueOf(f.fullFare));
        b.addProperty("act_carrier", f.actualNo.substring(0, 2));
        b.addProperty("act_carrier_name", f.actualNo.equals(f.no) ? "" : carrierName(f.actualNo.substring(0, 2)));
        b.addProperty("ticket_time", date.minusDays(1) + " 18:00");
        b.addProperty("booking_tag", f.no + "|" + date + "|" + cabin.code);
        b.add("tgq_show_data", tgq(cabin));
        return b;
    }

    /** The company's travel rule: flights are paid by the company in economy class only. */
    private Object travelRules(Backend.Call c) {
        c.user();
        stored(c, c.need("no"));
        JsonObject r = new JsonObject();
        boolean economy = String.valueOf(c.param("cabin_type")).contains("经济舱");
        r.addProperty("result", economy);
        r.addProperty("message", economy ? "" : "超出差旅标准=name:[\"经济\"];money:" + c.param("price") + ";discount:10");
        return r;
    }

    // ---------------------------------------------------------------- orders

    private Object createOrders(Backend.Call c, boolean roundTrip) {
        JsonObject user = c.user();
        JsonObject body = json(c);
        JsonArray passengers = body.has("passengers") ? body.getAsJsonArray("passengers") : new JsonArray();
        if (passengers.size() == 0) {
            throw Backend.Reply.error(422, "请选择乘机人");
        }
        Set<String> cards = new HashSet<>();
        int adults = 0, children = 0;
        for (JsonElement e : passengers) {
            JsonObject p = e.getAsJsonObject();
            if (str(p, "name").trim().isEmpty() || str(p, "cardNo").isEmpty()) {
                throw Backend.Reply.error(422, "乘机人姓名或证件号码不完整");
            }
            if (!cards.add(str(p, "cardNo"))) {
                throw Backend.Reply.error(422, "同一乘机人不能重复预订");
            }
            if ("1".equals(str(p, "ageType"))) {
                children++;
            } else {
                adults++;
            }
        }
        if (children > adults * 2) {
            throw Backend.Reply.error(422, "每名成人最多携带2名儿童");
        }
        JsonObject contact = body.getAsJsonObject("contact_person");
        if (contact == null || str(contact, "contactMob").isEmpty()) {
            throw Backend.Reply.error(422, "请填写联系人手机号码");
        }
        JsonArray made = new JsonArray();
        synchronized (this) {
            made.add(newOrder(user, body, body.getAsJsonObject("dept_order"), roundTrip ? "去程" : "单程"));
            if (roundTrip) {
                made.add(newOrder(user, body, body.getAsJsonObject("return_order"), "返程"));
                pairs.put(str(made.get(0).getAsJsonObject(), "no"), str(made.get(1).getAsJsonObject(), "no"));
            }
        }
        return made;
    }

    private JsonObject newOrder(JsonObject user, JsonObject body, JsonObject part, String orderType) {
        JsonObject info = part.getAsJsonObject("flight_info");
        Flight f = flight(str(info, "flight_num"));
        LocalDate date = date(str(info, "dept_date"));
        Cabin cabin = cabin(f, str(info, "cabin"));
        LocalDateTime now = LocalDateTime.now();
        String no = String.format("FL%s%04d", now.toLocalDate().toString().replace("-", ""), nextNo++);

        JsonArray people = new JsonArray();
        int adults = 0, children = 0;
        for (JsonElement e : body.getAsJsonArray("passengers")) {
            JsonObject p = e.getAsJsonObject();
            JsonObject person = new JsonObject();
            person.addProperty("id", nextPassengerId++);
            person.addProperty("name", str(p, "name"));
            person.addProperty("card_type", str(p, "cardType"));
            person.addProperty("card_no", str(p, "cardNo"));
            person.addProperty("birthday", str(p, "birthday"));
            people.add(person);
            if ("1".equals(str(p, "ageType"))) {
                children++;
            } else {
                adults++;
            }
        }
        if (adults + children > seatsLeft(f, date, cabin.code)) {
            throw Backend.Reply.error(422, "该舱位已售完，请重新选择");
        }
        double tickets = adults * cabin.price + children * cabin.childPrice;
        double taxes = adults * (ARF + TOF);
        double insurance = 0;
        JsonArray covers = new JsonArray();
        if (body.has("insurance")) {
            for (JsonElement e : body.getAsJsonArray("insurance")) {
                JsonObject ask = e.getAsJsonObject();
                String code = str(ask, "product_code");
                double each = premium(ask.has("child_product_code") ? str(ask, "child_product_code") : code);
                JsonArray insured = new JsonArray();
                for (JsonElement q : ask.getAsJsonArray("passengers")) {
                    JsonObject p = q.getAsJsonObject();
                    JsonObject ps = new JsonObject();
                    ps.addProperty("name", str(p, "name"));
                    ps.addProperty("id_type", str(p, "cardType"));
                    ps.addProperty("id_no", str(p, "cardNo"));
                    ps.addProperty("sex", str(p, "sex"));
                    ps.addProperty("birthday", str(p, "birthday"));
                    ps.addProperty("phone", str(p, "phone"));
                    ps.addProperty("pol_number", "");
                    insured.add(ps);
                }
                insurance += each * insured.size();
                JsonObject cover = new JsonObject();
                cover.addProperty("product_code", code);
                cover.addProperty("product_name", insuranceName(code));
                cover.addProperty("payment_amt", money(each));
                cover.add("flight_insurance_passengers", insured);
                covers.add(cover);
            }
        }
        double amount = tickets + taxes + insurance;

        JsonObject so = new JsonObject();
        so.addProperty("state", "待支付");
        so.addProperty("order_type", orderType);
        so.addProperty("flight_state", "计划");
        so.addProperty("ticket_source", "gds");
        so.addProperty("ticket_time", date.minusDays(1) + " 18:00");
        so.addProperty("created_at", now.format(STAMP));
        so.addProperty("carrier", f.carrier());
        so.addProperty("flight_com", carrierName(f.carrier()));
        so.addProperty("flight_num", f.no);
        so.addProperty("flight_real_com", f.actualNo.equals(f.no) ? "" : carrierName(f.actualNo.substring(0, 2)));
        so.addProperty("flight_real_num", f.actualNo);
        so.addProperty("real_carrier", f.actualNo.substring(0, 2));
        so.addProperty("flight_type", f.planeType);
        so.addProperty("flight_times", f.duration());
        so.addProperty("logo_url", "");
        so.addProperty("dept_city", city(f.from));
        so.addProperty("arr_city", city(f.to));
        so.addProperty("dept_airport", airportName(f.from));
        so.addProperty("arr_airport", airportName(f.to));
        so.addProperty("dept_airport_code", f.from);
        so.addProperty("arr_airport_code", f.to);
        so.addProperty("dept_terminal", f.fromTerminal);
        so.addProperty("arr_terminal", f.toTerminal);
        so.addProperty("dept_date", date.toString());
        so.addProperty("arr_date", f.arrDate(date).toString());
        so.addProperty("dept_time", f.dep);
        so.addProperty("arr_time", f.arr);
        so.addProperty("dept_day_time", date + " " + f.dep);
        so.addProperty("arr_day_time", f.arrDate(date) + " " + f.arr);
        so.addProperty("stop_city", f.stopCity);
        so.addProperty("correct", "92%");
        so.addProperty("has_meal", true);
        so.addProperty("cabin", cabin.code);
        so.addProperty("cabin_type", cabin.info);
        so.addProperty("discount", cabin.discount);
        so.addProperty("adult_price", String.valueOf(cabin.price));
        so.addProperty("child_price", String.valueOf(cabin.childPrice));
        so.addProperty("adult_size", adults);
        so.addProperty("child_size", children);
        so.addProperty("arf", ARF);
        so.addProperty("tof", TOF);
        JsonObject contact = body.getAsJsonObject("contact_person");
        so.addProperty("contact", str(contact, "contact"));
        so.addProperty("contact_mobile", str(contact, "contactMob"));
        so.add("tgq_show_data", tgq(cabin));
        so.add("flight_order_passengers", people);
        so.add("flight_insurances", covers);

        JsonObject order = new JsonObject();
        order.addProperty("no", no);
        order.addProperty("state", "待支付");
        order.addProperty("amount", money(amount));
        order.addProperty("total_amount", money(amount));
        order.addProperty("insurance_amount", money(insurance));
        order.addProperty("service_amount", 0);
        order.addProperty("out_source_price", adults * cabin.price);
        order.addProperty("strategy_amount", "0");
        order.addProperty("coupon_name", "");
        order.addProperty("coupon_amount", "0");
        order.addProperty("pay_type", "");
        order.addProperty("pay_state", "pending");
        order.addProperty("out_source_status", "");
        order.addProperty("created_at", now.format(STAMP));
        order.addProperty("memo", str(body, "memo"));
        order.addProperty("memo_category", str(body, "memo_category"));
        order.addProperty("project_id", str(body, "project_id").isEmpty() ? 0 : Integer.parseInt(str(body, "project_id")));
        order.addProperty("project_name", "");
        order.addProperty("approve_id", str(body, "approve_id"));
        order.addProperty("approve_item_id", str(body, "approve_item_id"));
        order.addProperty("show_dialog", true);
        order.addProperty("can_disable", false);
        order.addProperty("invoice_amount", amount);
        order.add("service_order", so);
        orders.put(no, order);
        owners.put(no, user.get("id").getAsString());
        SharedApi shared = backend.module(SharedApi.class);
        if (shared != null) {
            shared.register(no, "FlightOrder", user, order, hooks);
        }
        return order;
    }

    /** What the shared remark, cancel and pay endpoints do to a flight order. */
    private final SharedApi.Hooks hooks = new SharedApi.Hooks() {
        @Override
        public Double amountDue(JsonObject order) {
            synchronized (FlightApi.this) {
                if (!"pending".equals(str(order, "pay_state"))) {
                    return null;
                }
                JsonObject back = pairedReturn(order);
                return Double.parseDouble(str(order, "total_amount"))
                        + (back == null ? 0 : Double.parseDouble(str(back, "total_amount")));
            }
        }

        @Override
        public void paid(JsonObject order, String channel, double amount, JsonObject coupon) {
            synchronized (FlightApi.this) {
                JsonObject back = pairedReturn(order);
                markPaid(order, channel, coupon);
                if (back != null) {
                    markPaid(back, channel, null);
                }
            }
        }

        @Override
        public boolean cancel(JsonObject order) {
            synchronized (FlightApi.this) {
                if ("pending".equals(str(order, "pay_state"))) {
                    setState(order, "已取消", "canceled");
                    order.addProperty("pay_state", "canceled");
                    order.addProperty("can_disable", true);
                    return true;
                }
                // a cancelled order the list offers to delete leaves the list
                if (order.get("can_disable").getAsBoolean()) {
                    deleted.add(str(order, "no"));
                    return true;
                }
                return false;
            }
        }
    };

    /**
     * The return order booked with an outbound one, when it is still unpaid and within the travel rule: paying the
     * outbound order of a round trip pays both, as the company's rule allows.
     */
    private JsonObject pairedReturn(JsonObject order) {
        JsonObject back = orders.get(pairs.get(str(order, "no")));
        return back != null && "pending".equals(str(back, "pay_state"))
                && str(back.getAsJsonObject("service_order"), "cabin_type").contains("经济舱") ? back : null;
    }

    private synchronized JsonObject stored(Backend.Call c, String no) {
        JsonObject order = orders.get(no);
        if (order == null || !owners.get(no).equals(c.user().get("id").getAsString())) {
            throw Backend.Reply.error(404, "订单不存在");
        }
        return order;
    }

    private Object order(Backend.Call c, String no) {
        return stored(c, no);
    }

    private synchronized Object list(Backend.Call c) {
        String user = c.user().get("id").getAsString();
        int page = Math.max(1, Integer.parseInt(c.param("page") == null ? "1" : c.param("page")));
        int perPage = Integer.parseInt(c.param("per_page") == null ? "20" : c.param("per_page"));
        List<JsonObject> mine = new ArrayList<>();
        for (Map.Entry<String, JsonObject> e : orders.entrySet()) {
            if (owners.get(e.getKey()).equals(user) && !deleted.contains(e.getKey())) {
                mine.add(0, e.getValue());
            }
        }
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(mine.size(), page * perPage); i++) {
            out.add(mine.get(i));
        }
        return out;
    }

    private Object cancel(Backend.Call c) {
        JsonObject order = stored(c, c.var("no"));
        if (!"pending".equals(str(order, "pay_state")) || !backend.module(SharedApi.class).cancel(c.var("no"))) {
            throw Backend.Reply.error(422, "订单已支付，不能取消");
        }
        return "订单已取消";
    }

    private static void setState(JsonObject order, String state, String outSourceStatus) {
        order.addProperty("state", state);
        order.getAsJsonObject("service_order").addProperty("state", state);
        order.addProperty("out_source_status", outSourceStatus);
    }

    /** An order paid, as the shared payment reports it: the ticket is issued at once; a coupon lowers the amount. */
    private static void markPaid(JsonObject order, String channel, JsonObject coupon) {
        double couponAmount = coupon == null ? 0 : coupon.get("price").getAsDouble();
        order.addProperty("pay_state", "paid");
        order.addProperty("pay_type", "Company".equals(channel) ? "Business" : channel);
        order.addProperty("coupon_name", coupon == null ? "" : str(coupon, "name"));
        order.addProperty("coupon_amount", money(couponAmount));
        order.addProperty("amount", money(Math.max(0, Double.parseDouble(str(order, "total_amount")) - couponAmount)));
        setState(order, "已出票", "");
    }

    /** An order of this module by number (PlaneInfoBean), or null. */
    public synchronized JsonObject order(String no) {
        return orders.get(no);
    }

    // ---------------------------------------------------------------- refund

    private Object refundDetail(Backend.Call c) {
        JsonObject order = stored(c, c.need("order_no"));
        synchronized (this) {
            if (!"paid".equals(str(order, "pay_state"))) {
                throw Backend.Reply.error(422, "订单未出票，不能退票");
            }
            JsonObject so = order.getAsJsonObject("service_order");
            int price = Integer.parseInt(str(so, "adult_price"));
            int rate = cabin(flight(str(so, "flight_num")), str(so, "cabin")).refundRate[
                    feeIndex(date(str(so, "dept_date")), str(so, "dept_time"))];
            JsonArray reasons = new JsonArray();
            reasons.add(reason("1", "自愿退票（按退改规则收取退票费）", money(price - fee(price, rate) + ARF + TOF)));
            reasons.add(reason("2", "航班延误或取消（非自愿退票）", money(price + ARF + TOF)));
            reasons.add(reason("3", "因病无法乘机（需提供医院证明）", "人工审核"));
            JsonArray people = new JsonArray();
            Set<Integer> done = refunded.getOrDefault(str(order, "no"), new HashSet<>());
            for (JsonElement e : so.getAsJsonArray("flight_order_passengers")) {
                JsonObject p = e.getAsJsonObject();
                if (!done.contains(p.get("id").getAsInt())) {
                    JsonObject one = new JsonObject();
                    one.add("id", p.get("id"));
                    one.add("name", p.get("name"));
                    people.add(one);
                }
            }
            if (people.size() == 0) {
                throw Backend.Reply.error(422, "该订单已全部申请退票");
            }
            JsonObject r = new JsonObject();
            r.add("reason", reasons);
            r.add("passengers", people);
            return r;
        }
    }

    private static JsonObject reason(String code, String msg, String price) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        r.addProperty("price", price);
        return r;
    }

    /** Asks for a refund of some passengers; the order shows 退票中 until customer service has refunded. */
    private Object refund(Backend.Call c) {
        JsonObject ask = json(c).getAsJsonObject("refund_order");
        JsonObject order = stored(c, str(ask, "orderNo"));
        synchronized (this) {
            if (!"paid".equals(str(order, "pay_state"))) {
                throw Backend.Reply.error(422, "订单未出票，不能退票");
            }
            Set<Integer> ids = new HashSet<>();
            for (JsonElement e : order.getAsJsonObject("service_order").getAsJsonArray("flight_order_passengers")) {
                ids.add(e.getAsJsonObject().get("id").getAsInt());
            }
            Set<Integer> done = refunded.computeIfAbsent(str(order, "no"), k -> new HashSet<>());
            List<Integer> asked = new ArrayList<>();
            for (String id : str(ask, "passengerIds").split(",")) {
                int passenger = Integer.parseInt(id.trim());
                if (!ids.contains(passenger) || done.contains(passenger)) {
                    throw Backend.Reply.error(422, "乘机人不存在或已申请退票");
                }
                asked.add(passenger);
            }
            if (str(ask, "refundCauseId").isEmpty()) {
                throw Backend.Reply.error(422, "请选择退票原因");
            }
            done.addAll(asked);
            setState(order, "退票中", done.size() == ids.size() ? "refunding" : "");
            return null;
        }
    }

    /** The passengers a refund was asked for, by order number. */
    public synchronized Set<Integer> refundedPassengers(String no) {
        return new HashSet<>(refunded.getOrDefault(no, new HashSet<>()));
    }

    // ---------------------------------------------------------------- change

    /** Flights of the same route on another date that a ticketed order can change to, with the fees per person. */
    private Object changeSearch(Backend.Call c) {
        JsonObject order = stored(c, c.need("order_no"));
        LocalDate date = date(c.need("change_date"));
        synchronized (this) {
            if (!"paid".equals(str(order, "pay_state"))) {
                throw Backend.Reply.error(422, "订单未出票，不能改签");
            }
            if (date.isBefore(LocalDate.now())) {
                throw Backend.Reply.error(422, "改签日期不能早于今天");
            }
            JsonObject so = order.getAsJsonObject("service_order");
            Cabin old = cabin(flight(str(so, "flight_num")), str(so, "cabin"));
            boolean voluntary = "1".equals(c.param("change_cause_id"));
            int changeFee = voluntary ? fee(old.price, old.changeRate[feeIndex(date(str(so, "dept_date")), str(so, "dept_time"))]) : 0;
            JsonArray flights = new JsonArray();
            for (Flight f : schedule) {
                if (!city(f.from).equals(str(so, "dept_city")) || !city(f.to).equals(str(so, "arr_city"))
                        || LocalDateTime.of(date, LocalTime.parse(f.dep)).isBefore(LocalDateTime.now())) {
                    continue;
                }
                Cabin next = "V".equals(old.code) ? cabins(f).get(0) : cabin(f, old.code);
                int upgrade = Math.max(0, next.price - old.price);
                JsonObject s = new JsonObject();
                s.addProperty("uniqKey", f.no + "|" + date + "|" + next.code);
                s.addProperty("flight", carrierName(f.carrier()));
                s.addProperty("carrier", f.carrier());
                s.addProperty("flightNo", f.no);
                s.addProperty("actFlightNo", f.actualNo);
                s.addProperty("flightType", f.planeType);
                s.addProperty("cabin", next.info);
                s.addProperty("cabinCode", next.code);
                s.addProperty("startTime", f.dep);
                s.addProperty("endTime", f.arr);
                s.addProperty("startPlace", airportName(f.from));
                s.addProperty("endPlace", airportName(f.to));
                s.addProperty("dptTerminal", f.fromTerminal);
                s.addProperty("arrTerminal", f.toTerminal);
                s.addProperty("dptAirportCode", f.from);
                s.addProperty("arrAirportCode", f.to);
                s.addProperty("logo_url", "");
                s.addProperty("share", !f.actualNo.equals(f.no));
                s.addProperty("gqFee", changeFee);
                s.addProperty("upgradeFee", upgrade);
                s.addProperty("allFee", changeFee + upgrade);
                JsonObject stop = new JsonObject();
                stop.addProperty("stopTypeDesc", f.stopCity.isEmpty() ? "直飞" : "经停" + f.stopCity);
                s.add("stopFlightInfo", stop);
                flights.add(s);
            }
            JsonArray people = new JsonArray();
            Set<Integer> done = refunded.getOrDefault(str(order, "no"), new HashSet<>());
            for (JsonElement e : so.getAsJsonArray("flight_order_passengers")) {
                JsonObject p = e.getAsJsonObject();
                if (!done.contains(p.get("id").getAsInt())) {
                    JsonObject one = new JsonObject();
                    one.add("id", p.get("id"));
                    one.add("name", p.get("name"));
                    one.add("birthday", p.get("birthday"));
                    people.add(one);
                }
            }
            JsonObject r = new JsonObject();
            r.add("pasenger", people);
            r.add("changeFlightSegmentList", flights);
            return r;
        }
    }

    /**
     * Changes passengers of a ticketed order to another flight: a change order (改签) for the fees, to be paid when they
     * are above zero; the original order shows 已改签.
     */
    private Object change(Backend.Call c) {
        JsonObject user = c.user();
        JsonObject ask = json(c).getAsJsonObject("change_order");
        JsonObject parent = stored(c, str(ask, "orderNo"));
        synchronized (this) {
            if (!"paid".equals(str(parent, "pay_state"))) {
                throw Backend.Reply.error(422, "订单未出票，不能改签");
            }
            String[] key = str(ask, "uniqKey").split("\\|");
            if (key.length != 3 || str(ask, "passengerIds").isEmpty()) {
                throw Backend.Reply.error(422, "请选择改签航班和乘机人");
            }
            Flight f = flight(key[0]);
            LocalDate date = date(key[1]);
            JsonObject so = parent.getAsJsonObject("service_order");
            Cabin old = cabin(flight(str(so, "flight_num")), str(so, "cabin"));
            Cabin next = cabin(f, key[2]);
            int changeFee = "1".equals(str(ask, "changeCauseId"))
                    ? fee(old.price, old.changeRate[feeIndex(date(str(so, "dept_date")), str(so, "dept_time"))]) : 0;

            JsonObject body = new JsonObject();
            JsonArray passengers = new JsonArray();
            List<String> ids = java.util.Arrays.asList(str(ask, "passengerIds").split(","));
            for (JsonElement e : so.getAsJsonArray("flight_order_passengers")) {
                JsonObject p = e.getAsJsonObject();
                if (!ids.contains(p.get("id").getAsString())) {
                    continue;
                }
                JsonObject one = new JsonObject();
                one.add("name", p.get("name"));
                one.add("cardNo", p.get("card_no"));
                one.add("cardType", p.get("card_type"));
                one.add("birthday", p.get("birthday"));
                passengers.add(one);
            }
            if (passengers.size() != ids.size()) {
                throw Backend.Reply.error(422, "乘机人不存在");
            }
            double amount = (changeFee + Math.max(0, next.price - old.price)) * passengers.size();
            body.add("passengers", passengers);
            JsonObject contact = new JsonObject();
            contact.add("contact", so.get("contact"));
            contact.add("contactMob", so.get("contact_mobile"));
            body.add("contact_person", contact);
            JsonObject info = new JsonObject();
            info.addProperty("flight_num", f.no);
            info.addProperty("dept_date", date.toString());
            info.addProperty("cabin", next.code);
            JsonObject part = new JsonObject();
            part.add("flight_info", info);
            JsonObject order = newOrder(user, body, part, "改签");
            order.addProperty("amount", money(amount));
            order.addProperty("total_amount", money(amount));
            order.addProperty("insurance_amount", "0");
            order.addProperty("invoice_amount", amount);
            JsonObject parentFlight = new JsonObject();
            for (String k : new String[]{"flight_com", "flight_num", "flight_real_com", "flight_real_num", "flight_type",
                    "flight_times", "dept_city", "arr_city", "dept_airport", "arr_airport", "dept_terminal", "arr_terminal",
                    "dept_date", "dept_time", "arr_date", "arr_time", "stop_city"}) {
                parentFlight.add(k, so.get(k));
            }
            order.getAsJsonObject("service_order").add("parent_order", parentFlight);
            if (amount == 0) {
                order.addProperty("pay_state", "paid");
                setState(order, "已出票", "");
            } else {
                setState(order, "改签待支付", "");
            }
            setState(parent, "已改签", "changed");
            return order;
        }
    }

    // ---------------------------------------------------------------- manual-ticket orders

    /** A manual-ticket order that customer service booked for a user (LabourPlaneList); its number is returned. */
    public synchronized String addLabourOrder(String userId, String from, String to, String departureAt, String arriveAt,
                                              double amount) {
        JsonObject flight = new JsonObject();
        flight.addProperty("dpt_station", from);
        flight.addProperty("arr_station", to);
        flight.addProperty("departure_at", departureAt);
        flight.addProperty("arrive_at", arriveAt);
        JsonObject order = new JsonObject();
        String no = String.format("LB%s%04d", LocalDate.now().toString().replace("-", ""), nextNo++);
        order.addProperty("no", no);
        order.addProperty("amount", amount);
        order.addProperty("state_name", "已出票");
        order.addProperty("can_disable", false);
        order.add("service_order", flight);
        labourOrders.computeIfAbsent(userId, k -> new ArrayList<>()).add(0, order);
        return no;
    }

    private synchronized Object labourList(Backend.Call c) {
        List<JsonObject> mine = labourOrders.getOrDefault(c.user().get("id").getAsString(), new ArrayList<>());
        int page = Math.max(1, Integer.parseInt(c.param("page") == null ? "1" : c.param("page")));
        int perPage = Integer.parseInt(c.param("per_page") == null ? "20" : c.param("per_page"));
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(mine.size(), page * perPage); i++) {
            out.add(mine.get(i));
        }
        return out;
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject json(Backend.Call c) {
        if (c.json == null || !c.json.isJsonObject()) {
            throw Backend.Reply.error(422, "请求格式错误");
        }
        return c.json.getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    /** 1720 for 1720.0, 1720.5 as it is. */
    static String money(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
