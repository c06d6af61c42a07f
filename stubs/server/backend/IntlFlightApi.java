/*
 * Stand-in for the app's server: international flights (part of backend.Backend). Flights for the asked route and
 * dates are made from the daily legs of data/intl_flights.json: direct legs between the two cities, and two legs
 * joined at a hub airport within the connection window. A search answers 30 results a page, cheapest first; a round
 * trip pairs every outbound with its five cheapest returns. Each itinerary sells as the fare products of the seed
 * (a cheaper one that cannot be refunded and a standard one), priced from the legs' economy fares times the cabin
 * rate, plus the departure taxes of the airports. Price checks and bookings are kept by key; orders booked, paid
 * (tickets are issued at once), cancelled and refunded are kept here and registered with SharedApi, so that its
 * remark, cancel and pay endpoints act on them. The refund of a ticket goes applied (PENDING), quoted by the
 * supplier (WAITUSERCONFIRM) by the look at the order after the one that found it applied, confirmed by the user
 * (REFUNDCONFIRMED) and refunded (REFUNDED, completeRefunds).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class IntlFlightApi {

    /** Results a search page holds. */
    public static final int PAGE_SIZE = 30;
    /** Returns offered with each outbound of a round trip. */
    public static final int MAX_RETURNS = 5;
    /** Minutes an order waits for payment. */
    static final int PAY_MINUTES = 30;
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");

    /** A daily leg of the seed: flight, airports, local departure, minutes in the air, plane, economy fare. */
    private static final class Leg {
        String no, from, to, dep, plane, operating;
        int minutes, fare;
    }

    /** A leg flown on a day, with local departure and arrival. */
    private static final class Segment {
        Leg leg;
        LocalDateTime dep, arr;
    }

    /** One way of a trip: one leg, or two joined at a hub. */
    private final class Trip {
        final List<Segment> segments = new ArrayList<>();

        String code() {
            StringBuilder code = new StringBuilder();
            for (Segment s : segments) {
                code.append(code.length() > 0 ? "." : "").append(s.leg.no);
            }
            return code.toString();
        }

        /** Economy fare: the legs' fares, less a fifth for a connection. */
        int fare() {
            int sum = 0;
            for (Segment s : segments) {
                sum += s.leg.fare;
            }
            return segments.size() > 1 ? round10(sum * 0.8) : sum;
        }

        int tax() {
            int sum = 0;
            for (Segment s : segments) {
                sum += airport(s.leg.from).get(4).getAsInt();
            }
            return sum;
        }

        long minutes() {
            return Duration.between(utc(segments.get(0).leg.from, segments.get(0).dep),
                    utc(last().leg.to, last().arr)).toMinutes();
        }

        Segment first() {
            return segments.get(0);
        }

        Segment last() {
            return segments.get(segments.size() - 1);
        }
    }

    /** A search result: an outbound and, for a round trip, a return, in a cabin. */
    private final class Offer {
        Trip go, back;
        String cabin;

        String code() {
            return go.code() + (back == null ? "" : "/" + back.code());
        }

        int fare(int product) {
            int fare = go.fare() + (back == null ? 0 : back.fare());
            return round10(fare * cabinRate(cabin) * products.get(product).getAsJsonObject().get("rate").getAsDouble());
        }

        int tax() {
            return go.tax() + (back == null ? 0 : back.tax());
        }

        List<Segment> segments() {
            List<Segment> all = new ArrayList<>(go.segments);
            if (back != null) {
                all.addAll(back.segments);
            }
            return all;
        }
    }

    /** A fare product of an offer, as a price check priced it and a booking keeps it. */
    private static final class Fare {
        Offer offer;
        int product;
        String from, to;
    }

    /** An order with what the JSON does not show. */
    private static final class Order {
        JsonObject json;
        int userId;
        Fare fare;
        /** The last look found a refund applied for: the supplier has quoted it by the next. */
        boolean looked;
    }

    private final Backend backend;
    private final JsonObject seed = Backend.data("intl_flights.json").getAsJsonObject();
    private final JsonObject airports = seed.getAsJsonObject("airports");
    private final JsonObject carriers = seed.getAsJsonObject("carriers");
    private final JsonArray products = seed.getAsJsonArray("products");
    private final List<Leg> legs = new ArrayList<>();
    private final List<String> hubs = new ArrayList<>();
    private final int minConnection, maxConnection;
    /** Price checks by price key, bookings by booking key. */
    private final Map<String, Fare> prices = new LinkedHashMap<>();
    private final Map<String, Fare> bookings = new LinkedHashMap<>();
    /** Orders by number, in booking order. */
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private int nextKey = 1;
    private int nextNo = 1;

    public IntlFlightApi(Backend backend) {
        this.backend = backend;
        for (JsonElement e : seed.getAsJsonArray("legs")) {
            JsonArray row = e.getAsJsonArray();
            Leg leg = new Leg();
            leg.no = row.get(0).getAsString();
            leg.from = row.get(1).getAsString();
            leg.to = row.get(2).getAsString();
            leg.dep = row.get(3).getAsString();
            leg.minutes = row.get(4).getAsInt();
            leg.plane = row.get(5).getAsString();
            leg.fare = row.get(6).getAsInt();
            leg.operating = row.get(7).getAsString();
            legs.add(leg);
        }
        for (JsonElement e : seed.getAsJsonArray("hubs")) {
            hubs.add(e.getAsString());
        }
        minConnection = seed.getAsJsonArray("connection_minutes").get(0).getAsInt();
        maxConnection = seed.getAsJsonArray("connection_minutes").get(1).getAsInt();

        backend.on("GET", "api/v1/international_flights", this::search);
        backend.on("GET", "api/v1/international_flights/prices", this::prices);
        backend.on("POST", "api/v1/international_flights/bk", this::book);
        backend.on("GET", "api/v1/international_flights/insurances", c -> seed.get("insurances"));
        backend.on("POST", "api/v1/international_flight_orders", this::create);
        backend.on("GET", "api/v1/international_flight_orders", this::list);
        // before ":no/cancel", which would take "refund" for an order number
        backend.on("POST", "api/v1/international_flight_orders/refund", this::applyRefund);
        backend.on("POST", "api/v1/international_flight_orders/refund/cancel", c -> refundStep(c, "CANCEL"));
        backend.on("POST", "api/v1/international_flight_orders/refund/confirm", c -> refundStep(c, "REFUNDCONFIRMED"));
        backend.on("GET", "api/v1/international_flight_orders/:no", c -> look(own(c)));
        backend.on("POST", "api/v1/international_flight_orders/:no/cancel", this::cancel);
        backend.on("GET", "api/v1/international_flight_orders/:no/can_book", this::canBook);
    }

    // ==================== for tests and other modules ====================

    /** Every result of a search, all pages, in the order the pages hold them (FlightServiceResultBean). */
    public synchronized JsonArray results(String from, String to, String departDate, String returnDate, String cabin) {
        JsonArray out = new JsonArray();
        for (Offer o : offers(from, to, LocalDate.parse(departDate),
                returnDate == null || returnDate.isEmpty() ? null : LocalDate.parse(returnDate), cabin)) {
            out.add(result(o));
        }
        return out;
    }

    /** An order as the detail endpoint answers it, or null. */
    public synchronized JsonObject order(String no) {
        Order o = orders.get(no);
        return o == null ? null : o.json;
    }

    /** The supplier quotes the refunds applied for on an order: fee by the fare product's rule, the rest back. */
    private synchronized void quoteRefunds(String no) {
        Order o = orders.get(no);
        for (JsonElement e : passengers(o.json)) {
            JsonObject p = e.getAsJsonObject();
            if ("PENDING".equals(SharedApi.str(p, "order_status"))) {
                int fare = o.fare.offer.fare(o.fare.product);
                int fee = round10(fare * products.get(o.fare.product).getAsJsonObject().get("refund_rate").getAsDouble());
                p.addProperty("order_status", "WAITUSERCONFIRM");
                p.addProperty("refund_fee", String.valueOf(fee));
                p.addProperty("trans_amount", String.valueOf(fare + o.fare.offer.tax() - fee));
            }
        }
        updateState(o.json);
    }

    /** The supplier pays back the refunds the user confirmed. */
    public synchronized void completeRefunds(String no) {
        Order o = orders.get(no);
        for (JsonElement e : passengers(o.json)) {
            JsonObject p = e.getAsJsonObject();
            if ("REFUNDCONFIRMED".equals(SharedApi.str(p, "order_status"))) {
                p.addProperty("order_status", "REFUNDED");
            }
        }
        updateState(o.json);
    }

    // ==================== search ====================

    private JsonArray airport(String code) {
        return airports.getAsJsonArray(code);
    }

    private String city(String airport) {
        return airport(airport).get(0).getAsString();
    }

    private LocalDateTime utc(String airport, LocalDateTime local) {
        return local.minusHours(airport(airport).get(3).getAsInt());
    }

    private double cabinRate(String cabin) {
        JsonObject rates = seed.getAsJsonObject("cabin_rates");
        return rates.has(cabin) ? rates.get(cabin).getAsDouble() : 1;
    }

    private static int round10(double amount) {
        return (int) (Math.round(amount / 10) * 10);
    }

    /** The leg flown on the day: departure on that day, arrival by the time zones of both ends. */
    private Segment fly(Leg leg, LocalDate day) {
        Segment s = new Segment();
        s.leg = leg;
        s.dep = LocalDateTime.of(day, LocalTime.parse(leg.dep));
        LocalDateTime arrUtc = utc(leg.from, s.dep).plusMinutes(leg.minutes);
        s.arr = arrUtc.plusHours(airport(leg.to).get(3).getAsInt());
        return s;
    }

    /** The trips from one city to another leaving on a day, cheapest (with taxes) first. */
    private List<Trip> trips(String from, String to, LocalDate day) {
        List<Trip> trips = new ArrayList<>();
        for (Leg first : legs) {
            if (!airports.has(first.from) || !city(first.from).equals(from)) {
                continue;
            }
            Segment s1 = fly(first, day);
            if (city(first.to).equals(to)) {
                Trip t = new Trip();
                t.segments.add(s1);
                trips.add(t);
            } else if (hubs.contains(first.to) && !city(first.to).equals(from)) {
                for (Leg second : legs) {
                    if (!second.from.equals(first.to) || !city(second.to).equals(to)) {
                        continue;
                    }
                    for (int d = 0; d <= 1; d++) {
                        Segment s2 = fly(second, s1.arr.toLocalDate().plusDays(d));
                        long wait = Duration.between(s1.arr, s2.dep).toMinutes();
                        if (wait >= minConnection && wait <= maxConnection) {
                            Trip t = new Trip();
                            t.segments.add(s1);
                            t.segments.add(s2);
                            trips.add(t);
                        }
                    }
                }
            }
        }
        trips.sort(Comparator.comparingInt((Trip t) -> t.fare() + t.tax()).thenComparing(t -> t.first().dep));
        return trips;
    }

    /** The results of a search in page order: cheapest first; a round trip groups each outbound with its returns. */
    private List<Offer> offers(String from, String to, LocalDate depart, LocalDate ret, String cabin) {
        List<Offer> offers = new ArrayList<>();
        List<Trip> backs = ret == null ? null : trips(to, from, ret);
        for (Trip go : trips(from, to, depart)) {
            if (backs == null) {
                Offer o = new Offer();
                o.go = go;
                o.cabin = cabin;
                offers.add(o);
                continue;
            }
            for (int i = 0; i < Math.min(MAX_RETURNS, backs.size()); i++) {
                // a return must leave after the outbound lands
                Trip back = backs.get(i);
                if (back.first().dep.isAfter(go.last().arr)) {
                    Offer o = new Offer();
                    o.go = go;
                    o.back = back;
                    o.cabin = cabin;
                    offers.add(o);
                }
            }
        }
        return offers;
    }

    private JsonObject segmentJson(Segment s) {
        Leg leg = s.leg;
        String carrier = leg.no.substring(0, 2);
        boolean share = !leg.operating.isEmpty();
        JsonObject j = new JsonObject();
        j.addProperty("carrierCode", carrier);
        j.addProperty("carrierShortName", carriers.getAsJsonArray(carrier).get(0).getAsString());
        // a code share names the airline that flies it
        String flownBy = share ? leg.operating.substring(0, 2) : carrier;
        j.addProperty("carrierFullName", carriers.getAsJsonArray(flownBy).get(1).getAsString());
        j.addProperty("flightNum", leg.no);
        j.addProperty("codeShareStatus", share ? "1" : "0");
        j.addProperty("planeTypeName", leg.plane);
        j.addProperty("logo_url", "");
        j.addProperty("depCityName", city(leg.from));
        j.addProperty("arrCityName", city(leg.to));
        j.addProperty("depAirportCode", leg.from);
        j.addProperty("arrAirportCode", leg.to);
        j.addProperty("depAirportName", airport(leg.from).get(1).getAsString());
        j.addProperty("arrAirportName", airport(leg.to).get(1).getAsString());
        j.addProperty("depTerminal", airport(leg.from).get(2).getAsString());
        j.addProperty("arrTerminal", airport(leg.to).get(2).getAsString());
        j.addProperty("depDate", s.dep.toLocalDate().toString());
        j.addProperty("depTime", s.dep.toLocalTime().toString());
        j.addProperty("arrDate", s.arr.toLocalDate().toString());
        j.addProperty("arrTime", s.arr.toLocalTime().toString());
        j.addProperty("duration", String.valueOf(leg.minutes));
        return j;
    }

    private JsonObject tripJson(Trip trip) {
        JsonObject j = new JsonObject();
        LocalDate day = trip.first().dep.toLocalDate();
        j.addProperty("duration", String.valueOf(trip.minutes()));
        j.addProperty("crossDays", (int) (trip.last().arr.toLocalDate().toEpochDay() - day.toEpochDay()));
        JsonArray segments = new JsonArray();
        JsonArray transits = new JsonArray();
        for (int i = 0; i < trip.segments.size(); i++) {
            segments.add(segmentJson(trip.segments.get(i)));
            if (i > 0) {
                JsonObject t = new JsonObject();
                t.addProperty("transitCityName", city(trip.segments.get(i).leg.from));
                transits.add(t);
            }
        }
        j.add("flightSegments", segments);
        j.add("transitCities", transits);
        return j;
    }

    private JsonObject result(Offer o) {
        JsonObject j = new JsonObject();
        j.addProperty("flightCode", o.code());
        j.addProperty("cabinLevel", o.cabin);
        j.addProperty("ry_price", o.fare(0) + o.tax());
        j.add("goTrip", tripJson(o.go));
        j.add("backTrip", o.back == null ? null : tripJson(o.back));
        return j;
    }

    /** The asked dates: the departure not before today, the return (null for one way) not before the departure. */
    private static LocalDate[] dates(String depart, String ret) {
        try {
            LocalDate d = LocalDate.parse(depart);
            LocalDate r = ret == null || ret.isEmpty() ? null : LocalDate.parse(ret);
            if (d.isBefore(LocalDate.now())) {
                throw Backend.Reply.error(422, "出发日期不能早于今天");
            }
            if (r != null && r.isBefore(d)) {
                throw Backend.Reply.error(422, "返程日期不能早于去程日期");
            }
            return new LocalDate[]{d, r};
        } catch (DateTimeParseException e) {
            throw Backend.Reply.error(422, "日期格式不正确");
        }
    }

    private synchronized Object search(Backend.Call c) {
        c.user();
        LocalDate[] dates = dates(c.need("depart_date"), c.param("return_date"));
        String cabin = c.param("cabin_level") == null || c.param("cabin_level").isEmpty() ? "economy" : c.param("cabin_level");
        List<Offer> offers = offers(c.need("from"), c.need("to"), dates[0], dates[1], cabin);
        int page = c.param("page") == null ? 0 : Integer.parseInt(c.param("page"));
        List<Offer> shown = offers.subList(Math.min(offers.size(), page * PAGE_SIZE),
                Math.min(offers.size(), (page + 1) * PAGE_SIZE));
        JsonObject bean = new JsonObject();
        JsonArray results = new JsonArray();
        Set<String>[] transit = options(), org = options(), dst = options(), lines = options();
        for (Offer o : shown) {
            results.add(result(o));
            Trip[] trips = {o.go, o.back};
            for (int i = 0; i < 2 && trips[i] != null; i++) {
                org[i].add(airport(trips[i].first().leg.from).get(1).getAsString());
                dst[i].add(airport(trips[i].last().leg.to).get(1).getAsString());
                for (int k = 0; k < trips[i].segments.size(); k++) {
                    Leg leg = trips[i].segments.get(k).leg;
                    lines[i].add(carriers.getAsJsonArray(leg.no.substring(0, 2)).get(0).getAsString());
                    if (k > 0) {
                        transit[i].add(city(leg.from));
                    }
                }
            }
        }
        bean.add("flight_result", results);
        bean.add("transit_city", tripOptions(transit));
        bean.add("org_airports", tripOptions(org));
        bean.add("dst_airports", tripOptions(dst));
        bean.add("airlines", tripOptions(lines));
        return bean;
    }

    @SuppressWarnings("unchecked")
    private static Set<String>[] options() {
        return new Set[]{new LinkedHashSet<String>(), new LinkedHashSet<String>()};
    }

    private static JsonObject tripOptions(Set<String>[] names) {
        JsonObject o = new JsonObject();
        o.add("go_trip", Backend.GSON.toJsonTree(names[0]));
        o.add("back_trip", Backend.GSON.toJsonTree(names[1]));
        return o;
    }

    // ==================== price check and booking ====================

    /** Checks the price of a result: its trips and fare products, each with a key to book it by. */
    private synchronized Object prices(Backend.Call c) {
        c.user();
        LocalDate[] dates = dates(c.need("dep_date"), c.param("ret_date"));
        String code = c.need("flight_code");
        String from = c.need("dep_city");
        String to = c.need("arr_city");
        Offer offer = null;
        for (Offer o : offers(from, to, dates[0], dates[1], c.need("cabin_level"))) {
            if (o.code().equals(code)) {
                offer = o;
            }
        }
        if (offer == null) {
            throw Backend.Reply.error(404, "该航班已售完或已变更，请重新查询");
        }
        JsonObject verify = new JsonObject();
        verify.add("goTrip", tripJson(offer.go));
        verify.add("backTrip", offer.back == null ? null : tripJson(offer.back));
        JsonArray priceInfo = new JsonArray();
        for (int i = 0; i < products.size(); i++) {
            Fare fare = new Fare();
            fare.offer = offer;
            fare.product = i;
            fare.from = from;
            fare.to = to;
            String key = "PK" + nextKey++ + "-" + offer.code().replace('/', '-');
            prices.put(key, fare);
            JsonObject p = new JsonObject();
            p.addProperty("priceKey", key);
            p.addProperty("productTag", products.get(i).getAsJsonObject().get("tag").getAsString());
            p.addProperty("ry_price", offer.fare(i) + offer.tax());
            p.addProperty("tax", offer.tax());
            priceInfo.add(p);
        }
        verify.add("priceInfo", priceInfo);
        return verify;
    }

    /** Books a checked price: the adult fare and tax and the rules of its product, under a booking key. */
    private synchronized Object book(Backend.Call c) throws Exception {
        c.user();
        String key = c.need("price_key");
        // the app sends the key URL-encoded once more than the form does
        Fare fare = prices.get(key.contains("%") ? URLDecoder.decode(key, StandardCharsets.UTF_8.name()) : key);
        if (fare == null) {
            throw Backend.Reply.error(404, "报价已失效，请重新查询");
        }
        String bookingKey = "BK" + nextKey++;
        bookings.put(bookingKey, fare);
        JsonObject bk = new JsonObject();
        bk.addProperty("bookingTagKey", bookingKey);
        JsonObject price = new JsonObject();
        int amount = fare.offer.fare(fare.product);
        price.addProperty("adultPrice", String.valueOf(amount));
        price.addProperty("adultTax", String.valueOf(fare.offer.tax()));
        price.addProperty("ry_adult_price", amount + fare.offer.tax());
        bk.add("priceInfo", price);
        JsonObject rule = rules(fare);
        JsonObject tgq = new JsonObject();
        tgq.addProperty("change", SharedApi.str(rule, "rebook"));
        tgq.addProperty("refund", SharedApi.str(rule, "refund"));
        tgq.addProperty("baggage", SharedApi.str(rule, "baggage"));
        tgq.addProperty("other", SharedApi.str(rule, "other"));
        bk.add("tgqRule", tgq);
        return bk;
    }

    /** The rebook, refund, baggage and other rules of a fare (the order's Rules). */
    private JsonObject rules(Fare fare) {
        JsonObject product = products.get(fare.product).getAsJsonObject();
        JsonObject rules = new JsonObject();
        rules.addProperty("rebook", product.get("change").getAsString());
        rules.addProperty("refund", product.get("refund").getAsString());
        rules.addProperty("baggage", seed.get("baggage").getAsString());
        rules.addProperty("other", seed.get("other").getAsString());
        return rules;
    }

    // ==================== orders ====================

    private static String money(double amount) {
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static JsonArray passengers(JsonObject order) {
        return order.getAsJsonObject("service_order").getAsJsonArray("international_flight_passengers");
    }

    private static String hoursMinutes(long minutes) {
        return minutes / 60 + "h" + minutes % 60 + "m";
    }

    private static LocalDate ymd(String text, String what) {
        try {
            return LocalDate.parse(text, YMD);
        } catch (RuntimeException e) {
            throw Backend.Reply.error(422, "请填写" + what);
        }
    }

    /** A name part as the ticket prints it: latin letters (pinyin or English) only. */
    private static String latin(JsonObject o, String key) {
        String name = SharedApi.str(o, key).trim();
        if (!name.matches("[A-Z]+( [A-Z]+)*")) {
            throw Backend.Reply.error(422, "乘机人及联系人姓名须为拼音或英文：" + name);
        }
        return name;
    }

    /** Books an order from a booking key: passengers (adults with names in pinyin), contact and insurance. */
    private synchronized Object create(Backend.Call c) {
        JsonObject user = c.user();
        JsonObject body = c.json == null || !c.json.isJsonObject() ? new JsonObject() : c.json.getAsJsonObject();
        JsonObject info = body.has("order_info") ? body.getAsJsonObject("order_info") : new JsonObject();
        Fare fare = bookings.get(SharedApi.str(info, "booking_tag_key"));
        if (fare == null) {
            throw Backend.Reply.error(404, "预订信息已失效，请重新查询");
        }
        JsonArray people = info.has("passengers") ? info.getAsJsonArray("passengers") : new JsonArray();
        if (people.size() == 0) {
            throw Backend.Reply.error(422, "请选择乘机人");
        }
        Offer offer = fare.offer;
        LocalDateTime start = offer.go.first().dep;
        LocalDate end = (offer.back == null ? offer.go : offer.back).last().arr.toLocalDate();
        JsonArray passengers = new JsonArray();
        JsonArray insured = new JsonArray();
        for (JsonElement e : people) {
            JsonObject p = e.getAsJsonObject();
            JsonObject ps = new JsonObject();
            ps.addProperty("first_name", latin(p, "first_name"));
            ps.addProperty("lasts_name", latin(p, "last_name"));
            if (ymd(SharedApi.str(p, "birthday"), "出生日期").plusYears(18).isAfter(start.toLocalDate())) {
                throw Backend.Reply.error(422, "只支持成年人购票");
            }
            if (SharedApi.str(p, "card_num").isEmpty()) {
                throw Backend.Reply.error(422, "请填写证件号码");
            }
            if (ymd(SharedApi.str(p, "card_expired"), "证件有效期").isBefore(end.plusMonths(6))) {
                throw Backend.Reply.error(422, "证件有效期至旅行结束日不足6个月：" + SharedApi.str(p, "last_name"));
            }
            ps.addProperty("cardType", SharedApi.str(p, "card_type"));
            ps.addProperty("card_num", SharedApi.str(p, "card_num"));
            passengers.add(ps);
            JsonObject in = new JsonObject();
            in.addProperty("name", SharedApi.str(ps, "lasts_name") + "/" + SharedApi.str(ps, "first_name"));
            in.addProperty("id_type", SharedApi.str(p, "card_type"));
            in.addProperty("id_no", SharedApi.str(p, "card_num"));
            in.addProperty("sex", "Male".equals(SharedApi.str(p, "gender")) ? "male" : "female");
            in.addProperty("birthday", SharedApi.str(p, "birthday"));
            in.addProperty("phone", SharedApi.str(p, "mobile_num"));
            in.addProperty("pol_number", "");
            insured.add(in);
        }
        JsonObject contact = info.has("contact") ? info.getAsJsonObject("contact") : new JsonObject();
        if (SharedApi.str(contact, "mobile_num").isEmpty()) {
            throw Backend.Reply.error(422, "请选择联系人");
        }
        int segments = offer.segments().size();
        JsonArray insurances = new JsonArray();
        double insuranceAmount = 0;
        for (JsonElement e : body.has("insurance") ? body.getAsJsonArray("insurance") : new JsonArray()) {
            JsonObject chosen = e.getAsJsonObject();
            JsonObject product = insurance(SharedApi.str(chosen, "product_code"), SharedApi.str(chosen, "child_product_code"));
            // "当次" covers one flight: it is bought for every segment
            double each = Double.parseDouble(product.get("payment_amt").getAsString())
                    * ("当次".equals(SharedApi.str(product, "product_date_value")) ? segments : 1);
            insuranceAmount += each * passengers.size();
            JsonObject bought = new JsonObject();
            bought.addProperty("product_code", product.get("product_code").getAsString());
            bought.addProperty("product_name", product.get("short_name").getAsString());
            bought.addProperty("payment_amt", money(each));
            bought.add("international_insurance_passengers", insured.deepCopy());
            insurances.add(bought);
        }

        int adultFare = offer.fare(fare.product);
        int tax = offer.tax();
        double total = (adultFare + tax) * passengers.size() + insuranceAmount;
        LocalDateTime now = LocalDateTime.now();
        String no = "IF" + now.format(DateTimeFormatter.ofPattern("yyMMdd")) + String.format("%04d", nextNo++);

        JsonObject order = new JsonObject();
        order.addProperty("no", no);
        order.addProperty("state", "待支付");
        order.addProperty("amount", money(total));
        order.addProperty("total_amount", money(total));
        order.addProperty("insurance_amount", money(insuranceAmount));
        order.addProperty("service_amount", 0);
        order.addProperty("created_at", now.format(STAMP));
        order.addProperty("approve_id", "");
        order.addProperty("can_disable", true);
        order.addProperty("invoice_amount", total);
        JsonObject so = new JsonObject();
        so.addProperty("state", "待支付");
        so.addProperty("order_type", offer.back == null ? "1" : "2");
        so.addProperty("dept_city", fare.from);
        so.addProperty("arr_city", fare.to);
        so.addProperty("cabin_level", offer.cabin);
        so.addProperty("org_all_time", hoursMinutes(offer.go.minutes()));
        so.addProperty("dst_all_time", offer.back == null ? "" : hoursMinutes(offer.back.minutes()));
        so.addProperty("total_tax", money(tax * passengers.size()));
        so.addProperty("limit_time", System.currentTimeMillis() / 1000 + PAY_MINUTES * 60);
        so.addProperty("contact_first_name", latin(contact, "first_name"));
        so.addProperty("contact_last_name", latin(contact, "last_name"));
        so.addProperty("contact_mobile", SharedApi.str(contact, "mobile_num"));
        so.addProperty("contact_email", SharedApi.str(contact, "email"));
        so.add("rules", rules(fare));
        JsonArray segs = new JsonArray();
        addSegments(segs, offer.go, "1");
        if (offer.back != null) {
            addSegments(segs, offer.back, "2");
        }
        so.add("international_flight_segments", segs);
        so.add("international_flight_passengers", passengers);
        so.add("international_insurances", insurances);
        order.add("service_order", so);

        Order o = new Order();
        o.json = order;
        o.userId = user.get("id").getAsInt();
        o.fare = fare;
        orders.put(no, o);
        SharedApi shared = backend.module(SharedApi.class);
        shared.register(no, "InternationalFlightOrder", user, order, new Hooks());
        String category = body.has("memo_category") ? SharedApi.str(body, "memo_category") : "";
        String project = SharedApi.str(body, "project_id");
        int projectId = project.isEmpty() ? 0 : Integer.parseInt(project);
        new Hooks().memo(order, category, projectId, projectName(projectId), SharedApi.str(body, "memo"));
        return order;
    }

    private JsonObject insurance(String code, String childCode) {
        for (JsonElement e : seed.getAsJsonArray("insurances")) {
            JsonObject product = e.getAsJsonObject();
            if (product.get("product_code").getAsString().equals(code)) {
                if (!childCode.isEmpty() && product.has("child_product")) {
                    for (JsonElement child : product.getAsJsonArray("child_product")) {
                        if (child.getAsJsonObject().get("product_code").getAsString().equals(childCode)) {
                            JsonObject chosen = child.getAsJsonObject().deepCopy();
                            chosen.addProperty("short_name", product.get("short_name").getAsString() + "-"
                                    + chosen.get("short_name").getAsString());
                            return chosen;
                        }
                    }
                } else {
                    return product;
                }
            }
        }
        throw Backend.Reply.error(422, "保险产品不存在：" + code);
    }

    private static String projectName(int id) {
        for (JsonElement e : Backend.data("shared.json").getAsJsonObject().getAsJsonArray("projects")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject().get("name").getAsString();
            }
        }
        return "";
    }

    private void addSegments(JsonArray out, Trip trip, String voyage) {
        for (int i = 0; i < trip.segments.size(); i++) {
            Segment s = trip.segments.get(i);
            String carrier = s.leg.no.substring(0, 2);
            String flownBy = s.leg.operating.isEmpty() ? s.leg.no : s.leg.operating;
            JsonObject j = new JsonObject();
            j.addProperty("voyage_no", voyage);
            j.addProperty("segment_no", String.valueOf(i));
            j.addProperty("airline_name", carriers.getAsJsonArray(carrier).get(0).getAsString());
            j.addProperty("flight_no", s.leg.no);
            j.addProperty("carrier", flownBy);
            j.addProperty("carrier_ail", flownBy.substring(0, 2));
            j.addProperty("carrier_ail_name", carriers.getAsJsonArray(flownBy.substring(0, 2)).get(0).getAsString());
            j.addProperty("plan_style", s.leg.plane);
            j.addProperty("org_city_name", city(s.leg.from));
            j.addProperty("dst_city_name", city(s.leg.to));
            j.addProperty("org_name", airport(s.leg.from).get(1).getAsString());
            j.addProperty("dst_name", airport(s.leg.to).get(1).getAsString());
            j.addProperty("org_terminal", airport(s.leg.from).get(2).getAsString());
            j.addProperty("dst_terminal", airport(s.leg.to).get(2).getAsString());
            j.addProperty("org_time", s.dep.format(ISO));
            j.addProperty("dst_time", s.arr.format(ISO));
            j.addProperty("duration_hour_minute", hoursMinutes(s.leg.minutes));
            out.add(j);
        }
    }

    /** An order as its detail shows it: the look after one that found a refund applied for finds it quoted. */
    private synchronized JsonObject look(Order o) {
        boolean applied = false;
        for (JsonElement e : passengers(o.json)) {
            applied |= "PENDING".equals(SharedApi.str(e.getAsJsonObject(), "order_status"));
        }
        if (applied && o.looked) {
            quoteRefunds(SharedApi.str(o.json, "no"));
        }
        o.looked = applied && !o.looked;
        return o.json;
    }

    /** A registered order of the caller; 404 otherwise. */
    private Order own(Backend.Call c) {
        return own(c, c.var("no"));
    }

    private synchronized Order own(Backend.Call c, String no) {
        Order o = orders.get(no);
        if (o == null || o.userId != c.user().get("id").getAsInt()) {
            throw Backend.Reply.error(404, "订单不存在");
        }
        return o;
    }

    /** The caller's orders, newest first, by page (from 1). */
    private synchronized Object list(Backend.Call c) {
        int userId = c.user().get("id").getAsInt();
        List<JsonObject> mine = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.userId == userId) {
                mine.add(0, o.json);
            }
        }
        int page = c.param("page") == null ? 1 : Math.max(1, Integer.parseInt(c.param("page")));
        int size = c.param("per_page") == null ? 20 : Integer.parseInt(c.param("per_page"));
        return mine.subList(Math.min(mine.size(), (page - 1) * size), Math.min(mine.size(), page * size));
    }

    private Object cancel(Backend.Call c) {
        Order o = own(c);
        synchronized (o.json) {
            if (!backend.module(SharedApi.class).cancel(c.var("no"))) {
                throw Backend.Reply.error(409, "订单当前状态不能取消");
            }
        }
        return "订单已取消";
    }

    /** The company lets its staff fly economy; other cabins need an approval first. */
    private Object canBook(Backend.Call c) {
        Order o = own(c);
        JsonObject rule = new JsonObject();
        rule.addProperty("can_book", "economy".equals(o.fare.offer.cabin)
                || !SharedApi.str(o.json, "approve_id").isEmpty());
        return rule;
    }

    // ==================== refunds ====================

    /** The ticket of a passenger, by support ticket number. */
    private JsonObject ticket(String supportNo) {
        for (Order o : orders.values()) {
            for (JsonElement e : passengers(o.json)) {
                if (supportNo.equals(SharedApi.str(e.getAsJsonObject(), "support_ticket_no"))) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private synchronized Object applyRefund(Backend.Call c) {
        JsonObject body = c.json == null || !c.json.isJsonObject() || !c.json.getAsJsonObject().has("refund_order")
                ? new JsonObject() : c.json.getAsJsonObject().getAsJsonObject("refund_order");
        Order o = own(c, SharedApi.str(body, "orderNo"));
        String reason = SharedApi.str(body, "reasonType");
        if (reason.isEmpty()) {
            throw Backend.Reply.error(422, "请选择退票原因");
        }
        if ("OTHER".equals(reason) && SharedApi.str(body, "reasonDesc").trim().isEmpty()) {
            throw Backend.Reply.error(422, "请填写退票说明");
        }
        JsonArray asked = body.has("passengerInfos") ? body.getAsJsonArray("passengerInfos") : new JsonArray();
        if (asked.size() == 0) {
            throw Backend.Reply.error(422, "请选择退票乘机人");
        }
        List<JsonObject> tickets = new ArrayList<>();
        for (JsonElement e : asked) {
            JsonObject a = e.getAsJsonObject();
            JsonObject found = null;
            for (JsonElement p : passengers(o.json)) {
                JsonObject ps = p.getAsJsonObject();
                if (SharedApi.str(ps, "card_num").equals(SharedApi.str(a, "cardNum"))
                        && SharedApi.str(ps, "lasts_name").equalsIgnoreCase(SharedApi.str(a, "lastName"))) {
                    found = ps;
                }
            }
            String status = SharedApi.str(found, "order_status");
            if (found == null || !("SUCCESS".equals(status) || "CANCEL".equals(status))) {
                throw Backend.Reply.error(409, "该乘机人的机票当前不能退票");
            }
            tickets.add(found);
        }
        for (JsonObject ps : tickets) {
            ps.addProperty("order_status", "PENDING");
            ps.addProperty("reason_type", reason);
        }
        updateState(o.json);
        return null;
    }

    /** The user cancels (CANCEL) or confirms (REFUNDCONFIRMED) the refund of a ticket. */
    private synchronized Object refundStep(Backend.Call c, String to) {
        c.user();
        JsonObject ps = ticket(c.need("support_ticket_no"));
        String status = SharedApi.str(ps, "order_status");
        boolean allowed = "CANCEL".equals(to) ? "PENDING".equals(status) || "WAITUSERCONFIRM".equals(status)
                : "WAITUSERCONFIRM".equals(status);
        if (ps == null || !allowed) {
            throw Backend.Reply.error(409, "CANCEL".equals(to) ? "当前状态不能取消退票" : "退票费用尚未确定，请稍后再试");
        }
        ps.addProperty("order_status", to);
        if ("CANCEL".equals(to)) {
            ps.addProperty("refund_fee", "");
            ps.addProperty("trans_amount", "");
        }
        for (Order o : orders.values()) {
            if (passengers(o.json).contains(ps)) {
                updateState(o.json);
            }
        }
        return null;
    }

    /** The order's state from its tickets once issued: refunded, partly refunded, refunding or issued. */
    private static void updateState(JsonObject order) {
        int refunded = 0, refunding = 0;
        JsonArray ps = passengers(order);
        for (JsonElement e : ps) {
            String status = SharedApi.str(e.getAsJsonObject(), "order_status");
            if ("REFUNDED".equals(status)) {
                refunded++;
            } else if (!"SUCCESS".equals(status) && !"CANCEL".equals(status)) {
                refunding++;
            }
        }
        String state = refunding > 0 ? "退票中" : refunded == ps.size() ? "已退票" : refunded > 0 ? "部分退票" : "已出票";
        order.addProperty("state", state);
        order.getAsJsonObject("service_order").addProperty("state", state);
    }

    /** What the shared remark, cancel and pay endpoints do to these orders. */
    private final class Hooks implements SharedApi.Hooks {
        @Override
        public Double amountDue(JsonObject order) {
            return "待支付".equals(SharedApi.str(order, "state")) ? order.get("total_amount").getAsDouble() : null;
        }

        /** Paid: the tickets are issued at once, each with its support ticket number. */
        @Override
        public void paid(JsonObject order, String channel, double amount, JsonObject coupon) {
            SharedApi.Hooks.super.paid(order, channel, amount, coupon);
            order.addProperty("can_disable", false);
            order.getAsJsonObject("service_order").addProperty("limit_time", 0);
            JsonArray ps = passengers(order);
            for (int i = 0; i < ps.size(); i++) {
                JsonObject p = ps.get(i).getAsJsonObject();
                p.addProperty("order_status", "SUCCESS");
                p.addProperty("support_ticket_no", SharedApi.str(order, "no") + "-" + (i + 1));
            }
            updateState(order);
        }

        @Override
        public boolean cancel(JsonObject order) {
            if (!"待支付".equals(SharedApi.str(order, "state"))) {
                return false;
            }
            order.addProperty("state", "已取消");
            order.getAsJsonObject("service_order").addProperty("state", "已取消");
            order.getAsJsonObject("service_order").addProperty("limit_time", 0);
            order.addProperty("can_disable", false);
            return true;
        }
    }
}
