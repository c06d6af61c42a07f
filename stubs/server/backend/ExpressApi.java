/*
 * Stand-in for the app's server: parcels (part of backend.Backend). The districts the address form picks from and
 * the express types with their prices per parcel (data/express.json); the express addresses of each user with a
 * default sender; the service range and the price of a sender/receiver pair (inside a city, a province, or
 * between provinces); orders with their tracking routes, which move on as the courier picks the parcel up and
 * delivers it (move(no)). Orders are registered with SharedApi, whose cancel endpoint acts on them.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ExpressApi {

    private static final DateTimeFormatter SECOND = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int PAGE_SIZE = 10;
    /** The states an order goes through after it is booked, and their names. */
    private static final String[] STATES = {"pending", "待取件", "delivering", "派送中", "completed", "已签收"};

    private final Backend backend;
    private final JsonObject seed = Backend.data("express.json").getAsJsonObject();
    /** The express addresses of each user (by user id), oldest first. */
    private final Map<Integer, List<JsonObject>> addresses = new HashMap<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final Map<String, Integer> owners = new HashMap<>();
    private int nextNo = 1;

    public ExpressApi(Backend backend) {
        this.backend = backend;
        backend.on("GET", "api/v1/express/addresses", this::listAddresses);
        backend.on("POST", "api/v1/express/addresses", c -> saveAddress(c.user(), null, c.json.getAsJsonObject()));
        backend.on("PUT", "api/v1/express/addresses/:no", c -> saveAddress(c.user(), address(c), c.json.getAsJsonObject()));
        backend.on("DELETE", "api/v1/express/addresses/:no", c -> {
            addresses(c.user()).remove(address(c));
            return null;
        });
        backend.on("GET", "api/v1/express/districts", this::districts);
        backend.on("GET", "api/v1/express/categories", c -> categories());
        backend.on("GET", "api/v1/express/filters", this::filter);
        backend.on("GET", "api/v1/express/deliver_times", this::deliverTimes);
        backend.on("GET", "api/v1/service_orders/ExpressOrder/:scope", c -> {
            c.user();
            throw Backend.Reply.error(404, "暂无新用户福利");
        });
        backend.on("GET", "api/v1/express_orders/:no/can_book", c -> {
            c.user();
            JsonObject rule = new JsonObject();
            rule.addProperty("can_book", true);
            return rule;
        });
        backend.on("POST", "api/v1/express_orders", this::create);
        backend.on("GET", "api/v1/express_orders", this::list);
        backend.on("GET", "api/v1/express_orders/:no", c -> own(c));
        backend.on("DELETE", "api/v1/express_orders/:no", c -> {
            JsonObject order = own(c);
            if (!backend.module(SharedApi.class).cancel(order.get("no").getAsString())) {
                throw Backend.Reply.error(409, "订单当前状态不能取消");
            }
            return null;
        });
        backend.on("GET", "api/v1/express_orders/:no/routes", this::routes);
    }

    // ==================== for other modules and tests ====================

    /** The express addresses of a user as stored. */
    public synchronized List<JsonObject> addresses(JsonObject user) {
        return addresses.computeIfAbsent(user.get("id").getAsInt(), k -> new ArrayList<>());
    }

    /** Adds an address for the user as the address form does ({province, city, county, contacts, ...}). */
    public JsonObject addAddress(JsonObject user, JsonObject form) {
        return saveAddress(user, null, form);
    }

    /** The orders of a user, oldest first. */
    public synchronized List<JsonObject> orders(JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : orders.values()) {
            if (owners.get(o.get("no").getAsString()) == user.get("id").getAsInt()) {
                out.add(o);
            }
        }
        return out;
    }

    /** The courier's next step on an order: picked up and on its way, then signed for. */
    public synchronized void move(String no) {
        JsonObject order = orders.get(no);
        String state = SharedApi.str(order, "state");
        JsonObject service = order.getAsJsonObject("service_order");
        if ("pending".equals(state)) {
            service.addProperty("transport_no", "SF" + (1000000000L + nextNo * 7919L));
            route(order, str(service, "sender_city"), "快递员已揽件");
            route(order, str(service, "receiver_city"), "快件已到达" + str(service, "receiver_city") + "，正在派送");
            state(order, "delivering");
        } else if ("delivering".equals(state)) {
            route(order, str(service, "receiver_city"), "快件已签收，签收人：" + str(service, "receiver"));
            state(order, "completed");
        }
    }

    // ==================== addresses and districts ====================

    /** mode 1: the default addresses; mode 0: the others, a page of 10; mode 2: those holding the keyword. */
    private synchronized JsonArray listAddresses(Backend.Call c) {
        String mode = c.param("mode") == null ? "1" : c.param("mode");
        String keyword = c.param("keyword") == null ? "" : c.param("keyword");
        int page = c.param("page") == null ? 1 : Integer.parseInt(c.param("page"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject a : addresses(c.user())) {
            boolean isDefault = a.get("is_default").getAsBoolean();
            if ("1".equals(mode) && isDefault || "0".equals(mode) && !isDefault
                    || "2".equals(mode) && (str(a, "contacts") + str(a, "contact_mobile") + str(a, "company_name")
                    + str(a, "fully_address")).contains(keyword)) {
                found.add(a);
            }
        }
        JsonArray out = new JsonArray();
        int from = "0".equals(mode) ? (page - 1) * PAGE_SIZE : 0;
        for (int i = from; i < found.size() && i < from + PAGE_SIZE; i++) {
            out.add(found.get(i).deepCopy());
        }
        return out;
    }

    private JsonObject address(Backend.Call c) {
        for (JsonObject a : addresses(c.user())) {
            if (str(a, "no").equals(c.var("no"))) {
                return a;
            }
        }
        throw Backend.Reply.error(404, "地址不存在");
    }

    /** Adds (stored null) or updates an address; a new default address takes the flag from the old one. */
    private synchronized JsonObject saveAddress(JsonObject user, JsonObject stored, JsonObject form) {
        String province = str(form, "province");
        String city = str(form, "city");
        if (!counties(province, city).isJsonArray()) {
            throw Backend.Reply.error(422, "所在地区不正确");
        }
        if (!str(form, "contact_mobile").matches("1\\d{10}")) {
            throw Backend.Reply.error(422, "手机号码格式不正确");
        }
        JsonObject a = stored == null ? new JsonObject() : stored;
        if (stored == null) {
            a.addProperty("no", "EA" + nextNo++);
            addresses(user).add(a);
        }
        for (String key : new String[]{"province", "city", "county", "company_name", "contacts", "contact_mobile", "address"}) {
            a.addProperty(key, str(form, key).trim());
        }
        a.addProperty("fully_address", province + city + str(a, "county") + str(a, "address"));
        boolean isDefault = form.has("is_default") && form.get("is_default").getAsBoolean();
        if (isDefault) {
            for (JsonObject other : addresses(user)) {
                other.addProperty("is_default", false);
            }
        }
        a.addProperty("is_default", isDefault);
        return a;
    }

    /** The counties of a city, or JSON null when the province has no such city. */
    private JsonElement counties(String province, String city) {
        JsonObject districts = seed.getAsJsonObject("districts");
        if (!districts.has(province) || !districts.getAsJsonObject(province).has(city)) {
            return com.google.gson.JsonNull.INSTANCE;
        }
        return districts.getAsJsonObject(province).get(city);
    }

    /** The provinces; with province= its cities; with city= that city's counties. */
    private Object districts(Backend.Call c) {
        JsonObject districts = seed.getAsJsonObject("districts");
        JsonArray out = new JsonArray();
        if (c.param("city") != null) {
            for (Map.Entry<String, JsonElement> p : districts.entrySet()) {
                if (p.getValue().getAsJsonObject().has(c.param("city"))) {
                    return p.getValue().getAsJsonObject().get(c.param("city"));
                }
            }
            throw Backend.Reply.error(404, "城市不存在");
        }
        JsonObject level = districts;
        if (c.param("province") != null) {
            if (!districts.has(c.param("province"))) {
                throw Backend.Reply.error(404, "省份不存在");
            }
            level = districts.getAsJsonObject(c.param("province"));
        }
        for (String name : level.keySet()) {
            out.add(name);
        }
        return out;
    }

    // ==================== range and price ====================

    private JsonArray categories() {
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            JsonObject k = new JsonObject();
            k.addProperty("id", str(e.getAsJsonObject(), "id"));
            k.addProperty("name", str(e.getAsJsonObject(), "name"));
            out.add(k);
        }
        return out;
    }

    /** The province of a place the courier does not serve, or null when both ends are served. */
    private String outOfRange(Backend.Call c) {
        for (String end : new String[]{"sender_province", "receiver_province"}) {
            for (JsonElement e : seed.getAsJsonArray("out_of_range")) {
                if (e.getAsString().equals(c.param(end))) {
                    return e.getAsString();
                }
            }
        }
        return null;
    }

    private JsonObject filter(Backend.Call c) {
        c.user();
        String outside = outOfRange(c);
        JsonObject f = new JsonObject();
        f.addProperty("filter_result", outside == null ? "2" : "3");
        f.addProperty("remark", outside == null ? "" : outside + "暂不提供收派服务");
        f.addProperty("origincode", code(c.need("sender_city")));
        f.addProperty("destcode", code(c.need("receiver_city")));
        return f;
    }

    private static String code(String city) {
        return String.format("%03d", Math.abs(city.hashCode()) % 1000);
    }

    /** The express types with their price per parcel: inside a city, inside a province, between provinces. */
    private JsonArray deliverTimes(Backend.Call c) {
        c.user();
        if (outOfRange(c) != null) {
            throw Backend.Reply.error(422, "不在收派范围内");
        }
        int zone = zone(c.need("sender_province"), c.need("sender_city"), c.need("receiver_province"), c.need("receiver_city"));
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            JsonObject k = e.getAsJsonObject();
            JsonObject t = new JsonObject();
            t.addProperty("business_type", str(k, "id"));
            t.addProperty("business_type_desc", str(k, "name"));
            t.addProperty("price", k.getAsJsonArray("prices").get(zone).getAsString());
            out.add(t);
        }
        return out;
    }

    /** 0 inside a city, 1 inside a province, 2 between provinces. */
    private static int zone(String fromProvince, String fromCity, String toProvince, String toCity) {
        return fromProvince.equals(toProvince) ? fromCity.equals(toCity) ? 0 : 1 : 2;
    }

    // ==================== orders ====================

    private synchronized Object create(Backend.Call c) {
        JsonObject user = c.user();
        JsonObject body = c.json.getAsJsonObject();
        JsonObject send = body.getAsJsonObject("send_info");
        JsonObject dest = body.getAsJsonObject("dest_info");
        JsonObject pack = body.getAsJsonObject("package_info");
        if (str(body, "memo").isEmpty()) {
            throw Backend.Reply.error(422, "请填写备注");
        }
        JsonObject category = null;
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            if (str(e.getAsJsonObject(), "id").equals(str(pack, "express_type"))) {
                category = e.getAsJsonObject();
            }
        }
        if (category == null) {
            throw Backend.Reply.error(422, "请设置快件类型");
        }
        JsonObject service = new JsonObject();
        for (JsonObject part : new JsonObject[]{send, dest, pack}) {
            for (Map.Entry<String, JsonElement> e : part.entrySet()) {
                service.add(e.getKey(), e.getValue());
            }
        }
        service.addProperty("parcel_quantity", Integer.parseInt(str(pack, "parcel_quantity")));
        service.addProperty("express_type_name", str(category, "name"));
        service.addProperty("transport_no", "");
        double estimate = Double.parseDouble(str(pack, "estimate_price"));
        double freight = category.getAsJsonArray("prices").get(zone(str(send, "sender_province"), str(send, "sender_city"),
                str(dest, "receiver_province"), str(dest, "receiver_city"))).getAsDouble() * service.get("parcel_quantity").getAsInt();
        String no = "E" + (20000000 + nextNo++);
        JsonObject order = new JsonObject();
        order.addProperty("no", no);
        order.addProperty("created_at", LocalDateTime.now().format(SECOND));
        order.addProperty("pay_type_name", "企业支付");
        order.addProperty("memo", str(body, "memo"));
        order.addProperty("memo_category", str(body, "memo_category"));
        order.addProperty("project_name", "");
        order.addProperty("approve_id", str(body, "approve_id"));
        order.addProperty("total_amount", estimate);
        order.addProperty("insurance_amount", Math.max(0, estimate - freight));
        order.addProperty("order_amount", freight);
        order.addProperty("coupon_amount", 0);
        order.addProperty("revenue_amount", 0);
        order.add("service_order", service);
        order.add("routes", new JsonArray());
        state(order, "1".equals(str(body, "can_book")) ? "pending" : "pending_approval");
        orders.put(no, order);
        owners.put(no, user.get("id").getAsInt());
        route(order, str(send, "sender_city"), "订单已提交，等待快递员上门取件");
        backend.module(SharedApi.class).register(no, "ExpressOrder", user, order, new SharedApi.Hooks() {
            @Override
            public boolean cancel(JsonObject o) {
                if (!SharedApi.str(o, "state").startsWith("pending")) {
                    return false;
                }
                state(o, "canceled");
                route(o, str(o.getAsJsonObject("service_order"), "sender_city"), "订单已取消");
                return true;
            }
        });
        JsonObject data = new JsonObject();
        data.addProperty("no", no);
        return data;
    }

    private synchronized JsonArray list(Backend.Call c) {
        return SharedApi.newestFirst(c, orders(c.user()));
    }

    private synchronized JsonObject own(Backend.Call c) {
        JsonObject order = orders.get(c.var("no"));
        if (order == null || owners.get(c.var("no")) != c.user().get("id").getAsInt()) {
            throw Backend.Reply.error(404, "订单不存在");
        }
        return order;
    }

    private synchronized JsonArray routes(Backend.Call c) {
        JsonObject order = own(c);
        JsonObject r = new JsonObject();
        r.addProperty("transport_no", str(order.getAsJsonObject("service_order"), "transport_no"));
        r.addProperty("position", 0);
        r.add("routes", order.get("routes"));
        JsonArray out = new JsonArray();
        out.add(r);
        return out;
    }

    private static void state(JsonObject order, String state) {
        String name = "待审批";
        for (int i = 0; i < STATES.length; i += 2) {
            name = STATES[i].equals(state) ? STATES[i + 1] : name;
        }
        order.addProperty("state", state);
        order.addProperty("state_name", "canceled".equals(state) ? "已取消" : name);
        order.addProperty("can_disable", state.startsWith("pending"));
    }

    private static void route(JsonObject order, String place, String remark) {
        JsonObject r = new JsonObject();
        r.addProperty("accept_time", LocalDateTime.now().format(SECOND));
        r.addProperty("accept_address", place);
        r.addProperty("remark", remark);
        order.getAsJsonArray("routes").add(r);
    }

    private static String str(JsonObject o, String key) {
        return SharedApi.str(o, key);
    }
}
