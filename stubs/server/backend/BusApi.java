/*
 * Stand-in for the app's server: coach tickets (汽车票, part of backend.Backend). Departure cities and the
 * destinations reachable from one; the schedules of a route on a day made from its departures (data/bus.json),
 * with the seats left after the tickets sold; the check of a schedule before booking (sold out, sales closed
 * before departure); the faster-ticketing option and insurance products; orders that wait for payment, are
 * issued once paid (seat, gate and ticket numbers given on the next look), are cancelled or refunded; the order
 * list. Orders are registered with SharedApi, whose pay, cancel, remark and reimburse endpoints act on them.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BusApi {

    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter SECOND = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Backend backend;
    private final JsonObject seed = Backend.data("bus.json").getAsJsonObject();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    /** Tickets sold, by schedule number and day. */
    private final Map<String, Integer> sold = new HashMap<>();
    private int nextNo = 1;

    public BusApi(Backend backend) {
        this.backend = backend;
        backend.on("GET", "api/v1/bus/cities", this::cities);
        backend.on("GET", "api/v1/bus/schedules", c -> schedules(c.need("date"), c.need("from"), c.need("to")));
        backend.on("GET", "api/v1/bus/schedules/verify", this::verify);
        backend.on("GET", "api/v1/bus/revenues", c -> {
            route(c.need("departure"), c.need("destination"));
            return seed.get("revenues");
        });
        backend.on("POST", "api/v1/bus_orders", this::create);
        backend.on("GET", "api/v1/bus_orders", this::list);
        backend.on("GET", "api/v1/bus_orders/:no", c -> look(own(c)));
        backend.on("DELETE", "api/v1/bus_orders/:no", c -> {
            JsonObject order = own(c);
            synchronized (order) {
                if (!backend.module(SharedApi.class).cancel(str(order, "no"))) {
                    throw Backend.Reply.error(409, "订单当前状态不能取消");
                }
            }
            return null;
        });
        backend.on("POST", "api/v1/bus_orders/:no/refund", this::refund);
        backend.on("GET", "api/v1/bus_orders/:no/can_book", c -> {
            // the flash delivery detail asks the company's rule of its orders here too (FlashApi)
            if (backend.module(FlashApi.class) == null || backend.module(FlashApi.class).order(c.var("no")) == null) {
                own(c);
            }
            JsonObject rule = new JsonObject();
            rule.addProperty("can_book", true);
            return rule;
        });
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

    /** Tickets of a schedule (number, yyyy-MM-dd) sold at the station, not through the app. */
    public synchronized void sell(String scheduleNo, String day, int tickets) {
        sold.merge(scheduleNo + day, tickets, Integer::sum);
    }

    // ==================== cities, schedules ====================

    private JsonObject route(String from, String to) {
        for (JsonElement e : seed.getAsJsonArray("routes")) {
            JsonObject r = e.getAsJsonObject();
            if (str(r, "from").equals(from) && str(r, "to").equals(to)) {
                return r;
            }
        }
        throw Backend.Reply.error(404, "暂无" + from + "到" + to + "的班次");
    }

    /** Type 1: cities with departures; type 2: the destinations of from_name. */
    private JsonArray cities(Backend.Call c) {
        boolean destinations = "2".equals(c.need("type"));
        String from = c.param("from_name");
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("cities")) {
            JsonObject city = e.getAsJsonObject();
            boolean served = false;
            for (JsonElement r : seed.getAsJsonArray("routes")) {
                JsonObject route = r.getAsJsonObject();
                served |= destinations ? str(route, "from").equals(from) && str(route, "to").equals(str(city, "name"))
                        : str(route, "from").equals(str(city, "name"));
            }
            if (served) {
                JsonObject b = new JsonObject();
                b.add("CityCode", city.get("code"));
                b.add("Name", city.get("name"));
                b.add("EnName", city.get("pinyin"));
                b.add("ShortEnName", city.get("short"));
                b.addProperty("FirstEnName", str(city, "pinyin").substring(0, 1).toUpperCase());
                b.add("IsHot", city.get("hot"));
                out.add(b);
            }
        }
        return out;
    }

    /** The schedules of a route on a day; those departed or too close to departure are left out. */
    private synchronized JsonArray schedules(String date, String from, String to) {
        JsonObject route = route(from, to);
        LocalDate day = LocalDate.parse(date);
        JsonArray out = new JsonArray();
        int routeNo = 0;
        while (!seed.getAsJsonArray("routes").get(routeNo).equals(route)) {
            routeNo++;
        }
        int i = 0;
        for (JsonElement e : route.getAsJsonArray("departures")) {
            JsonArray d = e.getAsJsonArray();
            String scheduleNo = String.format("B%d%02d", routeNo + 1, ++i);
            LocalDateTime at = LocalDateTime.parse(date + " " + d.get(0).getAsString(), MINUTE);
            if (at.minusMinutes(seed.get("disable_minutes").getAsInt()).isBefore(LocalDateTime.now())) {
                continue;
            }
            JsonObject s = new JsonObject();
            s.addProperty("ScheduleNo", scheduleNo);
            s.addProperty("CoachNo", scheduleNo);
            s.add("Departure", route.get("from"));
            s.add("Destination", route.get("to"));
            s.add("DptStation", route.get("from_station"));
            s.add("ArrStation", route.get("to_station"));
            s.addProperty("DepartureDate", day.toString());
            s.add("DepartureTime", d.get(0));
            s.add("TicketPrice", route.get("price"));
            s.addProperty("TicketLeft", Math.max(0, d.get(2).getAsInt() - sold.getOrDefault(scheduleNo + day, 0)));
            s.add("ShiftType", d.get(1));
            s.addProperty("PeriodTime", route.get("minutes").getAsString());
            s.add("OrderTicketCount", seed.get("max_tickets"));
            s.addProperty("DisableBuyTicketMiniute", seed.get("disable_minutes").getAsString());
            s.add("service_price", seed.get("service_price"));
            out.add(s);
        }
        return out;
    }

    /** The schedule of a call's departure_at, departure, destination and schedule_no, or a 404 reply. */
    private JsonObject schedule(Backend.Call c) {
        String[] at = c.need("departure_at").split(" ");
        for (JsonElement e : schedules(at[0], c.need("departure"), c.need("destination"))) {
            JsonObject s = e.getAsJsonObject();
            if (str(s, "ScheduleNo").equals(c.need("schedule_no")) && str(s, "DepartureTime").equals(at[1])) {
                return s;
            }
        }
        throw Backend.Reply.error(404, "该班次已停止售票");
    }

    /** Code 200 for a sold-out schedule, as the app expects. */
    private synchronized JsonObject verify(Backend.Call c) {
        c.user();
        JsonObject s = schedule(c);
        if (s.get("TicketLeft").getAsInt() == 0) {
            throw Backend.Reply.error(200, "该班次余票不足，请选择其他班次");
        }
        JsonObject route = route(str(s, "Departure"), str(s, "Destination"));
        JsonObject v = new JsonObject();
        v.addProperty("is_success", s.get("TicketPrice").getAsDouble() == Double.parseDouble(c.need("price")));
        v.add("service_price", seed.get("service_price"));
        v.addProperty("can_refund", route.get("refundable").getAsBoolean() ? 1 : 0);
        v.add("refund_before_depart", seed.get("refund_minutes"));
        return v;
    }

    // ==================== orders ====================

    private synchronized JsonObject create(Backend.Call c) {
        JsonObject user = c.user();
        JsonObject s = schedule(c);
        JsonObject body = c.json.getAsJsonObject();
        JsonArray passengers = body.getAsJsonArray("passengers");
        if (passengers == null || passengers.size() == 0) {
            throw Backend.Reply.error(422, "请至少选择一位乘车人");
        }
        if (passengers.size() > s.get("OrderTicketCount").getAsInt()) {
            throw Backend.Reply.error(422, "每单最多购买" + s.get("OrderTicketCount").getAsInt() + "张车票");
        }
        if (passengers.size() > s.get("TicketLeft").getAsInt()) {
            throw Backend.Reply.error(422, "该班次余票不足");
        }
        JsonObject contact = body.getAsJsonObject("contact_info");
        if (!str(contact, "mobile").matches("1\\d{10}")) {
            throw Backend.Reply.error(422, "联系人手机号码格式不正确");
        }
        JsonArray revenues = new JsonArray();
        double revenueEach = 0;
        for (JsonElement e : body.getAsJsonArray("revenues")) {
            JsonObject wanted = e.getAsJsonObject();
            for (JsonElement r : seed.getAsJsonArray("revenues")) {
                JsonObject offered = r.getAsJsonObject();
                if ("BusSpeed".equals(str(wanted, "type")) ? str(offered, "type").equals("BusSpeed")
                        : str(offered, "product_id").equals(str(wanted, "product_id"))) {
                    revenues.add(offered);
                    revenueEach += offered.get("product_price").getAsDouble();
                }
            }
        }
        double price = s.get("TicketPrice").getAsDouble();
        double service = seed.get("service_price").getAsDouble();
        JsonArray tickets = new JsonArray();
        for (JsonElement e : passengers) {
            JsonObject p = e.getAsJsonObject();
            if (str(p, "name").isEmpty() || str(p, "id_no").isEmpty()) {
                throw Backend.Reply.error(422, "请完善乘车人的姓名和证件");
            }
            JsonObject passenger = p.deepCopy();
            passenger.addProperty("id_type_name", "1".equals(str(p, "id_type")) ? "身份证" : "其他证件");
            JsonObject t = new JsonObject();
            t.add("passenger", passenger);
            t.addProperty("ticket_no", "");
            t.addProperty("gate", "");
            t.addProperty("seat_no", "");
            t.addProperty("price", price);
            t.addProperty("service_price", service);
            t.add("revenues", revenues);
            tickets.add(t);
        }
        JsonObject route = route(str(s, "Departure"), str(s, "Destination"));
        LocalDateTime departAt = LocalDateTime.parse(c.need("departure_at"), MINUTE);
        JsonObject so = new JsonObject();
        so.add("departure", s.get("Departure"));
        so.add("destination", s.get("Destination"));
        so.add("dpt_station", s.get("DptStation"));
        so.add("arr_station", s.get("ArrStation"));
        so.addProperty("departure_at", departAt.format(MINUTE));
        so.add("schedule_no", s.get("ScheduleNo"));
        so.add("contacts", contact.get("name"));
        so.add("contact_id_no", contact.get("id_no"));
        so.add("contact_mobile", contact.get("mobile"));
        so.addProperty("can_refund", route.get("refundable").getAsBoolean());
        so.addProperty("refund_end_at", route.get("refundable").getAsBoolean()
                ? departAt.minusMinutes(seed.get("refund_minutes").getAsInt()).format(MINUTE) : "");
        so.add("tickets", tickets);
        double total = passengers.size() * (price + service + revenueEach);
        String no = "BUS" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%04d", nextNo++);
        JsonObject order = new JsonObject();
        order.addProperty("no", no);
        order.addProperty("state", "pending");
        order.addProperty("state_name", "待支付");
        order.addProperty("pay_state", "pending");
        order.addProperty("created_at", LocalDateTime.now().format(SECOND));
        order.addProperty("total_amount", total);
        order.addProperty("amount", total);
        order.addProperty("invoice_amount", 0);
        order.addProperty("coupon_name", "");
        order.addProperty("coupon_amount", 0);
        order.addProperty("pay_type_name", "");
        order.addProperty("memo_category", str(body, "memo_category"));
        order.addProperty("project_id", str(body, "project_id").isEmpty() ? 0 : Integer.parseInt(str(body, "project_id")));
        order.addProperty("project_name", "");
        order.addProperty("memo", str(body, "memo"));
        order.addProperty("approve_id", str(body, "approve_id"));
        order.addProperty("apply_invoice_state", "");
        order.addProperty("can_reimburse", false);
        order.addProperty("reimburse_state", "");
        order.addProperty("can_disable", false);
        order.add("service_order", so);
        orders.put(no, order);
        sold.merge(str(s, "ScheduleNo") + str(s, "DepartureDate"), passengers.size(), Integer::sum);
        backend.module(SharedApi.class).register(no, "BusOrder", user, order, new SharedApi.Hooks() {
            @Override
            public Double amountDue(JsonObject o) {
                return "pending".equals(str(o, "state")) ? o.get("total_amount").getAsDouble() : null;
            }

            @Override
            public void paid(JsonObject o, String channel, double amount, JsonObject coupon) {
                SharedApi.Hooks.super.paid(o, channel, amount, coupon);
                o.addProperty("amount", amount);
                o.addProperty("invoice_amount", amount);
                o.addProperty("pay_type_name", "Company".equals(channel) ? "企业支付" : channel);
                o.addProperty("state", "issuing");
                o.addProperty("state_name", "出票中");
            }

            @Override
            public boolean cancel(JsonObject o) {
                if (!"pending".equals(str(o, "state"))) {
                    return false;
                }
                o.addProperty("state", "canceled");
                o.addProperty("state_name", "已取消");
                o.addProperty("can_disable", true);
                giveBack(o);
                return true;
            }
        });
        return order;
    }

    /** The seats of an order go back on sale. */
    private void giveBack(JsonObject order) {
        JsonObject so = order.getAsJsonObject("service_order");
        String day = str(so, "departure_at").substring(0, 10);
        sold.merge(str(so, "schedule_no") + day, -so.getAsJsonArray("tickets").size(), Integer::sum);
    }

    /** An order as the detail screen sees it: one look after payment the tickets are issued. */
    private synchronized JsonObject look(JsonObject order) {
        if ("issuing".equals(str(order, "state")) && order.has("looked")) {
            int seat = 1;
            for (JsonElement e : order.getAsJsonObject("service_order").getAsJsonArray("tickets")) {
                JsonObject t = e.getAsJsonObject();
                t.addProperty("ticket_no", str(order, "no").substring(3) + seat);
                t.addProperty("gate", "3号检票口");
                t.addProperty("seat_no", String.valueOf(seat++ + 10));
            }
            order.addProperty("state", "issued");
            order.addProperty("state_name", "已出票");
            order.addProperty("can_reimburse", true);
            order.remove("looked");
        } else if ("issuing".equals(str(order, "state"))) {
            order.addProperty("looked", true);
        }
        JsonObject view = order.deepCopy();
        view.remove("looked");
        return view;
    }

    private synchronized JsonObject own(Backend.Call c) {
        JsonObject order = orders.get(c.var("no"));
        if (order == null || backend.module(SharedApi.class).order(c.var("no")).userId != c.user().get("id").getAsInt()) {
            throw Backend.Reply.error(404, "订单不存在");
        }
        return order;
    }

    /** Refunds an issued ticket before the refund deadline: the tickets, less a 10% fee, and the insurance back. */
    private synchronized Object refund(Backend.Call c) {
        JsonObject order = own(c);
        JsonObject so = order.getAsJsonObject("service_order");
        if (!"issued".equals(str(order, "state")) || !so.get("can_refund").getAsBoolean()) {
            throw Backend.Reply.error(409, "该订单不能在线退票");
        }
        if (LocalDateTime.parse(str(so, "refund_end_at"), MINUTE).isBefore(LocalDateTime.now())) {
            throw Backend.Reply.error(409, "已过最晚在线退票时间");
        }
        double tickets = 0;
        double insurance = 0;
        for (JsonElement e : so.getAsJsonArray("tickets")) {
            JsonObject t = e.getAsJsonObject();
            tickets += t.get("price").getAsDouble();
            for (JsonElement r : t.getAsJsonArray("revenues")) {
                if (!"BusSpeed".equals(str(r.getAsJsonObject(), "type"))) {
                    insurance += r.getAsJsonObject().get("product_price").getAsDouble();
                }
            }
        }
        double ticketBack = Math.round(tickets * 0.9 * 100) / 100.0;
        so.addProperty("actual_refund_ticket_amount", ticketBack);
        so.addProperty("refund_insurance_amount", insurance);
        so.addProperty("refund_total_amount", ticketBack + insurance);
        so.addProperty("refund_reason", c.need("refund_reason"));
        order.addProperty("state", "refunded");
        order.addProperty("state_name", "已退票");
        giveBack(order);
        return null;
    }

    private synchronized JsonArray list(Backend.Call c) {
        return backend.module(SharedApi.class).list(c, orders.values());
    }

    private static String str(JsonObject o, String key) {
        return SharedApi.str(o, key);
    }
}
