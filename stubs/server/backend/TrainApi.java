/*
 * Stand-in for the app's server: train tickets (part of backend.Backend). Stations and a seed schedule
 * (data/train.json) from which the trains of an asked route and day are made, with prices and seats left;
 * insurance and service fee; orders (booked, paid, cancelled, refunded, changed) and grab orders, with their
 * lists. Seats that orders hold are taken from the seats left.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TrainApi {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HH:mm");
    /** Tickets are sold this many days ahead (today included); later days are not yet on sale. */
    private static final int SALE_DAYS = 30;
    /** Grab fee per ticket, as the grab rules and the pay tip show it. */
    public static final double GRAB_FEE = 30;
    /** Service charge per changed ticket. */
    public static final double CHANGE_FEE = 5;
    /** Seats that the company's ticket rule leaves to an approval. */
    private static final Set<String> APPROVAL_SEATS = new LinkedHashSet<>(Arrays.asList("businessseat", "specialseat"));
    private static final Map<String, String> SEAT_NAMES = new LinkedHashMap<>();

    static {
        String[] names = {"businessseat", "商务座", "specialseat", "特等座", "firstseat", "一等座", "secondseat", "二等座",
                "softseat", "软座", "hardseat", "硬座", "hardsleepermid", "硬卧", "softsleeperdown", "软卧", "noseat", "无座"};
        for (int i = 0; i < names.length; i += 2) {
            SEAT_NAMES.put(names[i], names[i + 1]);
        }
    }

    /** An order and what the server keeps about it besides its JSON. */
    private static final class Order {
        final JsonObject json;
        final int userId;
        final boolean grab;
        /** Grab orders: the candidate days (the first is train_at), train numbers and seat codes, main first. */
        final List<String> days = new ArrayList<>();
        final List<String> trainNos = new ArrayList<>();
        final List<String> seatCodes = new ArrayList<>();
        /** Grab orders: the route asked (city or station names). */
        String from;
        String to;
        /** Held seats: train no|day|seat code, and how many. */
        String hold;
        int holdCount;

        Order(JsonObject json, int userId, boolean grab) {
            this.json = json;
            this.userId = userId;
            this.grab = grab;
        }

        JsonObject service() {
            return json.getAsJsonObject("service_order");
        }

        JsonArray tickets() {
            return service().getAsJsonArray("tickets");
        }

        String state() {
            return json.get("state").getAsString();
        }
    }

    private final Backend backend;
    private final JsonObject seed;
    private final Map<String, JsonObject> stations = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    /** Seats held by orders, by train no|day|seat code. */
    private final Map<String, Integer> held = new HashMap<>();
    private int nextNo = 1;
    private int nextTicket = 1;

    public TrainApi(Backend backend) {
        this.backend = backend;
        seed = Backend.data("train.json").getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("stations")) {
            stations.put(e.getAsJsonObject().get("code").getAsString(), e.getAsJsonObject());
        }
        backend.on("GET", "api/v1/train/stations", c -> stationList(false, 0));
        backend.on("GET", "api/v1/train/stations/hot", c -> stationList(true, Integer.parseInt(c.need("limit"))));
        backend.on("GET", "api/v1/train/tickets", c -> search(c.need("from"), c.need("to"), c.need("date")));
        backend.on("GET", "api/v1/train/insurances", c -> seed.get("insurances"));
        backend.on("GET", "api/v1/service_fees", this::serviceFee);
        backend.on("POST", "api/v1/train/orders", this::book);
        backend.on("POST", "api/v1/train/grab_orders", this::grab);
        backend.on("GET", "api/v1/train/orders", this::list);
        backend.on("GET", "api/v1/train/orders/:no", c -> view(own(c)));
        backend.on("GET", "api/v1/train/orders/:no/can_book", this::canBook);
        backend.on("DELETE", "api/v1/train/orders/:no/grab_ticket", this::cancelGrab);
        backend.on("POST", "api/v1/train/orders/:no/tickets/:id/refund", this::refund);
        backend.on("POST", "api/v1/service_orders/:no/:id", this::change);
    }

    // ==================== stations and trains ====================

    private JsonArray stationList(boolean hot, int limit) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject s : stations.values()) {
            if (!hot || s.get("hot").getAsInt() == 1) {
                list.add(s);
            }
        }
        if (hot) {
            list.sort((a, b) -> a.get("priority").getAsInt() - b.get("priority").getAsInt());
            list = list.subList(0, Math.min(limit, list.size()));
        }
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return out;
    }

    /** The station codes a name stands for: all stations of a city, or the station of that name. */
    private Set<String> codesOf(String name) {
        Set<String> codes = new LinkedHashSet<>();
        for (JsonObject s : stations.values()) {
            if (s.get("city").getAsString().equals(name)) {
                codes.add(s.get("code").getAsString());
            }
        }
        if (codes.isEmpty()) {
            for (JsonObject s : stations.values()) {
                if (s.get("name").getAsString().equals(name) || s.get("code").getAsString().equals(name)) {
                    codes.add(s.get("code").getAsString());
                }
            }
        }
        return codes;
    }

    /** The trains between two places (city or station names, or station codes) on a day (yyyyMMdd), by departure. */
    public synchronized JsonObject search(String from, String to, String day) {
        LocalDate date = LocalDate.parse(day, DAY);
        List<JsonObject> trains = trains(codesOf(from), codesOf(to), date);
        JsonObject list = new JsonObject();
        list.addProperty("queryKey", "Q" + day + Integer.toHexString((from + "|" + to).hashCode()));
        JsonArray all = new JsonArray();
        Set<String> froms = new LinkedHashSet<>();
        Set<String> tos = new LinkedHashSet<>();
        for (JsonObject t : trains) {
            all.add(t);
            froms.add(t.get("fromStation").getAsString());
            tos.add(t.get("toStation").getAsString());
        }
        list.add("trains", all);
        list.add("froms", Backend.GSON.toJsonTree(froms));
        list.add("tos", Backend.GSON.toJsonTree(tos));
        return list;
    }

    private List<JsonObject> trains(Set<String> from, Set<String> to, LocalDate date) {
        List<JsonObject> out = new ArrayList<>();
        if (date.isBefore(LocalDate.now())) {
            return out;
        }
        for (JsonElement e : seed.getAsJsonArray("lines")) {
            JsonObject line = e.getAsJsonObject();
            JsonArray stops = line.getAsJsonArray("stops");
            int n = stops.size();
            JsonArray last = stops.get(n - 1).getAsJsonArray();
            for (boolean down : new boolean[]{true, false}) {
                for (int i = 0; i < n; i++) {
                    for (int j = i + 1; j < n; j++) {
                        // up trains run the stops backwards: km and minutes count from the last stop
                        JsonArray a = stops.get(down ? i : n - 1 - i).getAsJsonArray();
                        JsonArray b = stops.get(down ? j : n - 1 - j).getAsJsonArray();
                        if (!from.contains(a.get(0).getAsString()) || !to.contains(b.get(0).getAsString())) {
                            continue;
                        }
                        int kmA = down ? a.get(1).getAsInt() : last.get(1).getAsInt() - a.get(1).getAsInt();
                        int kmB = down ? b.get(1).getAsInt() : last.get(1).getAsInt() - b.get(1).getAsInt();
                        int minA = down ? a.get(2).getAsInt() : last.get(2).getAsInt() - a.get(2).getAsInt();
                        int minB = down ? b.get(2).getAsInt() : last.get(2).getAsInt() - b.get(2).getAsInt();
                        for (JsonElement d : line.getAsJsonArray(down ? "down" : "up")) {
                            out.add(train(line, d.getAsJsonArray(), a.get(0).getAsString(), b.get(0).getAsString(),
                                    kmB - kmA, minA, minB - minA, date));
                        }
                    }
                }
            }
        }
        out.sort((x, y) -> x.get("fromTime").getAsString().compareTo(y.get("fromTime").getAsString()));
        return out;
    }

    private JsonObject train(JsonObject line, JsonArray departure, String fromCode, String toCode, int km, int offset,
                             int minutes, LocalDate date) {
        String trainNo = departure.get(0).getAsString();
        LocalTime start = LocalTime.parse(departure.get(1).getAsString()).plusMinutes(offset);
        JsonObject t = new JsonObject();
        t.addProperty("trainNo", trainNo);
        t.addProperty("trainClass", line.get("class").getAsString());
        t.addProperty("trainCategory", line.get("category").getAsInt());
        t.addProperty("fromStation", stations.get(fromCode).get("name").getAsString());
        t.addProperty("fromStationCode", fromCode);
        t.addProperty("toStation", stations.get(toCode).get("name").getAsString());
        t.addProperty("toStationCode", toCode);
        t.addProperty("fromTime", start.format(HHMM));
        t.addProperty("toTime", start.plusMinutes(minutes).format(HHMM));
        t.addProperty("runTimeSpan", String.valueOf(minutes));
        long ahead = ChronoUnit.DAYS.between(LocalDate.now(), date);
        LocalDateTime leaves = date.atTime(start);
        int saleFlag = ahead >= SALE_DAYS ? 2 : leaves.isAfter(LocalDateTime.now()) ? 0 : 1;
        t.addProperty("saleFlag", saleFlag);
        t.addProperty("saleDateTime", saleFlag == 2 ? date.minusDays(SALE_DAYS - 1).format(DATE) + " 08:00:00" : "");
        t.addProperty("bookState", 1);
        t.addProperty("note", "");
        JsonObject tickets = new JsonObject();
        for (Map.Entry<String, JsonElement> r : seed.getAsJsonObject("rates").getAsJsonObject(line.get("class").getAsString()).entrySet()) {
            JsonObject seat = new JsonObject();
            seat.addProperty("seatName", SEAT_NAMES.get(r.getKey()));
            double up = 0, mid = 0, down = 0, price;
            if (r.getValue().isJsonArray()) {
                up = yuan(km * r.getValue().getAsJsonArray().get(0).getAsDouble());
                mid = yuan(km * r.getValue().getAsJsonArray().get(1).getAsDouble());
                down = yuan(km * r.getValue().getAsJsonArray().get(2).getAsDouble());
                price = r.getKey().endsWith("mid") ? mid : down;
            } else {
                price = yuan(km * r.getValue().getAsDouble());
            }
            seat.addProperty("price", price);
            seat.addProperty("seats", seatsLeft(trainNo, date.format(DAY), r.getKey()));
            seat.addProperty("upPrice", up);
            seat.addProperty("midPrice", mid);
            seat.addProperty("downPrice", down);
            tickets.add(r.getKey(), seat);
        }
        t.add("tickets", tickets);
        return t;
    }

    /** To half a yuan, as railway fares are. */
    private static double yuan(double amount) {
        return Math.round(amount * 2) / 2.0;
    }

    /** Seats the railway still offers (a fixed share per train, day and seat), less those orders hold. */
    private int seatsLeft(String trainNo, String day, String code) {
        int h = Math.floorMod((trainNo + "|" + day + "|" + code).hashCode(), 100);
        int offered = h < 12 ? 0 : h < 22 ? h - 11 : h + 10;
        return Math.max(0, offered - held.getOrDefault(trainNo + "|" + day + "|" + code, 0));
    }

    /** The train of that number between two stations (codes or names) on a day, or null. */
    private JsonObject findTrain(String from, String to, String trainNo, String day) {
        for (JsonObject t : trains(codesOf(from), codesOf(to), LocalDate.parse(day, DAY))) {
            if (t.get("trainNo").getAsString().equals(trainNo)) {
                return t;
            }
        }
        return null;
    }

    private void hold(Order order, String key, int seats) {
        order.hold = key;
        order.holdCount = seats;
        held.merge(key, seats, Integer::sum);
    }

    /** Gives back seats an order holds (all of them when more than it holds). */
    private void release(Order order, int seats) {
        int n = Math.min(seats, order.holdCount);
        if (order.hold != null && n > 0) {
            held.merge(order.hold, -n, Integer::sum);
            order.holdCount -= n;
        }
    }

    private Object serviceFee(Backend.Call c) {
        c.user();
        JsonObject result = new JsonObject();
        // the company charges its service fee itself, so no priority service is offered in place of insurance
        result.addProperty("check_service_fee", true);
        JsonArray fees = new JsonArray();
        if ("train_order".equals(c.param("service_type"))) {
            JsonObject fee = new JsonObject();
            fee.addProperty("pay_type", "Company");
            fee.addProperty("amount", 5);
            fees.add(fee);
        }
        result.add("service_fee", fees);
        return result;
    }

    // ==================== orders ====================

    private Object book(Backend.Call c) {
        JsonObject user = c.user();
        JsonObject body = c.json.getAsJsonObject();
        synchronized (this) {
            String day = c.need("train_at");
            String trainNo = c.need("train_no");
            JsonObject train = findTrain(c.need("from_station"), c.need("to_station"), trainNo, day);
            if (train == null || train.get("saleFlag").getAsInt() != 0) {
                throw Backend.Reply.error(30001, "该车次暂不可预订，请重新查询");
            }
            String code = c.need("seat_class");
            JsonObject seat = train.getAsJsonObject("tickets").getAsJsonObject(code);
            JsonArray passengers = passengers(body);
            if (seat == null) {
                throw Backend.Reply.error(30002, "该车次没有所选坐席");
            }
            if (seat.get("seats").getAsInt() < passengers.size()) {
                throw Backend.Reply.error(30003, "余票不足，请选择其他车次或坐席");
            }
            for (JsonElement p : passengers) {
                String idNo = str(p.getAsJsonObject(), "id_no");
                for (Order o : orders.values()) {
                    if (!o.grab && active(o) && trainNo.equals(str(o.service(), "train_no"))
                            && o.service().get("departure_at").getAsString().startsWith(LocalDate.parse(day, DAY).format(DATE))
                            && holdsTicketOf(o, idNo)) {
                        throw Backend.Reply.error(30004, p.getAsJsonObject().get("name").getAsString() + "已购买同一日期同一车次的车票");
                    }
                }
            }
            Order order = newOrder(user, body, false);
            setTrip(order, train, day);
            double insurance = addTickets(order, passengers, seat.get("price").getAsDouble(), code);
            setAmounts(order, seat.get("price").getAsDouble() * passengers.size(), insurance);
            hold(order, trainNo + "|" + day + "|" + code, passengers.size());
            return order.json;
        }
    }

    private Object grab(Backend.Call c) {
        JsonObject user = c.user();
        JsonObject body = c.json.getAsJsonObject();
        synchronized (this) {
            JsonArray passengers = passengers(body);
            Order order = newOrder(user, body, true);
            order.from = c.need("from_station");
            order.to = c.need("to_station");
            order.days.add(c.need("train_at"));
            for (String d : String.valueOf(c.param("grab_train_at")).split(",")) {
                if (d.trim().length() == 8) {
                    order.days.add(d.trim());
                }
            }
            addChoices(body.getAsJsonArray("train_no"), order.trainNos, "");
            addChoices(body.getAsJsonArray("seat_class"), order.seatCodes, "category");
            if (order.trainNos.isEmpty() || order.seatCodes.isEmpty()) {
                throw Backend.Reply.error(30005, "请选择车次和坐席");
            }
            // the highest fare of the chosen trains and seats is paid first (a sleeper at its lower berth)
            JsonObject main = null;
            double top = 0;
            for (String trainNo : order.trainNos) {
                JsonObject t = findTrain(order.from, order.to, trainNo, order.days.get(0));
                if (t == null) {
                    throw Backend.Reply.error(30001, trainNo + "次列车不存在，请重新查询");
                }
                if (Duration.between(LocalDateTime.now(), departure(t, order.days.get(0))).toMinutes() <= 180) {
                    throw Backend.Reply.error(30006, trainNo + "次发车时间距当前时间不足3小时，无法抢票");
                }
                main = main == null ? t : main;
                for (String code : order.seatCodes) {
                    JsonObject seat = t.getAsJsonObject("tickets").getAsJsonObject(code);
                    if (seat != null) {
                        top = Math.max(top, Math.max(seat.get("price").getAsDouble(), seat.get("downPrice").getAsDouble()));
                    }
                }
            }
            setTrip(order, main, order.days.get(0));
            JsonArray trainChoices = new JsonArray();
            for (String no : order.trainNos) {
                trainChoices.add(choice(no, no, no.equals(order.trainNos.get(0))));
            }
            JsonArray seatChoices = new JsonArray();
            for (String code : order.seatCodes) {
                seatChoices.add(choice(code, SEAT_NAMES.getOrDefault(code, code), code.equals(order.seatCodes.get(0))));
            }
            order.service().add("grab_train_no", trainChoices);
            order.service().add("grab_seat_category", seatChoices);
            double insurance = addTickets(order, passengers, top, order.seatCodes.get(0));
            setAmounts(order, top * passengers.size(), insurance);
            order.json.addProperty("total_amount", order.json.get("total_amount").getAsDouble() + GRAB_FEE * passengers.size());
            order.json.addProperty("amount", order.json.get("total_amount").getAsDouble());
            return order.json;
        }
    }

    /** The main choice first, then the others in their order. */
    private static void addChoices(JsonArray items, List<String> out, String key) {
        if (items == null) {
            return;
        }
        for (JsonElement e : items) {
            JsonObject o = e.getAsJsonObject();
            String value = str(o, key).isEmpty() ? str(o, "name") : str(o, key);
            if (o.has("main") && o.get("main").getAsBoolean()) {
                out.add(0, value);
            } else {
                out.add(value);
            }
        }
    }

    private static JsonObject choice(String name, String text, boolean main) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("text", text);
        o.addProperty("main", main);
        return o;
    }

    private static JsonArray passengers(JsonObject body) {
        JsonArray passengers = body.getAsJsonArray("passengers");
        if (passengers == null || passengers.size() == 0) {
            throw Backend.Reply.error(30007, "请添加乘车人");
        }
        if (passengers.size() > 5) {
            throw Backend.Reply.error(30008, "单次订单最多允许添加5个乘客");
        }
        return passengers;
    }

    /** A new order waiting for payment, kept here and in the shared registry (remarks, cancelling, payment, coupons). */
    private Order newOrder(JsonObject user, JsonObject body, boolean grab) {
        LocalDateTime now = LocalDateTime.now();
        JsonObject o = new JsonObject();
        o.addProperty("no", String.format("E%09d", 100000000 + nextNo++));
        setState(o, "prepending");
        o.addProperty("pay_state", "pending");
        o.addProperty("created_at", now.format(MINUTE));
        o.addProperty("approve_id", str(body, "approve_id"));
        o.addProperty("coupon_name", "");
        o.addProperty("coupon_amount", 0);
        o.addProperty("service_amount", 0);
        o.addProperty("invoice_amount", 0);
        o.addProperty("memo", str(body, "memo"));
        o.addProperty("memo_category", str(body, "memo_category"));
        o.addProperty("project_id", str(body, "project_id").isEmpty() ? 0 : Integer.parseInt(str(body, "project_id")));
        o.addProperty("project_name", "");
        o.addProperty("show_dialog", false);
        JsonObject service = new JsonObject();
        service.addProperty("order_type", grab ? 2 : 0);
        JsonObject contact = body.getAsJsonObject("contact_info");
        service.addProperty("contacts", contact == null ? "" : str(contact, "name"));
        service.addProperty("contact_mobile", contact == null ? "" : str(contact, "mobile"));
        // a grab order is paid within 20 minutes, a booking within 30
        service.addProperty("expired_at", now.plusMinutes(grab ? 20 : 30).format(MINUTE));
        service.addProperty("change_service_charge", 0);
        service.add("tickets", new JsonArray());
        o.add("service_order", service);
        Order order = new Order(o, user.get("id").getAsInt(), grab);
        orders.put(o.get("no").getAsString(), order);
        backend.module(SharedApi.class).register(o.get("no").getAsString(), "TrainOrder", user, o, hooks);
        return order;
    }

    private static LocalDateTime departure(JsonObject train, String day) {
        return LocalDate.parse(day, DAY).atTime(LocalTime.parse(train.get("fromTime").getAsString()));
    }

    private void setTrip(Order order, JsonObject train, String day) {
        JsonObject s = order.service();
        LocalDateTime leaves = departure(train, day);
        int minutes = Integer.parseInt(train.get("runTimeSpan").getAsString());
        s.addProperty("train_no", train.get("trainNo").getAsString());
        s.addProperty("from_station", train.get("fromStation").getAsString());
        s.addProperty("to_station", train.get("toStation").getAsString());
        s.addProperty("departure_city_name", stations.get(train.get("fromStationCode").getAsString()).get("city").getAsString());
        s.addProperty("arrival_city_name", stations.get(train.get("toStationCode").getAsString()).get("city").getAsString());
        s.addProperty("departure_at", leaves.format(MINUTE));
        s.addProperty("arrival_at", leaves.plusMinutes(minutes).format(MINUTE));
        s.addProperty("run_time_span", minutes);
    }

    /** Adds a ticket per passenger; returns the insurance price per ticket. */
    private double addTickets(Order order, JsonArray passengers, double price, String code) {
        double insurancePrice = 0;
        for (JsonElement e : passengers) {
            JsonObject p = e.getAsJsonObject();
            JsonObject passenger = new JsonObject();
            passenger.addProperty("name", str(p, "name"));
            passenger.addProperty("passenger_type", "2".equals(str(p, "passenger_type")) ? 2 : 1);
            passenger.addProperty("sex", str(p, "sex"));
            passenger.addProperty("birthday", str(p, "birthday"));
            passenger.addProperty("id_type", str(p, "id_type").isEmpty() ? "1" : str(p, "id_type"));
            passenger.addProperty("id_type_name", "1".equals(passenger.get("id_type").getAsString()) ? "二代身份证" : "其他证件");
            // the grab form sends the number under an empty key
            passenger.addProperty("id_no", str(p, "id_no").isEmpty() ? str(p, "") : str(p, "id_no"));
            if (passenger.get("name").getAsString().isEmpty() || passenger.get("id_no").getAsString().isEmpty()) {
                throw Backend.Reply.error(30009, "乘车人信息不完整");
            }
            JsonObject ticket = ticket(price, code, passenger);
            for (JsonElement i : seed.getAsJsonArray("insurances")) {
                if (i.getAsJsonObject().get("pub_pid").getAsString().equals(str(p, "insure_id"))) {
                    JsonObject insurance = new JsonObject();
                    insurance.addProperty("insure_name", i.getAsJsonObject().get("insure_name").getAsString());
                    insurancePrice = Double.parseDouble(i.getAsJsonObject().get("insure_unit_price").getAsString());
                    insurance.addProperty("price", insurancePrice);
                    ticket.add("insurance", insurance);
                }
            }
            order.tickets().add(ticket);
        }
        return insurancePrice;
    }

    private JsonObject ticket(double price, String code, JsonObject passenger) {
        JsonObject ticket = new JsonObject();
        ticket.addProperty("id", String.valueOf(nextTicket++));
        ticket.addProperty("price", price);
        ticket.addProperty("seat_no", "");
        ticket.addProperty("seat_category_name", SEAT_NAMES.getOrDefault(code, code));
        ticket.addProperty("state", "");
        ticket.addProperty("state_name", "");
        ticket.add("passenger", passenger);
        return ticket;
    }

    private static void setAmounts(Order order, double tickets, double insurancePerTicket) {
        double total = tickets + insurancePerTicket * order.tickets().size();
        order.json.addProperty("order_amount", tickets);
        order.json.addProperty("total_amount", total);
        order.json.addProperty("amount", total);
    }

    private static final String[][] STATE_NAMES = {{"prepending", "待支付"}, {"grabing", "抢票中"}, {"issued", "已出票"},
            {"canceled", "已取消"}, {"expired", "已过期"}, {"all_refund", "已退票"}, {"refunded", "已退票"},
            {"rescheduling", "改签中"}, {"rescheduled", "已改签"}};

    private static void setState(JsonObject o, String state) {
        o.addProperty("state", state);
        for (String[] s : STATE_NAMES) {
            if (s[0].equals(state)) {
                o.addProperty("state_name", s[1]);
            }
        }
        o.addProperty("can_disable", "prepending".equals(state));
    }

    private static boolean active(Order o) {
        return !Arrays.asList("canceled", "expired", "all_refund").contains(o.state());
    }

    private static boolean holdsTicketOf(Order o, String idNo) {
        for (JsonElement t : o.tickets()) {
            JsonObject ticket = t.getAsJsonObject();
            if (idNo.equals(str(ticket.getAsJsonObject("passenger"), "id_no"))
                    && !Arrays.asList("refunded", "rescheduled").contains(str(ticket, "state"))) {
                return true;
            }
        }
        return false;
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    /** The caller's order of the path's number; 404 for another's or none. */
    private Order own(Backend.Call c) {
        Order order;
        synchronized (this) {
            order = orders.get(c.var("no"));
        }
        if (order == null || order.userId != c.user().get("id").getAsInt()) {
            throw Backend.Reply.error(404, "订单不存在");
        }
        return order;
    }

    /** An order as the app reads it, brought up to date first: time-outs, grabbing, refund estimates. */
    private synchronized JsonObject view(Order order) {
        LocalDateTime now = LocalDateTime.now();
        if ("prepending".equals(order.state())
                && LocalDateTime.parse(order.service().get("expired_at").getAsString(), MINUTE).isBefore(now)) {
            release(order, Integer.MAX_VALUE);
            restoreOrigin(order);
            setState(order.json, "expired");
        }
        if ("grabing".equals(order.state())) {
            tryGrab(order);
        }
        LocalDateTime leaves = LocalDateTime.parse(order.service().get("departure_at").getAsString(), MINUTE);
        for (JsonElement e : order.tickets()) {
            JsonObject t = e.getAsJsonObject();
            double fee = refundFee(t.get("price").getAsDouble(), Duration.between(now, leaves).toMinutes());
            t.addProperty("estimate_refund_service_charge", fee);
            t.addProperty("estimate_refund_price", t.get("price").getAsDouble() - fee);
        }
        return order.json;
    }

    /**
     * The railway's refund fee for a ticket refunded this many minutes before departure: none more than 15 days
     * before, 5% from 48 hours, 10% from 24 hours, 20% within 24 hours; to half a yuan, at least 2 yuan.
     */
    public static double refundFee(double price, long minutesBefore) {
        double rate = minutesBefore > 15 * 24 * 60 ? 0 : minutesBefore >= 48 * 60 ? 0.05 : minutesBefore >= 24 * 60 ? 0.1 : 0.2;
        return rate == 0 ? 0 : Math.min(price, Math.max(2, yuan(price * rate)));
    }

    private Object list(Backend.Call c) {
        int userId = c.user().get("id").getAsInt();
        boolean grabOnly = "grab".equals(c.param("type"));
        boolean hidden = "true".equals(c.param("hidden"));
        String keyword = c.param("keyword") == null ? "" : c.param("keyword").trim();
        int page = Integer.parseInt(c.need("page"));
        int perPage = Integer.parseInt(c.need("per_page"));
        List<JsonObject> found = new ArrayList<>();
        List<Order> all;
        synchronized (this) {
            all = new ArrayList<>(orders.values());
        }
        Collections.reverse(all);
        for (Order o : all) {
            if (o.userId != userId || (grabOnly && !o.grab)) {
                continue;
            }
            JsonObject json = view(o);
            if (hidden && Arrays.asList("canceled", "expired", "issue_failed").contains(o.state())) {
                continue;
            }
            if (keyword.isEmpty() || matches(o, keyword)) {
                found.add(json);
            }
        }
        JsonArray out = new JsonArray();
        found.stream().skip((long) (page - 1) * perPage).limit(perPage).forEach(out::add);
        return out;
    }

    private static boolean matches(Order o, String keyword) {
        JsonObject s = o.service();
        if (o.json.get("no").getAsString().contains(keyword) || str(s, "train_no").equalsIgnoreCase(keyword)
                || str(s, "from_station").contains(keyword) || str(s, "to_station").contains(keyword)) {
            return true;
        }
        for (JsonElement t : o.tickets()) {
            if (str(t.getAsJsonObject().getAsJsonObject("passenger"), "name").contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private Object canBook(Backend.Call c) {
        own(c);
        JsonObject rule = new JsonObject();
        boolean ok = true;
        for (String seat : c.need("seat").split(",")) {
            ok &= !APPROVAL_SEATS.contains(seat.trim());
        }
        rule.addProperty("can_book", ok);
        return rule;
    }

    private Object cancelGrab(Backend.Call c) {
        Order order = own(c);
        synchronized (this) {
            if (!order.grab || !Arrays.asList("prepending", "grabing").contains(order.state())) {
                throw Backend.Reply.error(30010, "当前订单状态不能取消抢票");
            }
            setState(order.json, "canceled");
            backend.module(SharedApi.class).tell(c.var("no"), "已取消");
            return null;
        }
    }

    private Object refund(Backend.Call c) {
        Order order = own(c);
        synchronized (this) {
            JsonObject ticket = ticketOf(order, c.var("id"));
            if (!"issued".equals(str(ticket, "state"))) {
                throw Backend.Reply.error(30011, "该车票当前不能退票");
            }
            long before = Duration.between(LocalDateTime.now(),
                    LocalDateTime.parse(order.service().get("departure_at").getAsString(), MINUTE)).toMinutes();
            if (before < 40) {
                throw Backend.Reply.error(30012, "距离发车已不足40分钟，请到车站窗口办理退票");
            }
            double fee = refundFee(ticket.get("price").getAsDouble(), before);
            setState(ticket, "refunded");
            ticket.addProperty("refund_reason", c.need("refund_reason"));
            ticket.addProperty("refund_price", ticket.get("price").getAsDouble() - fee);
            release(order, 1);
            boolean all = true;
            for (JsonElement t : order.tickets()) {
                all &= !"issued".equals(str(t.getAsJsonObject(), "state")) && !"rescheduling".equals(str(t.getAsJsonObject(), "state"));
            }
            if (all) {
                setState(order.json, "all_refund");
            }
            return null;
        }
    }

    private static JsonObject ticketOf(Order order, String id) {
        for (JsonElement t : order.tickets()) {
            if (str(t.getAsJsonObject(), "id").equals(id)) {
                return t.getAsJsonObject();
            }
        }
        throw Backend.Reply.error(404, "车票不存在");
    }

    /** A change (改签) of one ticket to another train: a new order of type 1 to pay, the old ticket waits for it. */
    private Object change(Backend.Call c) {
        Order old = own(c);
        synchronized (this) {
            JsonObject ticket = ticketOf(old, c.var("id"));
            if (old.json.getAsJsonObject("service_order").get("order_type").getAsInt() == 1) {
                throw Backend.Reply.error(30013, "一张车票只能办理一次改签");
            }
            if (!"issued".equals(str(ticket, "state"))) {
                throw Backend.Reply.error(30014, "该车票当前不能改签");
            }
            String day = c.need("train_at");
            JsonObject train = findTrain(c.need("from_station"), c.need("to_station"), c.need("train_no"), day);
            if (train == null || train.get("saleFlag").getAsInt() != 0) {
                throw Backend.Reply.error(30001, "该车次暂不可预订，请重新查询");
            }
            String code = c.need("seat_class");
            JsonObject seat = train.getAsJsonObject("tickets").getAsJsonObject(code);
            if (seat == null || seat.get("seats").getAsInt() < 1) {
                throw Backend.Reply.error(30003, "余票不足，请选择其他车次或坐席");
            }
            JsonObject body = new JsonObject();
            body.addProperty("approve_id", str(old.json, "approve_id"));
            JsonObject contact = new JsonObject();
            contact.addProperty("name", str(old.service(), "contacts"));
            contact.addProperty("mobile", str(old.service(), "contact_mobile"));
            body.add("contact_info", contact);
            Order order = newOrder(c.user(), body, false);
            order.service().addProperty("order_type", 1);
            setTrip(order, train, day);
            JsonObject fresh = ticket(seat.get("price").getAsDouble(), code, ticket.getAsJsonObject("passenger").deepCopy());
            fresh.add("origin_ticket", ticket.deepCopy());
            fresh.addProperty("origin_order", str(old.json, "no"));
            order.tickets().add(fresh);
            order.service().addProperty("change_service_charge", CHANGE_FEE);
            order.json.addProperty("order_amount", seat.get("price").getAsDouble());
            order.json.addProperty("total_amount", seat.get("price").getAsDouble() + CHANGE_FEE);
            order.json.addProperty("amount", seat.get("price").getAsDouble() + CHANGE_FEE);
            hold(order, train.get("trainNo").getAsString() + "|" + day + "|" + code, 1);
            setState(ticket, "rescheduling");
            return order.json;
        }
    }
    // ==================== payment and cancelling (from the shared endpoints) ====================

    /** What the shared pay and cancel endpoints do to a train order (remarks keep the common fields). */
    private final SharedApi.Hooks hooks = new SharedApi.Hooks() {
        @Override
        public Double amountDue(JsonObject order) {
            synchronized (TrainApi.this) {
                JsonObject o = view(orders.get(order.get("no").getAsString()));
                return "prepending".equals(o.get("state").getAsString()) ? o.get("total_amount").getAsDouble() : null;
            }
        }

        /** Tickets are issued, or, for a grab order, grabbing starts. */
        @Override
        public void paid(JsonObject order, String channel, double amount, JsonObject coupon) {
            SharedApi.Hooks.super.paid(order, channel, amount, coupon);
            synchronized (TrainApi.this) {
                Order o = orders.get(order.get("no").getAsString());
                order.addProperty("amount", amount);
                if (o.grab) {
                    setState(order, "grabing");
                    tryGrab(o);
                } else {
                    issue(o);
                }
            }
        }

        /** Only an order waiting for payment is cancelled: its seats are freed, a changed ticket is back in force. */
        @Override
        public boolean cancel(JsonObject order) {
            synchronized (TrainApi.this) {
                Order o = orders.get(order.get("no").getAsString());
                if (!"prepending".equals(view(o).get("state").getAsString())) {
                    return false;
                }
                release(o, Integer.MAX_VALUE);
                restoreOrigin(o);
                setState(order, "canceled");
                return true;
            }
        }
    };

    /** The orders of all users, oldest first (what invoices and approvals read). */
    public synchronized List<JsonObject> orders() {
        List<JsonObject> out = new ArrayList<>();
        for (Order o : orders.values()) {
            out.add(view(o));
        }
        return out;
    }

    public synchronized JsonObject order(String no) {
        return orders.containsKey(no) ? view(orders.get(no)) : null;
    }

    private void issue(Order order) {
        for (JsonElement e : order.tickets()) {
            JsonObject t = e.getAsJsonObject();
            int id = Integer.parseInt(t.get("id").getAsString());
            String name = t.get("seat_category_name").getAsString();
            String seatNo = "无座".equals(name) ? "无座" : name.contains("卧")
                    ? String.format("%02d车%02d号%s", 8 + id % 6, 1 + id % 20, "硬卧".equals(name) ? "中铺" : "下铺")
                    : String.format("%02d车%02d%s号", 1 + id % 8, 1 + id % 17, "ABCDF".charAt(id % 5));
            t.addProperty("seat_no", seatNo);
            setState(t, "issued");
            if (t.has("origin_ticket")) {
                Order origin = orders.get(t.get("origin_order").getAsString());
                setState(ticketOf(origin, t.getAsJsonObject("origin_ticket").get("id").getAsString()), "rescheduled");
                release(origin, 1);
            }
        }
        setState(order.json, "issued");
    }

    /** A cancelled change order gives its ticket back to the order it came from. */
    private void restoreOrigin(Order order) {
        for (JsonElement e : order.tickets()) {
            JsonObject t = e.getAsJsonObject();
            if (t.has("origin_ticket")) {
                setState(ticketOf(orders.get(t.get("origin_order").getAsString()),
                        t.getAsJsonObject("origin_ticket").get("id").getAsString()), "issued");
            }
        }
    }

    /**
     * Looks for seats for a paid grab order: its days in order, on each its trains and seats, main first, at
     * least 3 hours before departure. The first found are issued at their own fare; the difference to the fare
     * paid is refunded.
     */
    private void tryGrab(Order order) {
        int n = order.tickets().size();
        for (String day : order.days) {
            for (String trainNo : order.trainNos) {
                JsonObject train = findTrain(order.from, order.to, trainNo, day);
                if (train == null || train.get("saleFlag").getAsInt() != 0
                        || Duration.between(LocalDateTime.now(), departure(train, day)).toMinutes() <= 180) {
                    continue;
                }
                for (String code : order.seatCodes) {
                    JsonObject seat = train.getAsJsonObject("tickets").getAsJsonObject(code);
                    if (seat == null || seat.get("seats").getAsInt() < n) {
                        continue;
                    }
                    double price = seat.get("price").getAsDouble();
                    for (JsonElement e : order.tickets()) {
                        e.getAsJsonObject().addProperty("price", price);
                        e.getAsJsonObject().addProperty("seat_category_name", SEAT_NAMES.getOrDefault(code, code));
                    }
                    setTrip(order, train, day);
                    double paidFare = order.json.get("order_amount").getAsDouble();
                    order.json.addProperty("order_amount", price * n);
                    order.json.addProperty("amount", order.json.get("amount").getAsDouble() - (paidFare - price * n));
                    hold(order, trainNo + "|" + day + "|" + code, n);
                    issue(order);
                    return;
                }
            }
        }
    }
}
