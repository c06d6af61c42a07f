/*
 * Stand-in for the app's server: airport and station pickup and drop-off (接送机, part of backend.Backend).
 * Cities, train stations and airport terminals with the hot ones (data/reception.json); flight status from the
 * flight schedule (data/flights.json); price estimates of each car type and supplier from the distance of the
 * two points, or the fixed price of a special line; orders made from an estimate given before, which wait for
 * payment and are accepted by a driver once paid; the order list. Orders are registered with SharedApi, whose
 * pay and cancel endpoints act on them. Address search and the geocoders are CarApi's and HotelApi's.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ReceptionApi {

    private static final DateTimeFormatter SECOND = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final List<String> PRODUCTS = Arrays.asList("接机", "送机", "接站", "送站");
    /** Road distance over straight distance. */
    private static final double ROAD_FACTOR = 1.3;

    private final Backend backend;
    private final JsonObject seed = Backend.data("reception.json").getAsJsonObject();
    private final JsonObject flights = Backend.data("flights.json").getAsJsonObject();
    /** The estimates given, by their mark: what an order must be made from. */
    private final Map<String, JsonObject> estimates = new LinkedHashMap<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private int nextNo = 1;

    public ReceptionApi(Backend backend) {
        this.backend = backend;
        backend.on("GET", "api/v1/multi_cars/horns", c -> seed.get("horns"));
        backend.on("GET", "api/v1/multi_cars/special_lines", c -> specialLines());
        backend.on("GET", "api/v1/multi_cars/cities", c -> places(Integer.parseInt(c.need("type")),
                "true".equals(c.param("with_stations"))));
        backend.on("GET", "api/v1/flights/status", c -> flightStatus(c.need("date"), c.need("flight_no")));
        backend.on("POST", "api/v1/multi_cars/estimate_price", this::estimate);
        backend.on("POST", "api/v1/multi_cars", this::create);
        backend.on("GET", "api/v1/multi_cars", this::list);
        backend.on("GET", "api/v1/multi_cars/:no", c -> own(c, c.var("no")));
    }

    // ==================== for other modules and tests ====================

    /** The orders of a user, oldest first. */
    public synchronized List<JsonObject> orders(JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : orders.values()) {
            if (backend.module(SharedApi.class).order(str(o, "no")).userId == user.get("id").getAsInt()) {
                out.add(o);
            }
        }
        return out;
    }

    // ==================== places, flights, special lines ====================

    private JsonObject city(int id) {
        for (JsonElement e : seed.getAsJsonArray("cities")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        throw Backend.Reply.error(404, "城市不存在");
    }

    /** A station or terminal of the seed by its code (stations first), or null. */
    private JsonObject station(String code) {
        for (String kind : new String[]{"stations", "airports"}) {
            for (JsonElement e : seed.getAsJsonArray(kind)) {
                if (str(e.getAsJsonObject(), "code").equals(code)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** Type 0 cities, 1 train stations, 2 airport terminals; with_stations asks for the hot ones only. */
    private JsonArray places(int type, boolean hotOnly) {
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray(type == 0 ? "cities" : type == 1 ? "stations" : "airports")) {
            JsonObject p = e.getAsJsonObject();
            if (hotOnly && !p.get("hot").getAsBoolean()) {
                continue;
            }
            JsonObject city = type == 0 ? p : city(p.get("city_id").getAsInt());
            JsonObject s = new JsonObject();
            s.add("cityId", city.get("id"));
            s.add("cityName", city.get("name"));
            s.add("pinYinFull", p.get("pinyin"));
            s.add("pinYinShort", p.get("short"));
            s.addProperty("pinYinFirst", str(p, "pinyin").substring(0, 1).toUpperCase());
            if (type == 1) {
                s.add("trainCode", p.get("code"));
                s.add("trainName", p.get("name"));
            } else if (type == 2) {
                s.add("airportCode", p.get("code"));
                s.add("terminalName", p.get("name"));
            }
            s.add("latitude", type == 0 ? null : p.get("lat"));
            s.add("longitude", type == 0 ? null : p.get("lng"));
            out.add(s);
        }
        return out;
    }

    /** The flights of a number on a day, as the schedule has them (arrival the next day when it is earlier). */
    private JsonArray flightStatus(String date, String flightNo) {
        LocalDate day = LocalDate.parse(date);
        JsonObject airports = flights.getAsJsonObject("airports");
        JsonArray out = new JsonArray();
        for (JsonElement e : flights.getAsJsonArray("flights")) {
            JsonArray f = e.getAsJsonArray();
            if (!f.get(0).getAsString().equalsIgnoreCase(flightNo.trim())) {
                continue;
            }
            LocalDateTime dep = day.atTime(LocalTime.parse(f.get(5).getAsString()));
            LocalDateTime arr = day.atTime(LocalTime.parse(f.get(6).getAsString()));
            if (arr.isBefore(dep)) {
                arr = arr.plusDays(1);
            }
            JsonObject s = new JsonObject();
            s.add("flightNo", f.get(0));
            s.addProperty("flightDepcode", f.get(1).getAsString());
            s.addProperty("flightDepAirport", airports.getAsJsonArray(f.get(1).getAsString()).get(1).getAsString());
            s.add("flightHTerminal", f.get(2));
            s.addProperty("flightArrcode", f.get(3).getAsString());
            s.addProperty("flightArrAirport", airports.getAsJsonArray(f.get(3).getAsString()).get(1).getAsString());
            s.add("flightTerminal", f.get(4));
            s.addProperty("flightDeptimePlanDate", dep.format(SECOND));
            s.addProperty("flightArrtimePlanDate", arr.format(SECOND));
            s.addProperty("flightDeptimeDate", "");
            s.addProperty("flightArrtimeDate", "");
            out.add(s);
        }
        if (out.size() == 0) {
            throw Backend.Reply.error(404, "未查询到航班" + flightNo.toUpperCase() + "的信息");
        }
        return out;
    }

    private JsonArray specialLines() {
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("special_lines")) {
            JsonObject line = e.getAsJsonObject();
            JsonObject station = station(str(line, "station"));
            JsonObject city = city(line.get("city_id").getAsInt());
            JsonObject s = new JsonObject();
            s.add("product_id", line.get("product_id"));
            s.add("price", line.get("price"));
            boolean pickup = pickup(line.get("product_id").getAsInt());
            JsonObject stationCity = city(station.get("city_id").getAsInt());
            side(s, pickup ? "start_" : "end_", stationCity, str(station, "name"), str(station, "name"), station.get("lat"), station.get("lng"));
            side(s, pickup ? "end_" : "start_", city, str(line, "address"), str(line, "detail"), line.get("lat"), line.get("lng"));
            JsonArray suppliers = new JsonArray();
            for (JsonElement code : line.getAsJsonArray("suppliers")) {
                suppliers.add(str(supplier(code.getAsString()), "name"));
            }
            s.add("supporter_name_list", suppliers);
            JsonArray carTypes = new JsonArray();
            for (JsonElement id : line.getAsJsonArray("car_types")) {
                carTypes.add(str(carType(id.getAsInt()), "name"));
            }
            s.add("car_type_name_list", carTypes);
            out.add(s);
        }
        return out;
    }

    private static void side(JsonObject o, String prefix, JsonObject city, String address, String detail,
                             JsonElement lat, JsonElement lng) {
        o.add(prefix + "city_id", city.get("id"));
        o.add(prefix + "city_name", city.get("name"));
        o.addProperty(prefix + "address", address);
        o.addProperty(prefix + "address_detail", detail);
        o.add(prefix + "latitude", lat);
        o.add(prefix + "longitude", lng);
    }

    private static boolean pickup(int productId) {
        return productId == 12 || productId == 14;
    }

    private JsonObject carType(int id) {
        for (JsonElement e : seed.getAsJsonArray("car_types")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject supplier(String code) {
        for (JsonElement e : seed.getAsJsonArray("suppliers")) {
            if (str(e.getAsJsonObject(), "code").equals(code)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ==================== estimates, orders ====================

    private static int productId(Backend.Call c) {
        int id = Integer.parseInt(c.need("product_id"));
        if (id < 12 || id > 15) {
            throw Backend.Reply.error(422, "不支持的产品");
        }
        return id;
    }

    /** The special line of the trip: same product and both ends within 1 km of the line's; or null. */
    private JsonObject specialLine(Backend.Call c, int productId) {
        for (JsonElement e : specialLines()) {
            JsonObject line = e.getAsJsonObject();
            if (line.get("product_id").getAsInt() == productId
                    && km(line, "start_", c) < 1 && km(line, "end_", c) < 1) {
                return line;
            }
        }
        return null;
    }

    private static double km(JsonObject line, String prefix, Backend.Call c) {
        return km(line.get(prefix + "latitude").getAsDouble(), line.get(prefix + "longitude").getAsDouble(),
                Double.parseDouble(c.need(prefix + "latitude")), Double.parseDouble(c.need(prefix + "longitude")));
    }

    /**
     * The estimates of every car type and supplier: start price plus a price a km beyond the start km of the road
     * distance, times the supplier's factor; a special line's fixed price for its car types and suppliers.
     */
    private synchronized JsonArray estimate(Backend.Call c) {
        c.user();
        int productId = productId(c);
        LocalDateTime useTime = useTime(c.need("car_use_time"));
        if (useTime.isBefore(LocalDateTime.now())) {
            throw Backend.Reply.error(422, "用车时间已过，请重新选择");
        }
        double road = ROAD_FACTOR * km(Double.parseDouble(c.need("start_latitude")), Double.parseDouble(c.need("start_longitude")),
                Double.parseDouble(c.need("end_latitude")), Double.parseDouble(c.need("end_longitude")));
        JsonObject line = specialLine(c, productId);
        JsonArray out = new JsonArray();
        for (JsonElement t : seed.getAsJsonArray("car_types")) {
            JsonObject type = t.getAsJsonObject();
            if (line != null && !line.getAsJsonArray("car_type_name_list").contains(type.get("name"))) {
                continue;
            }
            for (JsonElement s : seed.getAsJsonArray("suppliers")) {
                JsonObject supplier = s.getAsJsonObject();
                if (line != null && !line.getAsJsonArray("supporter_name_list").contains(supplier.get("name"))) {
                    continue;
                }
                double price = line != null ? line.get("price").getAsDouble()
                        : Math.round(supplier.get("factor").getAsDouble() * (type.get("start").getAsDouble()
                        + Math.max(0, road - type.get("start_km").getAsDouble()) * type.get("per_km").getAsDouble()));
                JsonObject e = new JsonObject();
                e.add("carTypeId", type.get("id"));
                e.add("carTypeName", type.get("name"));
                e.addProperty("price", price);
                e.add("seats", type.get("seats"));
                e.add("baggages", type.get("baggages"));
                String mark = "E" + (estimates.size() + 1);
                e.addProperty("priceEstimateMark", mark);
                e.add("supplierCd", supplier.get("code"));
                e.add("alias", supplier.get("name"));
                out.add(e);
                JsonObject kept = e.deepCopy();
                kept.addProperty("product_id", productId);
                estimates.put(mark, kept);
            }
        }
        return out;
    }

    private static LocalDateTime useTime(String text) {
        String t = text.trim();
        return LocalDateTime.parse(t.length() == 16 ? t + ":00" : t, SECOND);
    }

    /** An order from an estimate given before, for its product, car type and price; it waits for payment. */
    private synchronized JsonObject create(Backend.Call c) {
        JsonObject user = c.user();
        int productId = productId(c);
        JsonObject estimate = estimates.get(c.need("estimate_mark"));
        if (estimate == null || estimate.get("product_id").getAsInt() != productId
                || estimate.get("carTypeId").getAsInt() != Integer.parseInt(c.need("car_type_id"))
                || estimate.get("price").getAsDouble() != Double.parseDouble(c.need("estimate_amount"))) {
            throw Backend.Reply.error(422, "预估价已失效，请重新选择车型");
        }
        String contactName = c.need("contact_name");
        String contactPhone = c.need("contact_phone");
        if (!contactPhone.matches("1\\d{10}")) {
            throw Backend.Reply.error(422, "联系人手机号码格式不正确");
        }
        LocalDateTime useTime = useTime(c.need("car_use_time"));
        if (productId == 12 && (c.param("flight_no") == null || c.param("flight_no").isEmpty())) {
            throw Backend.Reply.error(422, "请填写航班号");
        }
        JsonObject service = new JsonObject();
        service.addProperty("product_id", productId);
        service.addProperty("product_name", PRODUCTS.get(productId - 12));
        service.add("car_type_id", estimate.get("carTypeId"));
        service.add("car_type_name", estimate.get("carTypeName"));
        service.add("supplier_name", estimate.get("alias"));
        service.addProperty("car_use_time", useTime.format(SECOND));
        service.addProperty("flight_no", str(c.params, "flight_no"));
        service.addProperty("flight_date", str(c.params, "flight_date"));
        service.addProperty("contact_name", contactName);
        service.addProperty("contact_phone", contactPhone);
        service.addProperty("notes", str(c.params, "notes"));
        for (String side : new String[]{"start_", "end_"}) {
            service.addProperty(side + "city_id", Integer.parseInt(c.need(side + "city_id")));
            for (String key : new String[]{"city_name", "address", "address_detail"}) {
                service.addProperty(side + key, str(c.params, side + key));
            }
            service.addProperty(side + "latitude", Double.parseDouble(c.need(side + "latitude")));
            service.addProperty(side + "longitude", Double.parseDouble(c.need(side + "longitude")));
        }
        for (String key : new String[]{"driver_name", "driver_phone", "car_license"}) {
            service.addProperty(key, "");
        }
        JsonObject order = new JsonObject();
        String no = "JS" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%04d", nextNo++);
        order.addProperty("no", no);
        order.addProperty("state", "wait_pay");
        order.addProperty("state_name", "待支付");
        order.addProperty("created_at", LocalDateTime.now().format(SECOND));
        order.add("amount", estimate.get("price"));
        order.add("total_amount", estimate.get("price"));
        order.add("invoice_amount", estimate.get("price"));
        order.addProperty("can_disable", false);
        order.addProperty("pay_type_name", "");
        order.addProperty("memo_category", str(c.params, "memo_category"));
        order.addProperty("memo", str(c.params, "notes"));
        order.add("service_order", service);
        orders.put(no, order);
        backend.module(SharedApi.class).register(no, "CarOrder", user, order, new SharedApi.Hooks() {
            @Override
            public Double amountDue(JsonObject o) {
                return "wait_pay".equals(str(o, "state")) ? o.get("amount").getAsDouble() : null;
            }

            @Override
            public void paid(JsonObject o, String channel, double amount, JsonObject coupon) {
                SharedApi.Hooks.super.paid(o, channel, amount, coupon);
                accept(o, "Company".equals(channel) ? "企业支付" : channel);
            }

            @Override
            public boolean cancel(JsonObject o) {
                if (!"wait_pay".equals(str(o, "state"))) {
                    return false;
                }
                o.addProperty("state", "canceled");
                o.addProperty("state_name", "已取消");
                o.addProperty("can_disable", true);
                return true;
            }
        });
        return order;
    }

    /** A paid order is accepted by a supplier's driver. */
    private void accept(JsonObject order, String payTypeName) {
        JsonArray drivers = seed.getAsJsonArray("drivers");
        JsonObject driver = drivers.get(order.get("no").getAsString().hashCode() & 1).getAsJsonObject();
        JsonObject service = order.getAsJsonObject("service_order");
        service.add("driver_name", driver.get("name"));
        service.add("driver_phone", driver.get("phone"));
        service.add("car_license", driver.get("license"));
        order.addProperty("state", "accepted");
        order.addProperty("state_name", "已接单");
        order.addProperty("pay_type_name", payTypeName);
    }

    private synchronized JsonObject own(Backend.Call c, String no) {
        JsonObject order = orders.get(no);
        SharedApi.Order registered = backend.module(SharedApi.class).order(no);
        if (order == null || registered.userId != c.user().get("id").getAsInt()) {
            throw Backend.Reply.error(404, "订单不存在");
        }
        return order;
    }

    private synchronized JsonArray list(Backend.Call c) {
        return backend.module(SharedApi.class).list(c, orders.values());
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String str(Map<String, String> params, String key) {
        return params.get(key) == null ? "" : params.get(key);
    }

    private static String str(JsonObject o, String key) {
        return SharedApi.str(o, key);
    }
}
