/*
 * Stand-in for the app's server: hotels (part of backend.Backend). The hotels of a city (data/hotels.json) with
 * their rooms, rates and prices for the asked nights and the rooms left; hot searches, districts, subway lines,
 * brands, images and places; the geocoders the location screens ask; favourites and view history per user; orders
 * (booked, paid, cancelled) with the travel standard and its cash coupons, and their lists; group-room orders from
 * the group-buy request page. Orders are registered with SharedApi, whose pay, remark and reimburse endpoints act
 * on them; rooms that orders hold are taken from the rooms left.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class HotelApi {

    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter NO_DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    /** Places within this distance (km) of a searched place count as near it. */
    private static final double NEAR_KM = 10;
    /** Rates of a room type: 1 without breakfast (free cancel until 18:00 of the arrival day), 2 with breakfast. */
    private static final String[] RATES = {"", "标准价", "含早价"};
    private static final Map<String, String> STATE_NAMES = new HashMap<>();

    static {
        String[] names = {"wait_pay", "待支付", "wait_confirm", "待确认", "confirmed", "已确认", "canceled", "已取消",
                "completed", "已完成", "failed", "预订失败"};
        for (int i = 0; i < names.length; i += 2) {
            STATE_NAMES.put(names[i], names[i + 1]);
        }
    }

    /** An order and what the server keeps about it besides its JSON. */
    private static final class Order {
        final JsonObject json;
        final JsonObject user;
        final int userId;
        /** The room type it holds rooms of, and on which nights. */
        final String roomTypeId;
        final List<LocalDate> nights = new ArrayList<>();
        final int rooms;

        Order(JsonObject json, JsonObject user, String roomTypeId, int rooms) {
            this.json = json;
            this.user = user;
            this.userId = user.get("id").getAsInt();
            this.roomTypeId = roomTypeId;
            this.rooms = rooms;
        }

        JsonObject service() {
            return json.getAsJsonObject("service_order");
        }

        String state() {
            return json.get("state").getAsString();
        }
    }

    private final Backend backend;
    private final JsonObject seed;
    private final Map<String, JsonObject> cities = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> hotels = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<JsonObject> groupOrders = new ArrayList<>();
    /** Rooms held by orders, by room type id|night. */
    private final Map<String, Integer> held = new HashMap<>();
    /** Favourite hotel ids and viewed hotel ids of each user (by user id), newest first. */
    private final Map<Integer, List<Integer>> favourites = new HashMap<>();
    private final Map<Integer, List<Integer>> viewed = new HashMap<>();
    /** Companies (organization codes) whose hotel orders need an approval before company pay. */
    private final Set<String> approvalFirst = new HashSet<>();
    private int nextNo = 1;

    public HotelApi(Backend backend) {
        this.backend = backend;
        seed = Backend.data("hotels.json").getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("cities")) {
            cities.put(str(e.getAsJsonObject(), "name"), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("hotels")) {
            hotels.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
        backend.on("GET", "api/v1/geocoder", c -> geocoder(c.need("latitude"), c.need("longitude")));
        backend.on("GET", "api/v1/geocoder/qq", c -> qqGeocoder(c.need("location")));
        backend.on("GET", "api/v1/geocoder/baidu/search", this::placeSearch);
        backend.on("GET", "api/v1/hotels/hot_searches", c -> places(city(c), "TrainStation", "BusStation", "Airport",
                "TouristSpot", "TradeArea"));
        backend.on("GET", "api/v1/hotels/pois", c -> places(city(c), "TrainStation", "BusStation", "Airport"));
        backend.on("GET", "api/v1/hotels/districts", c -> districts(city(c)));
        backend.on("GET", "api/v1/hotels/railway_stations", c -> subways(city(c)));
        backend.on("GET", "api/v1/hotels/subways", c -> subways(city(c)));
        backend.on("GET", "api/v1/hotels/brands", c -> brands(city(c)));
        backend.on("GET", "api/v1/hotels/collections", this::favouriteList);
        backend.on("POST", "api/v1/hotels/collections", this::addFavourite);
        backend.on("DELETE", "api/v1/hotels/collections/:id", this::removeFavourite);
        backend.on("GET", "api/v1/hotels/view_histories", this::history);
        backend.on("DELETE", "api/v1/hotels/view_histories", this::removeHistory);
        backend.on("GET", "api/v1/hotels", this::search);
        backend.on("GET", "api/v1/hotels/:id", this::detail);
        backend.on("GET", "api/v1/hotels/:id/images", c -> images(hotel(c.var("id"))));
        backend.on("GET", "api/v1/hotel_orders/companions", this::companions);
        backend.on("GET", "api/v1/hotel_orders/apply_rule", c -> approvalFirst.contains(str(c.user(), "organization_code")));
        backend.on("GET", "api/v1/hotel_orders/sample_booking", this::sampleBooking);
        backend.on("POST", "api/v1/hotel_orders", this::book);
        backend.on("GET", "api/v1/hotel_orders", this::list);
        backend.on("GET", "api/v1/hotel_orders/:no", c -> view(own(c)));
        backend.on("DELETE", "api/v1/hotel_orders/:no/cancel", this::cancelOrder);
        backend.on("GET", "api/v1/hotel_orders/:no/cash_coupon", c -> standard(own(c)));
        backend.on("POST", "api/v1/hotel_orders/:no/cash_coupons", this::buyCashCoupon);
        backend.on("GET", "front/customer_requests", c -> Backend.Reply.html(requestPage(c.param("cell"))));
        backend.on("POST", "front/customer_requests", this::groupRequest);
        backend.on("GET", "api/v1/group_hotel_orders", this::groupList);
    }

    // ==================== for other modules and tests ====================

    /** Whether a company's hotel orders need an approval before company pay (the company's travel rule). */
    public synchronized void setApprovalFirst(String organizationCode, boolean approvalFirst) {
        if (approvalFirst) {
            this.approvalFirst.add(organizationCode);
        } else {
            this.approvalFirst.remove(organizationCode);
        }
    }

    /** The orders of all users, oldest first (what invoices and approvals read). */
    public synchronized List<JsonObject> orders() {
        List<JsonObject> out = new ArrayList<>();
        for (Order o : orders.values()) {
            out.add(o.json);
        }
        return out;
    }

    public synchronized JsonObject order(String no) {
        return orders.containsKey(no) ? orders.get(no).json : null;
    }

    /** The hotel ids the user saved as favourites, newest first. */
    public synchronized List<Integer> favourites(JsonObject user) {
        return new ArrayList<>(favouritesOf(user));
    }

    /** The group-room orders of all users, oldest first. */
    public synchronized List<JsonObject> groupOrders() {
        return new ArrayList<>(groupOrders);
    }

    // ==================== places ====================

    /** The seeded city of a name ("上海" or "上海市"), or null. */
    private JsonObject cityNamed(String name) {
        if (name == null) {
            return null;
        }
        name = name.trim();
        return cities.get(name.endsWith("市") ? name.substring(0, name.length() - 1) : name);
    }

    private JsonObject city(Backend.Call c) {
        JsonObject city = cityNamed(c.need("city"));
        if (city == null) {
            throw Backend.Reply.error(404, "暂不支持该城市");
        }
        return city;
    }

    /** The seeded city nearest to a point. */
    private JsonObject nearestCity(double lat, double lng) {
        JsonObject best = null;
        for (JsonObject city : cities.values()) {
            if (best == null || km(lat, lng, city) < km(lat, lng, best)) {
                best = city;
            }
        }
        return best;
    }

    /** The places of a city that a search can name: its hot searches and its subway stations. */
    private List<JsonObject> namedPlaces(JsonObject city) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : city.getAsJsonArray("pois")) {
            out.add(e.getAsJsonObject());
        }
        for (JsonElement line : city.getAsJsonArray("subways")) {
            for (JsonElement s : line.getAsJsonObject().getAsJsonArray("stations")) {
                JsonObject station = s.getAsJsonObject().deepCopy();
                station.addProperty("category", "SubwayStation");
                out.add(station);
            }
        }
        return out;
    }

    /** The places a search word names in a city: a hot search or station of that name, or the stations of a line. */
    private List<JsonObject> placesNamed(JsonObject city, String name) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : namedPlaces(city)) {
            if (str(p, "name").equals(name)) {
                out.add(p);
            }
        }
        for (JsonElement line : city.getAsJsonArray("subways")) {
            if (str(line.getAsJsonObject(), "line").equals(name)) {
                for (JsonElement s : line.getAsJsonObject().getAsJsonArray("stations")) {
                    out.add(s.getAsJsonObject());
                }
            }
        }
        return out;
    }

    /** The distance (km) from a hotel to the nearest of some places. */
    private static double nearest(JsonObject hotel, List<JsonObject> places) {
        double min = Double.MAX_VALUE;
        for (JsonObject p : places) {
            min = Math.min(min, km(p.get("lat").getAsDouble(), p.get("lng").getAsDouble(), hotel));
        }
        return min;
    }

    private JsonObject geocoder(String latitude, String longitude) {
        JsonObject city = nearestCity(Double.parseDouble(latitude), Double.parseDouble(longitude));
        JsonObject component = new JsonObject();
        component.addProperty("country", "中国");
        component.addProperty("city", str(city, "name") + "市");
        JsonObject result = new JsonObject();
        result.add("addressComponent", component);
        JsonObject out = new JsonObject();
        out.add("result", result);
        return out;
    }

    /** Reverse geocoding of "lat,lng" in the shape of Tencent's answer: the address at the nearest known place. */
    private Backend.Reply qqGeocoder(String location) {
        // The point is read from the seeded cities, hotels and places only. Tencent's service
        // resolves any coordinate from its own map data, and it answers a malformed location with
        // a nonzero status. This stub answers every parsed point with status 0, and a location it
        // cannot split or parse fails here instead.
        String[] parts = location.split(",");
        double lat = Double.parseDouble(parts[0]);
        double lng = Double.parseDouble(parts[1]);
        // The city is whichever seeded city lies nearest, however far away it is. The district and
        // the address come from the nearest seeded hotel of that city, not from the point itself
        // as Tencent's answer would give them.
        JsonObject city = nearestCity(lat, lng);
        JsonObject nearest = null;
        for (JsonObject h : hotelsOf(city)) {
            if (nearest == null || km(lat, lng, h) < km(lat, lng, nearest)) {
                nearest = h;
            }
        }
        JsonObject place = null;
        for (JsonObject p : namedPlaces(city)) {
            if (place == null || km(lat, lng, p) < km(lat, lng, place)) {
                place = p;
            }
        }
        // No administrative code is filled in, and the province is always set to the city name
        // with 市. Tencent gives a real code and the actual province, which for a city inside a
        // province differs from the city's own name.
        JsonObject adInfo = new JsonObject();
        adInfo.addProperty("adcode", "");
        adInfo.addProperty("province", str(city, "name") + "市");
        adInfo.addProperty("city", str(city, "name") + "市");
        adInfo.addProperty("district", nearest == null ? "" : str(nearest, "district"));
        JsonObject landmark = new JsonObject();
        // The landmark is the nearest seeded hot search or subway station, and no landmark id is
        // filled in. Tencent names the landmark from its own points of interest and gives each one
        // its id.
        landmark.addProperty("id", "");
        landmark.addProperty("title", place == null ? "" : str(place, "name"));
        landmark.addProperty("address", nearest == null ? str(city, "name") : str(nearest, "address"));
        landmark.add("location", latLng(place == null ? city : place));
        landmark.add("ad_info", adInfo);
        JsonObject reference = new JsonObject();
        reference.add("landmark_l2", landmark);
        JsonObject result = new JsonObject();
        result.addProperty("address", nearest == null ? str(city, "name") : str(nearest, "address"));
        JsonObject point = new JsonObject();
        point.addProperty("lat", lat);
        point.addProperty("lng", lng);
        result.add("location", point);
        result.add("ad_info", adInfo);
        result.add("address_reference", reference);
        JsonArray pois = new JsonArray();
        pois.add(landmark);
        result.add("pois", pois);
        JsonObject out = new JsonObject();
        out.addProperty("status", 0);
        out.addProperty("message", "query ok");
        out.add("result", result);
        return raw(out);
    }

    /** Places of a city whose name holds the keyword (hot searches, stations, hotels), with BD-09 points. */
    private Backend.Reply placeSearch(Backend.Call c) {
        // Only the seeded places and hotels of a seeded city are searched, and the keyword must
        // appear in a name as a plain substring. A city that is not seeded gives an empty result
        // with status 0. Baidu's place search looks through its own map data instead.
        JsonObject city = cityNamed(c.need("city"));
        String keyword = c.need("keyword");
        JsonArray result = new JsonArray();
        if (city != null) {
            List<JsonObject> candidates = namedPlaces(city);
            candidates.addAll(hotelsOf(city));
            Set<String> seen = new HashSet<>();
            // A name that appears twice, such as a station shared by two lines, is answered once:
            // the first seeded place with that name wins.
            for (JsonObject p : candidates) {
                if (!str(p, "name").contains(keyword) || !seen.add(str(p, "name"))) {
                    continue;
                }
                JsonObject r = new JsonObject();
                r.addProperty("name", str(p, "name"));
                r.addProperty("city", str(city, "name") + "市");
                r.addProperty("district", p.has("district") ? str(p, "district") : "");
                r.add("location", toBd09(p.get("lat").getAsDouble(), p.get("lng").getAsDouble()));
                result.add(r);
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("status", 0);
        out.add("result", result);
        return raw(out);
    }

    /** The hot searches of a city in the given categories, grouped by category. */
    private JsonArray places(JsonObject city, String... categories) {
        JsonArray out = new JsonArray();
        for (String category : categories) {
            JsonArray pois = new JsonArray();
            for (JsonElement e : city.getAsJsonArray("pois")) {
                JsonObject p = e.getAsJsonObject();
                if (category.equals(str(p, "category"))) {
                    JsonObject poi = new JsonObject();
                    poi.addProperty("name", str(p, "name"));
                    poi.addProperty("category", category);
                    poi.addProperty("latitude", str(p, "lat"));
                    poi.addProperty("longitude", str(p, "lng"));
                    pois.add(poi);
                }
            }
            if (pois.size() > 0) {
                JsonObject group = new JsonObject();
                group.addProperty("category", category);
                group.add("pois", pois);
                out.add(group);
            }
        }
        return out;
    }

    private static JsonArray districts(JsonObject city) {
        JsonArray out = new JsonArray();
        for (JsonElement e : city.getAsJsonArray("districts")) {
            JsonObject d = new JsonObject();
            d.addProperty("region", e.getAsString());
            out.add(d);
        }
        return out;
    }

    /** The subway lines of a city and their stations; a city without one gets the server's notice as its only line. */
    private static JsonObject subways(JsonObject city) {
        JsonArray lines = new JsonArray();
        for (JsonElement e : city.getAsJsonArray("subways")) {
            JsonObject line = new JsonObject();
            line.addProperty("line", str(e.getAsJsonObject(), "line"));
            JsonArray stations = new JsonArray();
            for (JsonElement s : e.getAsJsonObject().getAsJsonArray("stations")) {
                stations.add(str(s.getAsJsonObject(), "name"));
            }
            line.add("stations", stations);
            lines.add(line);
        }
        if (lines.size() == 0) {
            JsonObject none = new JsonObject();
            none.addProperty("line", "该城市暂未开通地铁服务");
            none.add("stations", new JsonArray());
            lines.add(none);
        }
        JsonObject out = new JsonObject();
        out.add("lines", lines);
        return out;
    }

    /** The brands that have hotels in the city. */
    private JsonArray brands(JsonObject city) {
        Set<Integer> ids = new HashSet<>();
        for (JsonObject h : hotelsOf(city)) {
            ids.add(h.get("brand").getAsInt());
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("brands")) {
            if (ids.contains(e.getAsJsonObject().get("id").getAsInt())) {
                out.add(e);
            }
        }
        return out;
    }

    // ==================== hotels, rooms, prices ====================

    private List<JsonObject> hotelsOf(JsonObject city) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject h : hotels.values()) {
            if (str(h, "city").equals(str(city, "name"))) {
                out.add(h);
            }
        }
        return out;
    }

    private JsonObject hotel(String id) {
        JsonObject h = id != null && id.matches("\\d+") ? hotels.get(Integer.parseInt(id)) : null;
        if (h == null) {
            throw Backend.Reply.error(404, "酒店不存在");
        }
        return h;
    }

    private static LocalDate date(String text, LocalDate fallback) {
        return text == null || text.isEmpty() ? fallback : LocalDate.parse(text);
    }

    /** The nights of a stay; the stay must start today or later and last at least one night. */
    private static List<LocalDate> nights(LocalDate in, LocalDate out) {
        if (in.isBefore(LocalDate.now())) {
            throw Backend.Reply.error(422, "入住日期不能早于今天");
        }
        if (!out.isAfter(in)) {
            throw Backend.Reply.error(422, "离店日期必须晚于入住日期");
        }
        List<LocalDate> nights = new ArrayList<>();
        for (LocalDate d = in; d.isBefore(out); d = d.plusDays(1)) {
            nights.add(d);
        }
        return nights;
    }

    /** The price of a room type on a night with a rate: Fri and Sat nights cost more, breakfast too. */
    private double price(JsonObject room, int rate, LocalDate night) {
        double price = room.get("price").getAsDouble();
        if (night.getDayOfWeek() == DayOfWeek.FRIDAY || night.getDayOfWeek() == DayOfWeek.SATURDAY) {
            price += seed.get("weekend").getAsDouble();
        }
        return rate == 2 ? price + seed.get("breakfast").getAsDouble() : price;
    }

    private static String roomTypeId(JsonObject hotel, int index) {
        return hotel.get("id").getAsInt() + "-" + index;
    }

    private int roomsLeft(JsonObject hotel, int index, LocalDate night) {
        JsonObject room = hotel.getAsJsonArray("rooms").get(index - 1).getAsJsonObject();
        return room.get("stock").getAsInt() - held.getOrDefault(roomTypeId(hotel, index) + "|" + night, 0);
    }

    /** The lowest price of the hotel on the first night. */
    private double lowestPrice(JsonObject hotel, LocalDate night) {
        double lowest = Double.MAX_VALUE;
        for (JsonElement e : hotel.getAsJsonArray("rooms")) {
            lowest = Math.min(lowest, price(e.getAsJsonObject(), 1, night));
        }
        return lowest;
    }

    /** The cancel rule of a rate: the rate without breakfast is free to cancel until 18:00 of the arrival day. */
    private static JsonObject cancelPolicy(int rate, LocalDate in) {
        JsonObject p = new JsonObject();
        p.addProperty("allowed", rate == 1);
        p.addProperty("time_limit", rate == 1 ? in + " 18:00" : "");
        p.addProperty("penalty_type", rate == 1 ? "FREE_BEFORE_LIMIT" : "FULL_NIGHT_PRICE");
        p.addProperty("penalty_type_name", rate == 1 ? "限时免费取消" : "不可取消");
        p.addProperty("penalty_percent", rate == 1 ? 0 : 100);
        return p;
    }

    private String imageUrl(JsonObject hotel, String name) {
        return backend.baseUrl() + "images/hotels/" + hotel.get("id").getAsInt() + "/" + name + ".jpg";
    }

    private JsonObject product(JsonObject hotel, JsonObject room, int index, int rate, List<LocalDate> nights) {
        String roomTypeId = roomTypeId(hotel, index);
        boolean timely = !hotel.has("timely") || hotel.get("timely").getAsBoolean();
        String meal = rate == 2 ? "双早" : "无早";
        JsonObject policy = cancelPolicy(rate, nights.get(0));
        JsonArray plans = new JsonArray();
        int left = Integer.MAX_VALUE;
        for (LocalDate night : nights) {
            double price = price(room, rate, night);
            int rooms = roomsLeft(hotel, index, night);
            left = Math.min(left, rooms);
            JsonObject plan = new JsonObject();
            plan.addProperty("date", night.toString());
            plan.addProperty("price", price);
            plan.addProperty("settle_price", Math.round(price * 90) / 100.0);
            plan.addProperty("meal", meal);
            plan.addProperty("meal_type", rate == 2 ? "1" : "0");
            plan.addProperty("meal_num_code", rate == 2 ? "2" : "0");
            plan.addProperty("room_nums", rooms);
            plan.add("cancel_policy", policy);
            plans.add(plan);
        }
        JsonObject p = new JsonObject();
        p.addProperty("room_type_id", roomTypeId);
        p.addProperty("rate_type_id", roomTypeId + "-" + rate);
        p.addProperty("rate_type_name", RATES[rate]);
        p.addProperty("meal", meal);
        p.addProperty("bed_type", str(room, "bed"));
        JsonArray beds = new JsonArray();
        JsonObject bed = new JsonObject();
        bed.addProperty("name", str(room, "bed"));
        bed.addProperty("code", str(room, "bed").startsWith("双") ? "T" : "D");
        beds.add(bed);
        p.add("bed_types", beds);
        p.addProperty("wifi", "免费");
        p.addProperty("broadnet", "免费");
        p.addProperty("window", "有窗");
        p.addProperty("capacity", "3床".equals(str(room, "bed")) ? "3" : "2");
        p.addProperty("customer_types", "所有客人");
        p.addProperty("supplier_code", "S" + hotel.get("id").getAsInt());
        p.addProperty("source", "seed");
        p.addProperty("booking_notice", "");
        p.addProperty("arrival_start_time", "14:00:00");
        p.addProperty("arrival_end_time", "23:59:00");
        p.addProperty("timely", timely);
        p.addProperty("can_book", left > 0);
        p.addProperty("is_abroad_price", false);
        p.addProperty("price", price(room, rate, nights.get(0)));
        p.addProperty("minRoomNums", Math.max(left, 0));
        p.add("cancel_policy", policy);
        p.add("plans", plans);
        return p;
    }

    /** A hotel with its rooms and rates for the nights asked (check_in, check_out); the caller's view history gets it. */
    private JsonObject detail(Backend.Call c) {
        JsonObject user = c.user();
        JsonObject hotel = hotel(c.var("id"));
        List<LocalDate> nights = nights(LocalDate.parse(c.need("check_in")), LocalDate.parse(c.need("check_out")));
        JsonArray rooms = new JsonArray();
        synchronized (this) {
            JsonArray seedRooms = hotel.getAsJsonArray("rooms");
            for (int i = 1; i <= seedRooms.size(); i++) {
                JsonObject room = seedRooms.get(i - 1).getAsJsonObject();
                JsonArray products = new JsonArray();
                products.add(product(hotel, room, i, 1, nights));
                products.add(product(hotel, room, i, 2, nights));
                JsonObject r = new JsonObject();
                r.addProperty("room_type_name", str(room, "name"));
                r.addProperty("area", str(room, "area"));
                r.addProperty("floor", str(room, "floor"));
                r.addProperty("bathroom", "独立卫浴");
                JsonArray images = new JsonArray();
                images.add(imageUrl(hotel, "room" + i));
                r.add("image_urls", images);
                r.addProperty("sale_out", products.get(0).getAsJsonObject().get("minRoomNums").getAsInt() == 0);
                r.addProperty("min_price", String.valueOf((int) price(room, 1, nights.get(0))));
                r.add("products", products);
                rooms.add(r);
            }
            List<Integer> history = viewed.computeIfAbsent(user.get("id").getAsInt(), k -> new ArrayList<>());
            history.remove(Integer.valueOf(hotel.get("id").getAsInt()));
            history.add(0, hotel.get("id").getAsInt());
        }
        JsonObject h = new JsonObject();
        for (String key : new String[]{"id", "name", "address", "phone", "city", "district", "intro", "score", "star"}) {
            h.add(key, hotel.get(key));
        }
        h.addProperty("image_url", imageUrl(hotel, "main"));
        h.addProperty("latitude", str(hotel, "lat"));
        h.addProperty("longitude", str(hotel, "lng"));
        h.addProperty("collected", favouritesOf(user).contains(hotel.get("id").getAsInt()));
        JsonArray sources = new JsonArray();
        sources.add("seed");
        h.add("sources", sources);
        JsonObject out = new JsonObject();
        out.add("hotel", h);
        out.add("rooms", rooms);
        return out;
    }

    private JsonArray images(JsonObject hotel) {
        JsonArray out = new JsonArray();
        JsonObject outside = new JsonObject();
        outside.addProperty("name", "外观");
        JsonArray urls = new JsonArray();
        urls.add(imageUrl(hotel, "main"));
        urls.add(imageUrl(hotel, "lobby"));
        outside.add("urls", urls);
        out.add(outside);
        JsonObject rooms = new JsonObject();
        rooms.addProperty("name", "客房");
        JsonArray roomUrls = new JsonArray();
        for (int i = 1; i <= hotel.getAsJsonArray("rooms").size(); i++) {
            roomUrls.add(imageUrl(hotel, "room" + i));
        }
        rooms.add("urls", roomUrls);
        out.add(rooms);
        return out;
    }

    /** A hotel as the lists show it, with its lowest price on a night and the distance (km) from a point, if any. */
    private JsonObject listItem(JsonObject hotel, LocalDate night, Double distance, boolean collected) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"id", "name", "address", "district", "score", "star"}) {
            o.add(key, hotel.get(key));
        }
        o.addProperty("image_url", imageUrl(hotel, "main"));
        if (distance == null) {
            o.add("distance", null);
        } else {
            o.addProperty("distance", String.format(Locale.ROOT, "%.3f", distance));
        }
        o.addProperty("price", lowestPrice(hotel, night));
        o.addProperty("collected", collected);
        return o;
    }

    /**
     * The hotel list: city, nights (arrival_date, departure_date), price range (min_price, max_price, the lowest
     * price on the first night), stars, brands, district, keyword (a name, address or district, or a place of the
     * city: hotels near it, distances from it), location (lng,lat) for distances otherwise; order 0 recommended (nearest first when there is a
     * point), 1 price up, 2 price down, 3 distance, 4 score; page, per_page.
     */
    private Object search(Backend.Call c) {
        JsonObject user = c.user();
        JsonObject city = city(c);
        LocalDate in = date(c.param("arrival_date"), LocalDate.now());
        nights(in, date(c.param("departure_date"), in.plusDays(1)));
        double min = c.param("min_price") == null ? 0 : Double.parseDouble(c.param("min_price"));
        double max = c.param("max_price") == null ? Double.MAX_VALUE : Double.parseDouble(c.param("max_price"));
        Set<String> stars = listParam(c.param("star"));
        Set<String> brands = listParam(c.param("brands"));
        String district = c.param("district");
        String keyword = c.param("keyword");
        List<JsonObject> places = keyword == null || keyword.isEmpty() ? new ArrayList<>() : placesNamed(city, keyword);
        double[] from = null;
        if (c.param("location") != null && c.param("location").contains(",")) {
            String[] p = c.param("location").split(",");
            from = new double[]{Double.parseDouble(p[1]), Double.parseDouble(p[0])};
        }
        List<Integer> favourites = favouritesOf(user);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject h : hotelsOf(city)) {
            double price = lowestPrice(h, in);
            if (price < min || price > max || !stars.isEmpty() && !stars.contains(str(h, "star"))
                    || !brands.isEmpty() && !brands.contains(str(h, "brand"))
                    || district != null && !district.isEmpty() && !district.equals(str(h, "district"))) {
                continue;
            }
            double near = places.isEmpty() ? Double.MAX_VALUE : nearest(h, places);
            if (keyword != null && !keyword.isEmpty() && !matches(h, keyword) && near > NEAR_KM) {
                continue;
            }
            Double distance = !places.isEmpty() ? Double.valueOf(near) : from == null ? null : km(from[0], from[1], h);
            found.add(listItem(h, in, distance, favourites.contains(h.get("id").getAsInt())));
        }
        Comparator<JsonObject> byScore = Comparator.comparingDouble(o -> -o.get("score").getAsDouble());
        Comparator<JsonObject> byDistance = Comparator.comparingDouble(
                o -> o.get("distance").isJsonNull() ? Double.MAX_VALUE : o.get("distance").getAsDouble());
        Comparator<JsonObject> byPrice = Comparator.comparingDouble(o -> o.get("price").getAsDouble());
        String order = c.param("order") == null ? "0" : c.param("order");
        switch (order) {
            case "1":
                found.sort(byPrice);
                break;
            case "2":
                found.sort(byPrice.reversed());
                break;
            case "3":
                found.sort(byDistance);
                break;
            case "4":
                found.sort(byScore);
                break;
            default:
                found.sort(from == null && places.isEmpty() ? byScore : byDistance);
        }
        return page(found, c, 20);
    }

    private boolean matches(JsonObject hotel, String keyword) {
        String brand = "";
        for (JsonElement e : seed.getAsJsonArray("brands")) {
            if (e.getAsJsonObject().get("id").getAsInt() == hotel.get("brand").getAsInt()) {
                brand = str(e.getAsJsonObject(), "name");
            }
        }
        return str(hotel, "name").contains(keyword) || str(hotel, "address").contains(keyword)
                || str(hotel, "district").equals(keyword) || brand.equals(keyword);
    }

    private static Set<String> listParam(String value) {
        Set<String> out = new HashSet<>();
        if (value != null) {
            for (String s : value.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    private static JsonArray page(List<JsonObject> all, Backend.Call c, int defaultSize) {
        int page = c.param("page") == null ? 1 : Integer.parseInt(c.param("page"));
        int size = c.param("per_page") == null ? defaultSize : Integer.parseInt(c.param("per_page"));
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            out.add(all.get(i));
        }
        return out;
    }

    // ==================== favourites, view history ====================

    private synchronized List<Integer> favouritesOf(JsonObject user) {
        return favourites.computeIfAbsent(user.get("id").getAsInt(), k -> new ArrayList<>());
    }

    private Object addFavourite(Backend.Call c) {
        JsonObject hotel = hotel(c.need("hotel_id"));
        List<Integer> list = favouritesOf(c.user());
        synchronized (this) {
            list.remove(Integer.valueOf(hotel.get("id").getAsInt()));
            list.add(0, hotel.get("id").getAsInt());
        }
        return null;
    }

    private Object removeFavourite(Backend.Call c) {
        JsonObject hotel = hotel(c.var("id"));
        List<Integer> list = favouritesOf(c.user());
        synchronized (this) {
            if (!list.remove(Integer.valueOf(hotel.get("id").getAsInt()))) {
                throw Backend.Reply.error(404, "未收藏该酒店");
            }
        }
        return null;
    }

    /** The user's favourites, newest first, 10 a page, priced for tonight. */
    private synchronized JsonArray favouriteList(Backend.Call c) {
        List<JsonObject> all = new ArrayList<>();
        for (int id : favouritesOf(c.user())) {
            JsonObject item = listItem(hotels.get(id), LocalDate.now(), null, true);
            item.addProperty("id", String.valueOf(id));
            JsonObject collect = new JsonObject();
            collect.add("hotel", item);
            all.add(collect);
        }
        return page(all, c, 10);
    }

    /** The hotels the user viewed, newest first, grouped by city. */
    private synchronized JsonArray history(Backend.Call c) {
        Map<String, JsonArray> byCity = new LinkedHashMap<>();
        for (int id : viewed.getOrDefault(c.user().get("id").getAsInt(), new ArrayList<>())) {
            JsonObject hotel = hotels.get(id);
            JsonObject item = listItem(hotel, LocalDate.now(), null, false);
            item.addProperty("hotel_id", String.valueOf(id));
            byCity.computeIfAbsent(str(hotel, "city"), k -> new JsonArray()).add(item);
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonArray> e : byCity.entrySet()) {
            JsonObject group = new JsonObject();
            group.addProperty("city", e.getKey());
            group.add("view_histories", e.getValue());
            out.add(group);
        }
        return out;
    }

    private synchronized Object removeHistory(Backend.Call c) {
        List<Integer> history = viewed.getOrDefault(c.user().get("id").getAsInt(), new ArrayList<>());
        for (String id : listParam(c.need("ids"))) {
            history.remove(Integer.valueOf(id));
        }
        return null;
    }

    // ==================== orders ====================

    private Object companions(Backend.Call c) {
        if (str(c.user(), "organization_code").isEmpty()) {
            throw Backend.Reply.error(10010, "您还未加入企业，不能添加同住人");
        }
        return null;
    }

    /** A guest (by cell) may stay in one room a night: refused when an active order already has them on a night. */
    private synchronized Object sampleBooking(Backend.Call c) {
        checkGuest(c.need("cell"), nights(LocalDate.parse(c.need("check_in")), LocalDate.parse(c.need("check_out"))));
        return null;
    }

    private void checkGuest(String cell, List<LocalDate> nights) {
        for (Order o : orders.values()) {
            if ("canceled".equals(o.state()) || "failed".equals(o.state())) {
                continue;
            }
            boolean guest = false;
            for (JsonElement e : o.service().getAsJsonArray("customers")) {
                guest |= cell.equals(str(e.getAsJsonObject(), "cell"));
            }
            for (LocalDate night : o.nights) {
                if (guest && nights.contains(night)) {
                    throw Backend.Reply.error(10020, "入住人" + cell + "在所选日期已有酒店订单(" + str(o.json, "no") + ")，请勿重复预订");
                }
            }
        }
    }

    /** Books rooms of a rate for the nights asked, at the server's prices; the rooms are held until it is cancelled. */
    private synchronized Object book(Backend.Call c) {
        JsonObject user = c.user();
        if (c.json == null || !c.json.isJsonObject()) {
            throw Backend.Reply.error(422, "缺少订单信息");
        }
        JsonObject form = c.json.getAsJsonObject();
        JsonObject hotel = hotel(c.need("hotel_id"));
        String rateTypeId = c.need("rate_type_id");
        String[] ids = rateTypeId.split("-");
        int index = ids.length == 3 && ids[0].equals(str(hotel, "id")) ? Integer.parseInt(ids[1]) : 0;
        int rate = index > 0 ? Integer.parseInt(ids[2]) : 0;
        if (index < 1 || index > hotel.getAsJsonArray("rooms").size() || rate < 1 || rate > 2) {
            throw Backend.Reply.error(422, "房型不存在");
        }
        JsonObject room = hotel.getAsJsonArray("rooms").get(index - 1).getAsJsonObject();
        List<LocalDate> nights = nights(LocalDate.parse(c.need("arrival_date")), LocalDate.parse(c.need("departure_date")));
        int rooms = Integer.parseInt(c.need("room_nums"));
        JsonArray customers = form.has("customers") ? form.getAsJsonArray("customers") : new JsonArray();
        if (customers.size() < rooms) {
            throw Backend.Reply.error(422, "每间房至少填写一位入住人");
        }
        c.need("contact_mobile");
        for (JsonElement e : customers) {
            checkGuest(str(e.getAsJsonObject(), "cell"), nights);
        }
        for (LocalDate night : nights) {
            if (roomsLeft(hotel, index, night) < rooms) {
                throw Backend.Reply.error(10021, night + " 房间不足，请减少房间数或选择其他房型");
            }
        }
        JsonObject product = product(hotel, room, index, rate, nights);
        JsonArray items = new JsonArray();
        double total = 0;
        for (JsonElement e : product.getAsJsonArray("plans")) {
            JsonObject plan = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.addProperty("plan_date", str(plan, "date"));
            item.add("price", plan.get("price"));
            item.add("settle_price", plan.get("settle_price"));
            item.add("meal", plan.get("meal"));
            item.add("meal_type", plan.get("meal_type"));
            items.add(item);
            total += plan.get("price").getAsDouble() * rooms;
        }
        String no = "H" + LocalDate.now().format(NO_DAY) + String.format("%04d", nextNo++);
        JsonObject s = new JsonObject();
        s.add("hotel_id", hotel.get("id"));
        s.add("hotel_name", hotel.get("name"));
        s.addProperty("arrival_date", nights.get(0).toString());
        s.addProperty("departure_date", nights.get(nights.size() - 1).plusDays(1).toString());
        s.addProperty("latest_arrival_time", str(form, "latest_arrival_time"));
        s.addProperty("contact_name", str(form, "contact_name"));
        s.addProperty("contact_mobile", str(form, "contact_mobile"));
        s.addProperty("note", str(form, "note"));
        s.addProperty("room_nums", rooms);
        s.addProperty("customer_nums", customers.size());
        s.addProperty("penalty", "0.00");
        s.add("timely", product.get("timely"));
        s.addProperty("manual_cancel", false);
        s.add("failed_reason", null);
        JsonObject h = new JsonObject();
        for (String key : new String[]{"id", "name", "address", "phone", "city"}) {
            h.add(key, hotel.get(key));
        }
        h.addProperty("latitude", str(hotel, "lat"));
        h.addProperty("longitude", str(hotel, "lng"));
        s.add("hotel", h);
        JsonObject orderRoom = new JsonObject();
        orderRoom.add("room_type_name", room.get("name"));
        orderRoom.add("meal", product.get("meal"));
        orderRoom.add("bed_type", product.get("bed_type"));
        orderRoom.add("wifi", product.get("wifi"));
        s.add("order_room", orderRoom);
        s.add("cancel_policy", product.get("cancel_policy"));
        s.add("customers", customers);
        s.add("companions", form.has("companions") ? form.get("companions") : new JsonArray());
        s.add("order_items", items);
        JsonObject o = new JsonObject();
        o.addProperty("no", no);
        o.addProperty("pay_state", "pending");
        o.addProperty("pay_type", "");
        o.addProperty("pay_type_name", "");
        o.addProperty("created_at", LocalDateTime.now().format(MINUTE));
        o.addProperty("coupon_name", "");
        o.addProperty("coupon_amount", 0);
        o.addProperty("total_amount", total);
        o.addProperty("amount", total);
        o.addProperty("memo", str(form, "memo"));
        o.addProperty("memo_category", str(form, "memo_category"));
        o.addProperty("can_reimburse", false);
        o.addProperty("reimburse_state", "");
        o.addProperty("approve_id", str(form, "approve_id").isEmpty() ? 0 : Integer.parseInt(str(form, "approve_id")));
        o.addProperty("invoice_amount", 0);
        o.addProperty("apply_invoice_state", "");
        o.addProperty("can_disable", false);
        o.add("cash_coupons", new JsonArray());
        o.add("refunds", new JsonArray());
        o.add("service_order", s);
        setState(o, "wait_pay");
        Order order = new Order(o, user, roomTypeId(hotel, index), rooms);
        order.nights.addAll(nights);
        for (LocalDate night : nights) {
            held.merge(order.roomTypeId + "|" + night, rooms, Integer::sum);
        }
        orders.put(no, order);
        SharedApi shared = backend.module(SharedApi.class);
        if (shared != null) {
            shared.register(no, "HotelOrder", user, o, new Hooks());
        }
        return o;
    }

    /** What the shared pay, cancel and memo endpoints do to a hotel order. */
    private final class Hooks implements SharedApi.Hooks {
        /** A waiting order is due its total less the cash coupons bought for it. */
        @Override
        public Double amountDue(JsonObject order) {
            synchronized (HotelApi.this) {
                return "wait_pay".equals(str(order, "state")) ? order.get("total_amount").getAsDouble() - cashCoupons(order) : null;
            }
        }

        /** Paid by the company: the hotel confirms at once (or later for rooms on request); the voucher part is reimbursable. */
        @Override
        public void paid(JsonObject order, String channel, double amount, JsonObject coupon) {
            SharedApi.Hooks.super.paid(order, channel, amount, coupon);
            synchronized (HotelApi.this) {
                order.addProperty("amount", amount);
                order.addProperty("pay_type", "Business");
                order.addProperty("pay_type_name", "企业支付");
                double vouchers = cashCoupons(order);
                order.addProperty("invoice_amount", vouchers);
                order.addProperty("can_reimburse", vouchers > 0);
                order.addProperty("reimburse_state", vouchers > 0 ? "未报销" : "");
                setState(order, order.getAsJsonObject("service_order").get("timely").getAsBoolean() ? "confirmed" : "wait_confirm");
            }
            MineApi mine = backend.module(MineApi.class);
            if (mine != null) {
                mine.useQuota(orders.get(str(order, "no")).user, amount);
            }
        }

        /** The order list's delete: an order that is over (can_disable) is discarded, any other is cancelled. */
        @Override
        public boolean cancel(JsonObject order) {
            synchronized (HotelApi.this) {
                if (order.get("can_disable").getAsBoolean()) {
                    order.addProperty("discarded", true);
                    return true;
                }
                return HotelApi.this.cancel(orders.get(str(order, "no")));
            }
        }
    }

    private static double cashCoupons(JsonObject order) {
        double sum = 0;
        for (JsonElement e : order.getAsJsonArray("cash_coupons")) {
            if ("pay_succeed".equals(str(e.getAsJsonObject(), "pay_state"))) {
                sum += e.getAsJsonObject().get("amount").getAsDouble();
            }
        }
        return sum;
    }

    private static void setState(JsonObject order, String state) {
        order.addProperty("state", state);
        order.addProperty("state_name", STATE_NAMES.get(state));
        order.addProperty("can_disable", "canceled".equals(state) || "failed".equals(state) || "completed".equals(state));
    }

    /** An order of the caller; 404 otherwise. */
    private synchronized Order own(Backend.Call c) {
        Order order = orders.get(c.var("no"));
        if (order == null || order.userId != c.user().get("id").getAsInt()) {
            throw Backend.Reply.error(404, "订单不存在");
        }
        return order;
    }

    private synchronized JsonObject view(Order order) {
        if ("confirmed".equals(order.state()) && !order.nights.get(order.nights.size() - 1).isAfter(LocalDate.now().minusDays(1))) {
            setState(order.json, "completed");
        }
        return order.json;
    }

    /**
     * Cancels an order: one waiting for payment at any time; a paid one while its rate may be cancelled (before the
     * deadline), refunded in full. The rooms it held are given back.
     */
    private boolean cancel(Order order) {
        String state = order.state();
        boolean paid = "pay_succeed".equals(str(order.json, "pay_state"));
        if (!"wait_pay".equals(state) && !(paid && ("wait_confirm".equals(state) || "confirmed".equals(state)))) {
            return false;
        }
        JsonObject policy = order.service().getAsJsonObject("cancel_policy");
        if (paid && (!policy.get("allowed").getAsBoolean()
                || LocalDateTime.now().isAfter(LocalDateTime.parse(str(policy, "time_limit"), MINUTE)))) {
            return false;
        }
        for (LocalDate night : order.nights) {
            held.merge(order.roomTypeId + "|" + night, -order.rooms, Integer::sum);
        }
        if (paid) {
            JsonObject refund = new JsonObject();
            refund.addProperty("status", "refund_succeed");
            refund.addProperty("status_name", "已退款");
            refund.addProperty("amount", String.format(Locale.ROOT, "%.2f", order.json.get("amount").getAsDouble()));
            order.json.getAsJsonArray("refunds").add(refund);
            order.json.addProperty("can_reimburse", false);
            order.json.addProperty("reimburse_state", "");
        }
        order.service().addProperty("manual_cancel", true);
        setState(order.json, "canceled");
        return true;
    }

    private Object cancelOrder(Backend.Call c) {
        Order order = own(c);
        c.need("reason");
        synchronized (this) {
            if (!cancel(order)) {
                throw Backend.Reply.error(409, "该订单已不能取消");
            }
            backend.module(SharedApi.class).tell(c.var("no"), "已取消");
        }
        return null;
    }

    /** The caller's orders, newest first, less the discarded; without_discard=true leaves out cancelled and failed ones. */
    private synchronized JsonArray list(Backend.Call c) {
        int userId = c.user().get("id").getAsInt();
        boolean withoutDiscard = "true".equals(c.param("without_discard"));
        List<JsonObject> mine = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.userId == userId && !o.json.has("discarded")
                    && !(withoutDiscard && ("canceled".equals(o.state()) || "failed".equals(o.state())))) {
                mine.add(0, view(o));
            }
        }
        return page(mine, c, 10);
    }

    /**
     * The travel standard of an order: the company pays up to the city's nightly limit a room; what the rooms cost
     * above it (less the cash coupons already bought) is the cash coupon the guest must buy before company pay.
     */
    private synchronized JsonObject standard(Order order) {
        JsonObject city = cityNamed(str(order.service().getAsJsonObject("hotel"), "city"));
        double limit = city.get("limit").getAsDouble();
        double over = 0;
        for (JsonElement e : order.service().getAsJsonArray("order_items")) {
            over += Math.max(0, e.getAsJsonObject().get("price").getAsDouble() - limit) * order.rooms;
        }
        JsonObject rule = new JsonObject();
        rule.addProperty("coupon_amount", Math.max(0, over - cashCoupons(order.json)));
        rule.addProperty("limit_price", limit);
        return rule;
    }

    /** Buys the cash coupon an order over the standard needs (paid by the guest). */
    private Object buyCashCoupon(Backend.Call c) {
        Order order = own(c);
        synchronized (this) {
            if (!"wait_pay".equals(order.state())) {
                throw Backend.Reply.error(409, "订单当前状态不能购买代金券");
            }
            double amount = standard(order).get("coupon_amount").getAsDouble();
            if (amount <= 0) {
                throw Backend.Reply.error(409, "订单未超出差标，无需购买代金券");
            }
            JsonObject coupon = new JsonObject();
            coupon.addProperty("amount", amount);
            coupon.addProperty("pay_state", "pay_succeed");
            order.json.getAsJsonArray("cash_coupons").add(coupon);
        }
        return null;
    }

    // ==================== group rooms ====================

    private static String requestPage(String cell) {
        return "<html><body><h1>酒店团购</h1><form method=\"post\" action=\"/front/customer_requests\">"
                + "<input type=\"hidden\" name=\"cell\" value=\"" + (cell == null ? "" : cell) + "\"/>"
                + "酒店<input name=\"hotel_name\"/>房型<input name=\"room_type_name\"/>房间数<input name=\"room_nums\"/>"
                + "入住<input name=\"arrival_date\"/>离店<input name=\"departure_date\"/>"
                + "联系人<input name=\"contact_name\"/>电话<input name=\"contact_mobile\"/>"
                + "<button type=\"submit\">提交</button></form></body></html>";
    }

    /**
     * A group-buy request from the web form (cell, hotel_name, room_type_name, room_nums, arrival_date,
     * departure_date, contact_name, contact_mobile): a group order quoted at 90% of the room's base price, to pay.
     */
    private synchronized Backend.Reply groupRequest(Backend.Call c) {
        JsonObject user = backend.usersByCell.get(c.need("cell"));
        if (user == null) {
            return Backend.Reply.html("<html><body>请先登录</body></html>");
        }
        JsonObject hotel = null;
        JsonObject room = null;
        for (JsonObject h : hotels.values()) {
            for (JsonElement e : h.getAsJsonArray("rooms")) {
                if (str(h, "name").equals(c.need("hotel_name")) && str(e.getAsJsonObject(), "name").equals(c.need("room_type_name"))) {
                    hotel = h;
                    room = e.getAsJsonObject();
                }
            }
        }
        if (hotel == null) {
            return Backend.Reply.html("<html><body>未找到该酒店房型</body></html>");
        }
        List<LocalDate> nights = nights(LocalDate.parse(c.need("arrival_date")), LocalDate.parse(c.need("departure_date")));
        int rooms = Integer.parseInt(c.need("room_nums"));
        String no = "T" + LocalDate.now().format(NO_DAY) + String.format("%04d", nextNo++);
        JsonObject s = new JsonObject();
        s.addProperty("order_no", no);
        s.add("hotel_name", hotel.get("name"));
        s.add("address", hotel.get("address"));
        s.add("room_type_name", room.get("name"));
        s.addProperty("room_nums", rooms);
        s.addProperty("days", nights.size());
        s.addProperty("arrival_date", nights.get(0).toString());
        s.addProperty("departure_date", nights.get(nights.size() - 1).plusDays(1).toString());
        s.addProperty("contact_name", c.need("contact_name"));
        s.addProperty("contact_mobile", c.need("contact_mobile"));
        JsonObject o = new JsonObject();
        o.addProperty("no", no);
        o.addProperty("state", "待付款");
        o.addProperty("pay_state", "pending");
        double total = Math.round(room.get("price").getAsDouble() * 0.9 * rooms * nights.size() * 100) / 100.0;
        o.addProperty("total_amount", String.format(Locale.ROOT, "%.2f", total));
        o.addProperty("can_disable", false);
        o.add("service_order", s);
        o.addProperty("user_id", user.get("id").getAsInt());
        groupOrders.add(o);
        SharedApi shared = backend.module(SharedApi.class);
        if (shared != null) {
            shared.register(no, "GroupHotelOrder", user, o, new SharedApi.Hooks() {
                @Override
                public void paid(JsonObject order, String channel, double amount, JsonObject coupon) {
                    SharedApi.Hooks.super.paid(order, channel, amount, coupon);
                    order.addProperty("state", "已付款");
                }
            });
        }
        return Backend.Reply.html("<html><body>提交成功，团房订单 " + no + " 待付款</body></html>");
    }

    private synchronized JsonArray groupList(Backend.Call c) {
        int userId = c.user().get("id").getAsInt();
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject o : groupOrders) {
            if (o.get("user_id").getAsInt() == userId) {
                mine.add(0, o);
            }
        }
        return page(mine, c, 10);
    }

    // ==================== helpers ====================

    /** A reply whose whole body is the given JSON (answers in another server's shape). */
    private static Backend.Reply raw(JsonObject body) {
        return new Backend.Reply(200, body.toString());
    }

    private static JsonObject latLng(JsonObject place) {
        JsonObject o = new JsonObject();
        o.add("lat", place.get("lat"));
        o.add("lng", place.get("lng"));
        return o;
    }

    /** GCJ-02 to BD-09, as Baidu's place search answers. */
    private static JsonObject toBd09(double lat, double lng) {
        double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * Math.PI * 3000.0 / 180.0);
        double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * Math.PI * 3000.0 / 180.0);
        JsonObject o = new JsonObject();
        o.addProperty("lat", z * Math.sin(theta) + 0.006);
        o.addProperty("lng", z * Math.cos(theta) + 0.0065);
        return o;
    }

    /** The great-circle distance in km from a point to a seeded place (lat, lng). */
    private static double km(double lat, double lng, JsonObject place) {
        return km(lat, lng, place.get("lat").getAsDouble(), place.get("lng").getAsDouble());
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
