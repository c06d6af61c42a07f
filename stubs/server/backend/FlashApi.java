/*
 * Stand-in for the app's server: same-city courier deliveries (part of backend.Backend). The cities served and
 * the fare (data/flash.json): addresses are placed around their city's centre, and a delivery is priced from the
 * distance of its two ends, the weight and the tip; both ends must lie in one served city. Orders wait for payment,
 * then for a courier, and move on as the courier comes, picks up and delivers (move(no)). Orders are registered
 * with SharedApi, whose pay (payments/drop_off), coupon, cancel and reimburse endpoints act on them.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FlashApi {

    private static final DateTimeFormatter SECOND = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** The states after payment, one courier step each, and the names of all states. */
    private static final String[] STEPS = {"prepending", "pending", "courier_arrived", "delivering", "completed"};
    private static final String[] NAMES = {"pending_pay", "待支付", "prepending", "待接单", "pending", "闪送员赶来中",
            "courier_arrived", "已到达取件", "delivering", "配送中", "completed", "已送达", "canceled", "已取消"};

    private final Backend backend;
    private final JsonObject seed = Backend.data("flash.json").getAsJsonObject();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final Map<String, Integer> owners = new LinkedHashMap<>();
    private int nextNo = 1;

    public FlashApi(Backend backend) {
        this.backend = backend;
        backend.on("POST", "api/v1/flash_orders/price", c -> {
            c.user();
            JsonObject amount = new JsonObject();
            amount.addProperty("amount", price(c.json.getAsJsonObject()));
            return amount;
        });
        backend.on("POST", "api/v1/flash_orders", this::create);
        backend.on("GET", "api/v1/flash_orders", this::list);
        backend.on("GET", "api/v1/flash_orders/:no", this::own);
        backend.on("DELETE", "api/v1/flash_orders/:no", c -> {
            JsonObject order = own(c);
            synchronized (order) {
                if (!backend.module(SharedApi.class).cancel(c.var("no"))) {
                    throw Backend.Reply.error(409, "订单当前状态不能取消");
                }
            }
            return null;
        });
    }

    // ==================== for other modules and tests ====================

    /** An order by its number, or null. */
    public synchronized JsonObject order(String no) {
        return orders.get(no);
    }

    /** The orders of a user, oldest first. */
    public synchronized List<JsonObject> orders(JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<String, JsonObject> e : orders.entrySet()) {
            if (owners.get(e.getKey()) == user.get("id").getAsInt()) {
                out.add(e.getValue());
            }
        }
        return out;
    }

    /** The courier's next step on a paid order: taken, arrived, picked up, delivered. */
    public synchronized void move(String no) {
        JsonObject order = orders.get(no);
        JsonObject service = order.getAsJsonObject("service_order");
        for (int i = 0; i < STEPS.length - 1; i++) {
            if (STEPS[i].equals(str(order, "state"))) {
                if (i == 0) {
                    JsonObject courier = seed.getAsJsonArray("couriers").get(nextNo % 2).getAsJsonObject();
                    service.addProperty("courier", str(courier, "name"));
                    service.addProperty("courier_mobile", str(courier, "mobile"));
                    service.addProperty("pickup_password", String.format("%04d", Math.abs(no.hashCode()) % 10000));
                }
                state(order, STEPS[i + 1]);
                if ("completed".equals(STEPS[i + 1])) {
                    order.addProperty("can_reimburse", true);
                    order.addProperty("can_disable", true);
                }
                return;
            }
        }
    }

    // ==================== price ====================

    /** Where an address of a served city lies: around the city's centre, by the address. */
    private double[] place(JsonObject end) {
        String city = str(end, "city");
        if (!seed.getAsJsonObject("cities").has(city)) {
            throw Backend.Reply.error(422, city + "暂未开通闪送服务");
        }
        JsonArray centre = seed.getAsJsonObject("cities").getAsJsonArray(city);
        int h = Math.abs(str(end, "address").hashCode());
        return new double[]{centre.get(0).getAsDouble() + (h % 200 - 100) / 2000.0,
                centre.get(1).getAsDouble() + (h / 200 % 200 - 100) / 2000.0};
    }

    /** Straight distance in km. */
    private static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    /** The fare without the tip: start price, each further km begun, each kg over the start weight; plus the tip. */
    private double price(JsonObject body) {
        JsonObject sender = body.getAsJsonObject("sender");
        JsonObject receiver = body.getAsJsonObject("receiver");
        if (!str(sender, "city").equals(str(receiver, "city"))) {
            throw Backend.Reply.error(422, "闪送仅限同城配送");
        }
        JsonObject fare = seed.getAsJsonObject("fare");
        double km = km(place(sender), place(receiver));
        int weight = (int) Double.parseDouble(str(body, "weight"));
        double amount = fare.get("start").getAsDouble()
                + Math.max(0, Math.ceil(km - fare.get("start_km").getAsDouble())) * fare.get("per_km").getAsDouble()
                + Math.max(0, weight - fare.get("start_kg").getAsInt()) * fare.get("per_kg").getAsDouble();
        return amount + body.get("addition").getAsDouble();
    }

    // ==================== orders ====================

    private synchronized Object create(Backend.Call c) {
        JsonObject user = c.user();
        JsonObject body = c.json.getAsJsonObject();
        double total = price(body);
        JsonObject sender = body.getAsJsonObject("sender");
        JsonObject receiver = body.getAsJsonObject("receiver");
        double[] from = place(sender);
        double[] to = place(receiver);
        JsonObject service = new JsonObject();
        service.addProperty("goods", str(body, "goods"));
        service.addProperty("weight", (int) Double.parseDouble(str(body, "weight")));
        service.addProperty("addition_amount", body.get("addition").getAsDouble());
        service.addProperty("cancel_fee", 0);
        service.addProperty("appoint_at", str(body, "appoint_at").isEmpty()
                ? LocalDateTime.now().format(SECOND) : str(body, "appoint_at"));
        for (String[] end : new String[][]{{"sender", "sender_"}, {"receiver", "receiver_"}}) {
            JsonObject e = body.getAsJsonObject(end[0]);
            service.addProperty(end[1] + "name", str(e, "name"));
            service.addProperty(end[1] + "mobile", str(e, "mobile"));
            service.addProperty(end[1] + "address", str(e, "address"));
        }
        service.addProperty("sender_lat", from[0]);
        service.addProperty("sender_lng", from[1]);
        service.addProperty("receiver_lat", to[0]);
        service.addProperty("receiver_lng", to[1]);
        for (String key : new String[]{"courier", "courier_mobile", "pickup_password", "failure_reason"}) {
            service.addProperty(key, "");
        }
        String no = "F" + (30000000 + nextNo++);
        JsonObject order = new JsonObject();
        order.addProperty("no", no);
        order.addProperty("pay_state", "pending");
        order.addProperty("pay_type_name", "");
        order.addProperty("reimburse_state", "");
        order.addProperty("can_reimburse", false);
        order.addProperty("can_disable", false);
        order.addProperty("approve_id", str(body, "approve_id"));
        order.addProperty("memo", str(body, "memo"));
        order.addProperty("memo_category", str(body, "memo_category"));
        order.addProperty("project_id", str(body, "project_id").isEmpty() ? 0 : Integer.parseInt(str(body, "project_id")));
        order.addProperty("project_name", "");
        order.addProperty("coupon_name", "");
        order.addProperty("coupon_amount", 0);
        order.addProperty("total_amount", total);
        order.addProperty("amount", total);
        order.addProperty("invoice_amount", 0);
        order.addProperty("created_at", LocalDateTime.now().format(SECOND));
        order.add("service_order", service);
        state(order, "pending_pay");
        orders.put(no, order);
        owners.put(no, user.get("id").getAsInt());
        backend.module(SharedApi.class).register(no, "FlashOrder", user, order, new SharedApi.Hooks() {
            @Override
            public void paid(JsonObject o, String channel, double amount, JsonObject coupon) {
                SharedApi.Hooks.super.paid(o, channel, amount, coupon);
                o.addProperty("amount", amount);
                o.addProperty("invoice_amount", amount);
                o.addProperty("pay_type_name", "Company".equals(channel) ? "企业支付" : channel);
                state(o, "prepending");
            }

            @Override
            public boolean cancel(JsonObject o) {
                String state = str(o, "state");
                if (!"pending_pay".equals(state) && !"prepending".equals(state)) {
                    return false;
                }
                state(o, "canceled");
                o.addProperty("can_disable", true);
                return true;
            }
        });
        return no;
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

    private static void state(JsonObject order, String state) {
        order.addProperty("state", state);
        for (int i = 0; i < NAMES.length; i += 2) {
            if (NAMES[i].equals(state)) {
                order.addProperty("state_name", NAMES[i + 1]);
            }
        }
    }

    private static String str(JsonObject o, String key) {
        return SharedApi.str(o, key);
    }
}
