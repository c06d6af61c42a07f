/*
 * Stand-in for the app's server: taxis (part of backend.Backend). The taxi cities with their providers and car
 * levels, places the address search finds (data/car.json); favourite addresses with home and work per user;
 * price rules and estimates from the distance of the two points; the company's taxi rule behind company pay;
 * orders that move on as the app follows them (called, driver assigned, arrived, on trip, waiting for payment)
 * and are cancelled (with a fee once the driver has arrived), rated and complained about; trip share and
 * safety pages; the order lists. Orders are registered with SharedApi, whose pay, remark and reimburse
 * endpoints act on them. The reverse geocoders the taxi screens ask are HotelApi's.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CarApi {

    private static final DateTimeFormatter SECOND = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** The states an order goes through while the app follows it, one step a poll after the first. */
    private static final List<String> STEPS = Arrays.asList("pending", "waiting", "arrived", "processing");
    private static final Map<String, String> STATE_NAMES = new HashMap<>();
    private static final Map<Integer, String> LEVEL_NAMES = new HashMap<>();
    /** The complaint kinds the complaint dialog offers. */
    private static final List<String> COMPLAINT_KINDS = Arrays.asList("司机绕路", "危险驾驶", "司机迟到", "服务态度恶劣",
            "车辆信息不符", "未及时结束计费");
    /** Road distance over straight distance, and the average speed in town (km/h). */
    private static final double ROAD_FACTOR = 1.3;
    private static final double SPEED = 30;

    static {
        String[] names = {"pending", "叫车中", "waiting", "司机正在赶来", "arrived", "司机已到达", "processing", "行程中",
                "pending_pay", "待支付", "completed", "已完成", "cancel", "已取消", "timeout", "超时未接单"};
        for (int i = 0; i < names.length; i += 2) {
            STATE_NAMES.put(names[i], names[i + 1]);
        }
        Object[] levels = {1000, "出租车", 600, "经济型", 900, "优享型", 100, "舒适型", 400, "商务型", 200, "豪华型"};
        for (int i = 0; i < levels.length; i += 2) {
            LEVEL_NAMES.put((Integer) levels[i], (String) levels[i + 1]);
        }
    }

    /** An order and what the server keeps about it besides its JSON. */
    private static final class Order {
        final JsonObject json;
        final JsonObject user;
        final boolean insteadCall;
        final long createdAt = System.currentTimeMillis();
        /** Tracked detail requests so far. */
        int polls;

        Order(JsonObject json, JsonObject user, boolean insteadCall) {
            this.json = json;
            this.user = user;
            this.insteadCall = insteadCall;
        }

        JsonObject service() {
            return json.getAsJsonObject("service_order");
        }

        String state() {
            return json.get("state").getAsString();
        }

        boolean of(JsonObject other) {
            return user.get("id").getAsInt() == other.get("id").getAsInt();
        }
    }

    private final Backend backend;
    private final JsonObject seed = Backend.data("car.json").getAsJsonObject();
    private final Map<Integer, JsonObject> cities = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    /** Favourite addresses of each user (by user id), oldest first. */
    private final Map<Integer, List<JsonObject>> collections = new HashMap<>();
    private int nextNo = 1;
    private int nextCollection = 1;

    public CarApi(Backend backend) {
        this.backend = backend;
        for (JsonElement e : seed.getAsJsonArray("cities")) {
            cities.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
        backend.on("GET", "api/v1/taxis/rules", c -> {
            c.user();
            return seed.get("rule_texts");
        });
        backend.on("GET", "api/v1/taxis/uncompleted", this::uncompleted);
        backend.on("GET", "api/v1/taxis/city_price", this::cityPrice);
        backend.on("GET", "api/v1/taxis/estimate_price", this::estimate);
        backend.on("GET", "api/v1/taxis/can_use", this::canUse);
        backend.on("GET", "api/v1/taxis/addresses", c -> places(c, false));
        backend.on("GET", "api/v1/taxis/addresses/with_collection", c -> places(c, true));
        backend.on("GET", "api/v1/taxis/address_collections", this::collectionList);
        backend.on("POST", "api/v1/taxis/address_collections", this::collect);
        backend.on("POST", "api/v1/taxis/address_collections/:id", this::uncollect);
        backend.on("POST", "api/v1/taxis/address_collections/:id/cancel", c -> setType(c, 0));
        backend.on("POST", "api/v1/taxis/address_collections/:id/set_type",
                c -> setType(c, Integer.parseInt(c.need("address_type"))));
        backend.on("POST", "api/v1/taxis", this::create);
        backend.on("GET", "api/v1/taxis", this::list);
        backend.on("GET", "api/v1/taxis/:no", this::detail);
        backend.on("GET", "api/v1/taxis/:no/cancel", this::cancel);
        backend.on("POST", "api/v1/taxis/:no/appraise", this::appraise);
        backend.on("POST", "api/v1/taxis/:no/complain", this::complain);
        backend.on("GET", "api/v1/taxis/:no/safety_center", this::safety);
        backend.on("GET", "api/v1/taxis/:no/safety_convoy", this::safety);
        backend.on("GET", "api/v1/taxis/:no/trip_share", this::share);
        backend.on("GET", "front/taxi_trips/:no", c -> Backend.Reply.html(tripPage(c.var("no"), c.param("view"))));
    }

    // ==================== for other modules and tests ====================

    /** The orders of all users, oldest first (what invoices read). */
    public synchronized List<JsonObject> orders() {
        List<JsonObject> out = new ArrayList<>();
        for (Order o : orders.values()) {
            out.add(o.json);
        }
        return out;
    }

    /** The orders of a user, oldest first. */
    public synchronized List<JsonObject> orders(JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.of(user)) {
                out.add(o.json);
            }
        }
        return out;
    }

    /** An order by its number, or null. */
    public synchronized JsonObject order(String no) {
        return orders.containsKey(no) ? orders.get(no).json : null;
    }

    /** The favourite addresses of a user as stored. */
    public synchronized List<JsonObject> collections(JsonObject user) {
        return collections.computeIfAbsent(user.get("id").getAsInt(), k -> new ArrayList<>());
    }

    // ==================== cities, places, favourites ====================

    /** The seeded city of a name ("上海市" or "上海"), or null. */
    private JsonObject cityNamed(String name) {
        String n = name == null ? "" : name.trim().replaceFirst("市$", "");
        for (JsonObject city : cities.values()) {
            if (!n.isEmpty() && str(city, "name").replaceFirst("市$", "").equals(n)) {
                return city;
            }
        }
        return null;
    }

    /** The places of a city whose name or address holds the input, flagged when the caller keeps them. */
    private synchronized JsonObject places(Backend.Call c, boolean withCollection) {
        JsonObject user = c.user();
        JsonObject city = cityNamed(c.param("city"));
        String input = c.need("input").trim();
        JsonArray found = new JsonArray();
        if (city != null) {
            for (JsonElement e : city.getAsJsonArray("places")) {
                JsonObject p = e.getAsJsonObject();
                if (!str(p, "name").contains(input) && !str(p, "address").contains(input)) {
                    continue;
                }
                JsonObject a = new JsonObject();
                a.addProperty("displayname", str(p, "name"));
                a.addProperty("address", str(p, "address"));
                a.add("lat", p.get("lat"));
                a.add("lng", p.get("lng"));
                a.addProperty("city", str(city, "name"));
                a.addProperty("area", str(p, "area"));
                if (withCollection) {
                    JsonObject kept = kept(user, str(p, "name"), str(p, "address"));
                    a.addProperty("collection", kept != null);
                    a.addProperty("collection_id", kept == null ? 0 : kept.get("id").getAsInt());
                }
                found.add(a);
            }
        }
        JsonObject out = new JsonObject();
        out.add("place_data", found);
        return out;
    }

    private JsonObject kept(JsonObject user, String name, String address) {
        for (JsonObject k : collections(user)) {
            if (str(k, "name").equals(name) && str(k, "address").equals(address)) {
                return k;
            }
        }
        return null;
    }

    private synchronized JsonArray collectionList(Backend.Call c) {
        String type = c.param("address_type");
        JsonArray out = new JsonArray();
        for (JsonObject k : collections(c.user())) {
            if (type == null || type.isEmpty() || type.equals(str(k, "address_type"))) {
                out.add(k.deepCopy());
            }
        }
        return out;
    }

    /** Keeps an address (the same name and address is kept once); with address_type 1 or 2 it becomes home or work. */
    private synchronized JsonObject collect(Backend.Call c) {
        JsonObject user = c.user();
        String name = c.need("name");
        String address = c.param("address") == null ? "" : c.param("address");
        JsonObject k = kept(user, name, address);
        if (k == null) {
            k = new JsonObject();
            k.addProperty("id", nextCollection++);
            k.addProperty("name", name);
            k.addProperty("address", address);
            k.addProperty("latitude", Double.parseDouble(c.need("latitude")));
            k.addProperty("longitude", Double.parseDouble(c.need("longitude")));
            k.addProperty("city", c.param("city") == null ? "" : c.param("city"));
            k.addProperty("area", c.param("area") == null || "null".equals(c.param("area")) ? "" : c.param("area"));
            k.addProperty("address_type", 0);
            collections(user).add(k);
        }
        String type = c.param("address_type");
        if (type != null && !type.isEmpty()) {
            retype(user, k, Integer.parseInt(type));
        }
        return k.deepCopy();
    }

    private JsonObject collection(Backend.Call c) {
        for (JsonObject k : collections(c.user())) {
            if (k.get("id").getAsString().equals(c.var("id"))) {
                return k;
            }
        }
        throw Backend.Reply.error(404, "收藏的地点不存在");
    }

    private synchronized Object uncollect(Backend.Call c) {
        collections(c.user()).remove(collection(c));
        return null;
    }

    private synchronized JsonObject setType(Backend.Call c, int type) {
        JsonObject k = collection(c);
        retype(c.user(), k, type);
        return k.deepCopy();
    }

    /** Home (1) and work (2) are one address each: the one that had the type becomes a plain favourite. */
    private void retype(JsonObject user, JsonObject k, int type) {
        if (type < 0 || type > 2) {
            throw Backend.Reply.error(422, "地址类型不正确");
        }
        if (type != 0) {
            for (JsonObject other : collections(user)) {
                if (other.get("address_type").getAsInt() == type) {
                    other.addProperty("address_type", 0);
                }
            }
        }
        k.addProperty("address_type", type);
    }

    // ==================== car levels, estimates, company rule ====================

    private JsonObject city(String id) {
        JsonObject city = id == null || !id.matches("-?\\d+") ? null : cities.get(Integer.parseInt(id));
        if (city == null) {
            throw Backend.Reply.error(404, "当前城市暂未开通用车服务");
        }
        return city;
    }

    /** The providers and car levels of a city (an unknown city has none); its taxi as level -2 (paid online) or -1. */
    private JsonObject cityPrice(Backend.Call c) {
        c.user();
        String id = c.need("city_id");
        JsonObject city = cities.get(id.matches("-?\\d+") ? Integer.parseInt(id) : 0);
        JsonArray rules = new JsonArray();
        if (city != null) {
            for (Map.Entry<String, JsonElement> level : city.getAsJsonObject("levels").entrySet()) {
                for (JsonElement source : level.getValue().getAsJsonArray()) {
                    rules.add(rule(source.getAsString(), "600".equals(level.getKey()) ? 301 : 201, Integer.parseInt(level.getKey())));
                }
            }
            String taxi = str(city, "taxi");
            if (!taxi.isEmpty()) {
                rules.add(rule(taxi, 301, "dida".equals(taxi) ? -2 : -1));
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("city_id", city == null ? 0 : city.get("id").getAsInt());
        out.add("rules", rules);
        return out;
    }

    private static JsonObject rule(String source, int rule, int level) {
        JsonObject r = new JsonObject();
        r.addProperty("source", source);
        r.addProperty("rule", rule);
        r.addProperty("require_level", level);
        return r;
    }

    /** Road kilometres between two points. */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * ROAD_FACTOR;
    }

    /** The fare of a trip: the taxi meter for taxis, else the level's start price, per km and per minute, times the provider's factor. */
    private double fare(String source, int level, double km) {
        double minutes = Math.ceil(km / SPEED * 60);
        double fare;
        if ("dida".equals(source) || "taxi".equals(source)) {
            JsonObject t = seed.getAsJsonObject("taxi_fare");
            fare = num(t, "start") + Math.max(0, km - num(t, "start_km")) * num(t, "km") + minutes * num(t, "min");
        } else {
            JsonObject l = seed.getAsJsonObject("levels").getAsJsonObject(String.valueOf(level));
            fare = (num(l, "start") + km * num(l, "km") + minutes * num(l, "min"))
                    * num(seed.getAsJsonObject("providers").getAsJsonObject(source), "factor");
        }
        return Math.round(fare * 10) / 10.0;
    }

    /** Each provider of the level in the city (and the online taxi with the economy level): price and pickup minutes. */
    private JsonObject estimate(Backend.Call c) {
        c.user();
        JsonObject city = city(c.need("city_id"));
        String level = c.need("require_level");
        double km = km(dbl(c, "start_lat"), dbl(c, "start_lng"), dbl(c, "end_lat"), dbl(c, "end_lng"));
        List<String> sources = new ArrayList<>();
        if (city.getAsJsonObject("levels").has(level)) {
            for (JsonElement e : city.getAsJsonObject("levels").getAsJsonArray(level)) {
                sources.add(e.getAsString());
            }
        }
        if ("600".equals(level) && "dida".equals(str(city, "taxi"))) {
            sources.add("dida");
        }
        JsonObject out = new JsonObject();
        for (String source : sources) {
            JsonObject provider = seed.getAsJsonObject("providers").getAsJsonObject(source);
            double price = fare(source, Integer.parseInt(level), km);
            JsonObject p = new JsonObject();
            p.addProperty("price", price);
            boolean favourable = provider.has("discount");
            p.addProperty("real_price", favourable ? Math.round(price * num(provider, "discount") * 10) / 10.0 : price);
            p.addProperty("favourable", favourable);
            JsonObject d = new JsonObject();
            d.addProperty("has_car", true);
            d.addProperty("min_duration", String.valueOf(provider.get("pickup").getAsInt()));
            JsonObject e = new JsonObject();
            e.add("estimate_price", p);
            e.add("min_duration", d);
            out.add(source, e);
        }
        return out;
    }

    private Object canUse(Backend.Call c) {
        c.user();
        String departure = c.need("departure_time");
        companyRule(LocalDateTime.parse(departure, SECOND), Integer.parseInt(c.need("require_level")),
                Double.parseDouble(c.need("price")), "true".equals(c.param("cross")));
        return null;
    }

    /** The company's taxi rule behind company pay: trips between cities, car levels, hours, the most a trip may cost. */
    private void companyRule(LocalDateTime departure, int level, double price, boolean cross) {
        JsonObject rule = seed.getAsJsonObject("company");
        if (cross && !rule.get("cross_city").getAsBoolean()) {
            throw Backend.Reply.error(20004, "企业不支持跨城用车，请使用个人支付");
        }
        boolean levelAllowed = false;
        for (JsonElement e : rule.getAsJsonArray("levels")) {
            levelAllowed |= e.getAsInt() == level;
        }
        if (!levelAllowed) {
            throw Backend.Reply.error(20001, LEVEL_NAMES.getOrDefault(level, "该车型") + "不在企业用车范围内，请使用个人支付");
        }
        LocalTime time = departure.toLocalTime();
        if (time.isBefore(LocalTime.parse(str(rule, "from"))) || time.isAfter(LocalTime.parse(str(rule, "to")))) {
            throw Backend.Reply.error(20002, "企业用车时段为" + str(rule, "from") + "-" + str(rule, "to") + "，请使用个人支付");
        }
        if (price > num(rule, "max_price")) {
            throw Backend.Reply.error(20003, "预估车费超出企业单笔限额" + str(rule, "max_price") + "元，请使用个人支付");
        }
    }

    // ==================== orders ====================

    /** The caller's order by its number or its call-together number; 404 otherwise. */
    private Order own(Backend.Call c, String no) {
        JsonObject user = c.user();
        for (Order o : orders.values()) {
            if (o.of(user)
                    && (str(o.json, "no").equals(no) || str(o.service(), "call_together_no").equals(no))) {
                return o;
            }
        }
        throw Backend.Reply.error(404, "订单不存在");
    }

    private static boolean open(Order o) {
        return STEPS.contains(o.state()) || "pending_pay".equals(o.state()) && !"pay_succeed".equals(str(o.json, "pay_state"));
    }

    private synchronized JsonObject create(Backend.Call c) {
        JsonObject user = c.user();
        JsonObject city = city(c.need("city_id"));
        int level = Integer.parseInt(c.need("require_level"));
        List<String> sources = Arrays.asList(c.need("source").split(","));
        for (String source : sources) {
            boolean served = "taxi".equals(source) || "dida".equals(source) ? source.equals(str(city, "taxi"))
                    : city.getAsJsonObject("levels").has(String.valueOf(level))
                    && city.getAsJsonObject("levels").getAsJsonArray(String.valueOf(level)).toString().contains("\"" + source + "\"");
            if (!served) {
                throw Backend.Reply.error(422, "当前城市暂无该车型的服务商，请切换车型");
            }
        }
        boolean insteadCall = "1".equals(c.param("instead_call"));
        String passenger = c.param("passenger_name") == null ? "" : c.param("passenger_name").trim();
        String phone = c.param("passenger_phone") == null ? "" : c.param("passenger_phone").trim();
        if (passenger.isEmpty() || !phone.matches("1\\d{10}")) {
            throw Backend.Reply.error(422, "请填写乘车人姓名和正确的手机号码");
        }
        for (Order o : orders.values()) {
            if (!insteadCall && !o.insteadCall && o.of(user) && open(o)) {
                throw Backend.Reply.error(409, "您有未完成的行程，请先完成或取消");
            }
        }
        String payType = c.need("pay_type");
        if (!"Company".equals(payType) && !"Own".equals(payType)) {
            throw Backend.Reply.error(422, "不支持的支付方式");
        }
        boolean booked = "1".equals(c.param("type"));
        LocalDateTime departure = booked ? LocalDateTime.parse(c.need("departure_time"), SECOND) : LocalDateTime.now();
        if (booked && departure.isBefore(LocalDateTime.now())) {
            throw Backend.Reply.error(422, "预约时间已过，请重新选择");
        }
        if ("Company".equals(payType)) {
            companyRule(departure, sources.contains("dida") ? 1000 : level, Double.parseDouble(c.need("estimate_price")), false);
        }
        String no = "TX" + (100000 + nextNo++);
        JsonObject s = new JsonObject();
        s.addProperty("source", String.join(",", sources));
        s.addProperty("level", level);
        s.addProperty("order_type", 1);
        s.addProperty("call_together_no", sources.size() > 1 ? "TG" + no.substring(2) : "");
        s.addProperty("from", c.need("start_name"));
        s.addProperty("to", c.need("end_name"));
        for (String key : new String[]{"flat", "flng", "tlat", "tlng"}) {
            s.addProperty(key, dbl(c, key));
        }
        s.addProperty("dlat", 0);
        s.addProperty("dlng", 0);
        s.addProperty("passenger_name", passenger);
        s.addProperty("passenger_phone", phone);
        s.addProperty("order_and_strive_time_diff", 0);
        s.addProperty("day_first", false);
        s.addProperty("begin_charge_time", "");
        s.addProperty("departure_time", departure.format(SECOND));
        boolean insured = "true".equals(c.param("insured"));
        s.addProperty("insured", insured);
        s.addProperty("insured_name", insured ? "出行意外险" : "");
        s.addProperty("common_level", "");
        s.addProperty("common_comment", "");
        s.addProperty("complaint_state", "未投诉");
        s.addProperty("complaint_kind", "");
        s.addProperty("complaint_content", "");
        JsonObject o = new JsonObject();
        o.addProperty("no", no);
        o.addProperty("created_at", LocalDateTime.now().format(SECOND));
        for (String key : new String[]{"total_amount", "amount", "invoice_amount", "coupon_amount"}) {
            o.addProperty(key, 0);
        }
        o.addProperty("estimate_price", Double.parseDouble(c.need("estimate_price")));
        o.addProperty("coupon_name", "");
        o.addProperty("pay_type", payType);
        o.addProperty("pay_type_name", "Company".equals(payType) ? "企业支付" : "个人支付");
        o.addProperty("pay_state", "pending");
        o.addProperty("memo_category", c.param("memo_category") == null ? "" : c.param("memo_category"));
        o.addProperty("project_name", "");
        o.addProperty("memo", c.param("memo") == null ? "" : c.param("memo"));
        o.addProperty("approve_id", c.param("approve_id") == null ? "" : c.param("approve_id"));
        o.addProperty("apply_invoice_state", "");
        o.addProperty("can_reimburse", false);
        o.addProperty("reimburse_state", "");
        o.addProperty("can_disable", false);
        o.addProperty("show_dialog", false);
        o.add("service_order", s);
        setState(o, "pending");
        orders.put(no, new Order(o, user, insteadCall));
        SharedApi shared = backend.module(SharedApi.class);
        if (shared != null) {
            shared.register(no, "TaxiOrder", user, o, new Hooks());
        }
        return o.deepCopy();
    }

    private static void setState(JsonObject order, String state) {
        order.addProperty("state", state);
        order.addProperty("state_name", STATE_NAMES.get(state));
    }

    /** An order as the app reads it; a tracked request (the app following the trip) moves it on one step after the first. */
    private synchronized JsonObject detail(Backend.Call c) {
        Order o = own(c, c.var("no"));
        if ("true".equals(c.param("with_track")) && o.polls++ > 0 && STEPS.contains(o.state())) {
            step(o);
        }
        return o.json.deepCopy();
    }

    /** The driver accepts, arrives at the start, drives off, and ends the trip at the fare of the distance. */
    private void step(Order o) {
        JsonObject s = o.service();
        double flat = num(s, "flat"), flng = num(s, "flng"), tlat = num(s, "tlat"), tlng = num(s, "tlng");
        switch (o.state()) {
            case "pending":
                JsonArray drivers = seed.getAsJsonArray("drivers");
                JsonObject d = drivers.get(orders.size() % drivers.size()).getAsJsonObject();
                s.addProperty("driver_name", str(d, "name"));
                s.addProperty("driver_phone", str(d, "phone"));
                s.addProperty("driver_card", str(d, "card"));
                s.addProperty("driver_car_type", str(d, "car_type"));
                s.addProperty("driver_car_color", str(d, "color"));
                s.addProperty("driver_level", str(d, "level"));
                s.addProperty("driver_order_count", str(d, "count"));
                s.addProperty("driver_avatar", "");
                String chosen = str(s, "source").split(",")[0];
                for (String source : str(s, "source").split(",")) {
                    if (seed.getAsJsonObject("providers").getAsJsonObject(source).get("pickup").getAsInt()
                            < seed.getAsJsonObject("providers").getAsJsonObject(chosen).get("pickup").getAsInt()) {
                        chosen = source;
                    }
                }
                s.addProperty("source", chosen);
                s.addProperty("order_and_strive_time_diff", Math.max(1, (System.currentTimeMillis() - o.createdAt) / 1000));
                s.addProperty("dlat", flat + 0.01);
                s.addProperty("dlng", flng + 0.01);
                setState(o.json, "waiting");
                break;
            case "waiting":
                s.addProperty("dlat", flat);
                s.addProperty("dlng", flng);
                setState(o.json, "arrived");
                break;
            case "arrived":
                s.addProperty("begin_charge_time", LocalDateTime.now().format(SECOND));
                s.addProperty("dlat", (flat + tlat) / 2);
                s.addProperty("dlng", (flng + tlng) / 2);
                setState(o.json, "processing");
                break;
            default:
                finish(o);
        }
    }

    private void finish(Order o) {
        JsonObject s = o.service();
        s.addProperty("dlat", num(s, "tlat"));
        s.addProperty("dlng", num(s, "tlng"));
        double fare = fare(str(s, "source"), s.get("level").getAsInt(),
                km(num(s, "flat"), num(s, "flng"), num(s, "tlat"), num(s, "tlng")));
        boolean dayFirst = true;
        for (Order other : orders.values()) {
            dayFirst &= other == o || !other.of(o.user) || !str(other.service(), "begin_charge_time").startsWith(LocalDate.now().toString())
                    || STEPS.contains(other.state());
        }
        s.addProperty("day_first", dayFirst);
        o.json.addProperty("show_dialog", dayFirst);
        o.json.addProperty("total_amount", fare);
        o.json.addProperty("amount", fare);
        if ("taxi".equals(str(s, "source"))) {
            // paid to the driver, who gives the receipt
            o.json.addProperty("pay_state", "pay_succeed");
            setState(o.json, "completed");
        } else {
            o.json.addProperty("invoice_amount", fare);
            setState(o.json, "pending_pay");
        }
    }

    /** Unfinished orders: the caller's own one, else those called for others. */
    private synchronized JsonObject uncompleted(Backend.Call c) {
        JsonObject user = c.user();
        JsonArray own = new JsonArray();
        JsonArray forOthers = new JsonArray();
        for (Order o : orders.values()) {
            if (o.of(user) && open(o)) {
                JsonObject item = new JsonObject();
                item.addProperty("no", str(o.json, "no"));
                item.addProperty("state", o.state());
                item.addProperty("call_together_no", str(o.service(), "call_together_no"));
                item.addProperty("source", str(o.service(), "source"));
                (o.insteadCall ? forOthers : own).add(item);
            }
        }
        if (own.size() == 0 && forOthers.size() == 0) {
            return null;
        }
        JsonObject out = new JsonObject();
        out.addProperty("instead_call", own.size() > 0 ? 0 : 1);
        out.add("orders", own.size() > 0 ? own : forOthers);
        return out;
    }

    /** type 0: unfinished orders; type 1: ended ones, a page of per_page; newest first. */
    private synchronized JsonArray list(Backend.Call c) {
        JsonObject user = c.user();
        boolean ended = "1".equals(c.param("type"));
        int page = Math.max(1, Integer.parseInt(c.param("page") == null ? "1" : c.param("page")));
        int perPage = Integer.parseInt(c.param("per_page") == null ? "10" : c.param("per_page"));
        List<JsonObject> all = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.of(user) && open(o) != ended) {
                all.add(0, o.json);
            }
        }
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(all.size(), page * perPage); i++) {
            out.add(all.get(i).deepCopy());
        }
        return out;
    }

    /** The fee of cancelling: none before the driver has arrived; the level's (or taxi's) fee after; no cancelling on the trip. */
    private double cancelFee(Order o) {
        switch (o.state()) {
            case "pending":
            case "waiting":
                return 0;
            case "arrived":
                String source = str(o.service(), "source");
                return num("taxi".equals(source) || "dida".equals(source) ? seed.getAsJsonObject("taxi_fare")
                        : seed.getAsJsonObject("levels").getAsJsonObject(o.service().get("level").getAsString()), "cancel_fee");
            default:
                throw Backend.Reply.error(409, "processing".equals(o.state()) ? "行程中不能取消订单" : "当前订单状态不能取消");
        }
    }

    /** Cancels (a fee is charged only when confirmed; unconfirmed, the fee is told and nothing changes). */
    private synchronized JsonObject cancel(Backend.Call c) {
        Order o = own(c, c.var("no"));
        double fee = cancelFee(o);
        JsonObject out = new JsonObject();
        out.addProperty("cost", fee);
        if (fee > 0 && !"true".equals(c.param("confirmed"))) {
            return out;
        }
        cancel(o, fee);
        backend.module(SharedApi.class).tell(c.var("no"), "已取消");
        return out;
    }

    private void cancel(Order o, double fee) {
        o.json.addProperty("total_amount", fee);
        o.json.addProperty("amount", fee);
        if (fee > 0) {
            o.json.addProperty("pay_state", "pay_succeed");
        }
        setState(o.json, "cancel");
    }

    private synchronized Object appraise(Backend.Call c) {
        Order o = own(c, c.var("no"));
        String level = c.param("level") == null ? "" : c.param("level");
        String comment = c.param("comment") == null ? "" : c.param("comment").trim();
        if (!"pending_pay".equals(o.state()) && !"completed".equals(o.state())) {
            throw Backend.Reply.error(409, "行程结束后才能评价");
        }
        if (!str(o.service(), "common_level").isEmpty()) {
            throw Backend.Reply.error(409, "该行程已评价");
        }
        if (!level.matches("[1-5]")) {
            throw Backend.Reply.error(422, "请选择评价星级");
        }
        if (comment.length() > 40) {
            throw Backend.Reply.error(422, "评价内容不能超过40字");
        }
        o.service().addProperty("common_level", level);
        o.service().addProperty("common_comment", comment);
        return null;
    }

    private synchronized Object complain(Backend.Call c) {
        Order o = own(c, c.var("no"));
        String kind = c.param("kind") == null ? "" : c.param("kind");
        String content = c.param("content") == null ? "" : c.param("content").trim();
        if (str(o.service(), "driver_name").isEmpty()) {
            throw Backend.Reply.error(409, "司机接单后才能投诉");
        }
        if (!"未投诉".equals(str(o.service(), "complaint_state"))) {
            throw Backend.Reply.error(409, "该行程已投诉");
        }
        if (!COMPLAINT_KINDS.contains(kind)) {
            throw Backend.Reply.error(422, "请选择投诉类型");
        }
        if (content.length() > 40) {
            throw Backend.Reply.error(422, "投诉内容不能超过40字");
        }
        o.service().addProperty("complaint_state", "已投诉");
        o.service().addProperty("complaint_kind", kind);
        o.service().addProperty("complaint_content", content);
        return null;
    }

    /** Didi's safety centre and emergency help pages of a didi trip; other providers have none. */
    private synchronized JsonArray safety(Backend.Call c) {
        Order o = own(c, c.var("no"));
        JsonArray out = new JsonArray();
        if ("didi".equals(str(o.service(), "source"))) {
            String[][] pages = {{"safety_center", "安全中心"}, {"emergency_help", "紧急求助"}};
            for (String[] p : pages) {
                JsonObject center = new JsonObject();
                center.addProperty("type", p[0]);
                center.addProperty("name", p[1]);
                center.addProperty("url", backend.baseUrl() + "front/taxi_trips/" + str(o.json, "no") + "?view=" + p[0]);
                out.add(center);
            }
        }
        return out;
    }

    /** A page others can follow the trip on, while a driver has it. */
    private synchronized JsonObject share(Backend.Call c) {
        Order o = own(c, c.var("no"));
        if (!"waiting".equals(o.state()) && !"arrived".equals(o.state()) && !"processing".equals(o.state())) {
            throw Backend.Reply.error(409, "行程未开始或已结束，不能分享");
        }
        JsonObject out = new JsonObject();
        out.addProperty("share_url", backend.baseUrl() + "front/taxi_trips/" + str(o.json, "no"));
        return out;
    }

    private synchronized String tripPage(String no, String view) {
        Order o = orders.get(no);
        if (o == null) {
            return "<html><body><p>行程不存在</p></body></html>";
        }
        JsonObject s = o.service();
        String title = "emergency_help".equals(view) ? "紧急求助" : "safety_center".equals(view) ? "安全中心" : "行程分享";
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3>"
                + "<p>" + str(s, "from") + " → " + str(s, "to") + "</p><p>" + str(o.json, "state_name") + "</p>"
                + "<p>" + str(s, "driver_card") + " " + str(s, "driver_car_color") + str(s, "driver_car_type") + " "
                + str(s, "driver_name") + "</p><p>司机位置：" + num(s, "dlat") + "," + num(s, "dlng") + "</p>"
                + ("emergency_help".equals(view) ? "<p><a href=\"tel:110\">拨打110</a></p>" : "") + "</body></html>";
    }

    /** What the shared pay, remark and cancel endpoints do to a taxi order. */
    private final class Hooks implements SharedApi.Hooks {
        @Override
        public Double amountDue(JsonObject order) {
            synchronized (CarApi.this) {
                return "pending_pay".equals(str(order, "state")) && !"pay_succeed".equals(str(order, "pay_state"))
                        ? order.get("total_amount").getAsDouble() : null;
            }
        }

        /** Paid: the trip is done and its fare can be reimbursed. */
        @Override
        public void paid(JsonObject order, String channel, double amount, JsonObject coupon) {
            SharedApi.Hooks.super.paid(order, channel, amount, coupon);
            synchronized (CarApi.this) {
                order.addProperty("amount", amount);
                order.addProperty("can_reimburse", order.get("invoice_amount").getAsDouble() > 0);
                order.addProperty("reimburse_state", "未报销");
                order.addProperty("apply_invoice_state", "can");
                setState(order, "completed");
            }
        }

        @Override
        public boolean cancel(JsonObject order) {
            synchronized (CarApi.this) {
                Order o = orders.get(str(order, "no"));
                if (!"pending".equals(o.state()) && !"waiting".equals(o.state())) {
                    return false;
                }
                CarApi.this.cancel(o, 0);
                return true;
            }
        }
    }

    private static double dbl(Backend.Call c, String key) {
        return Double.parseDouble(c.need(key));
    }

    private static double num(JsonObject o, String key) {
        return o.get(key).getAsDouble();
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
