/*
 * Stand-in for the app's server: company purchasing (part of backend.Backend). Notices, the category tree, the
 * products with brands, prices, good rates and stock, the regions from province to town, and the freight rule
 * (data/jd.json); per user a cart, favourites, delivery addresses and orders. Orders check stock and freight,
 * take the bought lines out of the cart, wait for payment, and are delivered (move(no)) with their tracks. Orders
 * are registered with SharedApi, whose pay (payments/jd), cancel and remark endpoints act on them.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JdApi {

    private static final DateTimeFormatter SECOND = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] NAMES = {"wait_pay", "待支付", "wait_deliver", "待发货", "received", "已签收",
            "canceled", "已取消"};

    /** What the server keeps of each user: cart lines, favourites, addresses (oldest first) and orders. */
    private static final class Account {
        final List<JsonObject> cart = new ArrayList<>();
        final List<JsonObject> collections = new ArrayList<>();
        final List<JsonObject> addresses = new ArrayList<>();
        final List<JsonObject> orders = new ArrayList<>();
    }

    private final Backend backend;
    private final JsonObject seed = Backend.data("jd.json").getAsJsonObject();
    private final Map<Integer, JsonObject> products = new LinkedHashMap<>();
    private final Map<Integer, Account> accounts = new HashMap<>();
    private final Map<String, JsonObject> orders = new HashMap<>();
    private int nextId = 1;

    public JdApi(Backend backend) {
        this.backend = backend;
        for (JsonElement e : seed.getAsJsonArray("products")) {
            products.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
        backend.on("GET", "api/v1/jd/horns", c -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : seed.getAsJsonArray("horns")) {
                JsonObject tip = new JsonObject();
                tip.addProperty("content", e.getAsString());
                out.add(tip);
            }
            return out;
        });
        backend.on("GET", "api/v1/jd/categories", c -> level(seed.getAsJsonArray("categories"), false));
        backend.on("GET", "api/v1/jd/categories/:id/descendants", c -> level(node(seed.getAsJsonArray("categories"),
                Integer.parseInt(c.var("id"))).getAsJsonArray("children"), true));
        backend.on("GET", "api/v1/jd/cart", c -> {
            JsonObject car = new JsonObject();
            car.add("cart_products", lines(account(c).cart));
            return car;
        });
        backend.on("POST", "api/v1/jd/cart", this::addToCart);
        backend.on("PUT", "api/v1/jd/cart/:id", c -> {
            line(account(c).cart, c).addProperty("numbers", Math.max(1, Integer.parseInt(c.need("numbers"))));
            return null;
        });
        backend.on("DELETE", "api/v1/jd/cart/:id", c -> account(c).cart.remove(line(account(c).cart, c)) ? null : null);
        backend.on("GET", "api/v1/jd/brands", this::brands);
        backend.on("GET", "api/v1/jd/products", this::productList);
        backend.on("GET", "api/v1/jd/products/:id", c -> view(product(Integer.parseInt(c.var("id")))));
        backend.on("GET", "api/v1/jd/collections", c -> lines(account(c).collections));
        backend.on("POST", "api/v1/jd/collections", this::collect);
        backend.on("DELETE", "api/v1/jd/collections/:id",
                c -> account(c).collections.remove(line(account(c).collections, c)) ? null : null);
        backend.on("GET", "api/v1/jd/addresses", c -> {
            JsonArray out = new JsonArray();
            account(c).addresses.forEach(out::add);
            return out;
        });
        backend.on("POST", "api/v1/jd/addresses", c -> saveAddress(c, null));
        backend.on("PUT", "api/v1/jd/addresses/:id", c -> saveAddress(c, line(account(c).addresses, c)));
        backend.on("DELETE", "api/v1/jd/addresses/:id",
                c -> account(c).addresses.remove(line(account(c).addresses, c)) ? null : null);
        backend.on("GET", "api/v1/jd/regions/provinces", c -> regions(seed.getAsJsonArray("regions"), "省份"));
        backend.on("GET", "api/v1/jd/regions/cities", c -> regions(children(c.need("province_id")), "城市"));
        backend.on("GET", "api/v1/jd/regions/counties", c -> regions(children(c.need("city_id")), "区县"));
        backend.on("GET", "api/v1/jd/regions/towns", c -> regions(children(c.need("county_id")), "乡镇"));
        backend.on("POST", "api/v1/jd/orders/check", c -> {
            c.user();
            return check(c.json.getAsJsonObject().getAsJsonArray("purchases"));
        });
        backend.on("POST", "api/v1/jd/orders", this::create);
        backend.on("GET", "api/v1/jd/orders", this::list);
        backend.on("GET", "api/v1/jd/orders/:no", this::own);
        backend.on("GET", "api/v1/jd/orders/:no/tracks", c -> {
            JsonArray out = new JsonArray();
            JsonArray tracks = own(c).getAsJsonArray("tracks");
            for (int i = tracks.size() - 1; i >= 0; i--) {
                out.add(tracks.get(i));
            }
            return out;
        });
    }

    // ==================== for other modules and tests ====================

    /** The user's cart lines as stored. */
    public synchronized List<JsonObject> cart(JsonObject user) {
        return account(user).cart;
    }

    /** The user's orders, oldest first. */
    public synchronized List<JsonObject> orders(JsonObject user) {
        return account(user).orders;
    }

    /** Delivers a paid order: out of the store, on its way, signed for. */
    public synchronized void move(String no) {
        JsonObject order = orders.get(no);
        if ("wait_deliver".equals(SharedApi.str(order, "state"))) {
            track(order, "您的订单已出库");
            track(order, "配送员正在为您派件");
            track(order, "您的订单已签收，感谢您的购买");
            state(order, "received");
        }
    }

    // ==================== categories, products ====================

    private synchronized Account account(Backend.Call c) {
        return account(c.user());
    }

    private synchronized Account account(JsonObject user) {
        return accounts.computeIfAbsent(user.get("id").getAsInt(), k -> new Account());
    }

    /** A level of the category tree, with the level below when asked. */
    private static JsonArray level(JsonArray nodes, boolean withChildren) {
        JsonArray out = new JsonArray();
        for (JsonElement e : nodes) {
            JsonObject n = new JsonObject();
            n.add("id", e.getAsJsonObject().get("id"));
            n.add("name", e.getAsJsonObject().get("name"));
            if (withChildren) {
                n.add("children", level(e.getAsJsonObject().getAsJsonArray("children"), false));
            }
            out.add(n);
        }
        return out;
    }

    /** A node of a tree (categories or regions) by id, at any depth; an error when there is none. */
    private static JsonObject node(JsonArray nodes, int id) {
        for (JsonElement e : nodes) {
            JsonObject n = e.getAsJsonObject();
            if (n.get("id").getAsInt() == id) {
                return n;
            }
            if (n.has("children")) {
                try {
                    return node(n.getAsJsonArray("children"), id);
                } catch (Backend.Reply notHere) {
                    // look on
                }
            }
        }
        throw Backend.Reply.error(404, "不存在");
    }

    /** The third-level category ids under a category (-1: all). */
    private List<Integer> categories(int id) {
        List<Integer> out = new ArrayList<>();
        JsonArray from = id == -1 ? seed.getAsJsonArray("categories") : new JsonArray();
        if (id != -1) {
            from.add(node(seed.getAsJsonArray("categories"), id));
        }
        collectLeaves(from, out);
        return out;
    }

    private static void collectLeaves(JsonArray nodes, List<Integer> out) {
        for (JsonElement e : nodes) {
            JsonObject n = e.getAsJsonObject();
            if (n.has("children")) {
                collectLeaves(n.getAsJsonArray("children"), out);
            } else {
                out.add(n.get("id").getAsInt());
            }
        }
    }

    private JsonObject product(int id) {
        if (!products.containsKey(id)) {
            throw Backend.Reply.error(404, "商品不存在");
        }
        return products.get(id);
    }

    private static JsonObject view(JsonObject p) {
        JsonObject v = new JsonObject();
        v.add("id", p.get("id"));
        v.add("name", p.get("name"));
        v.add("price", p.get("price"));
        v.addProperty("image_url", "");
        v.add("image_urls", new JsonArray());
        return v;
    }

    private static String keyword(Backend.Call c) {
        String k = c.param("keyword");
        return k == null || "null".equals(k) ? "" : k;
    }

    /** The products of a category holding the keyword. */
    private List<JsonObject> matching(Backend.Call c) {
        List<Integer> categories = categories(Integer.parseInt(c.need("category_id")));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : products.values()) {
            if (categories.contains(p.get("category").getAsInt()) && SharedApi.str(p, "name").contains(keyword(c))) {
                out.add(p);
            }
        }
        return out;
    }

    private Object brands(Backend.Call c) {
        List<String> names = new ArrayList<>();
        JsonArray brands = new JsonArray();
        for (JsonObject p : matching(c)) {
            String brand = SharedApi.str(p, "brand");
            if (!names.contains(brand)) {
                names.add(brand);
                JsonObject b = new JsonObject();
                b.addProperty("id", names.size());
                b.addProperty("name", brand);
                brands.add(b);
            }
        }
        JsonObject out = new JsonObject();
        out.add("brands", brands);
        return out;
    }

    /** Products by category, keyword, brands and price range, sorted, a page at a time. */
    private JsonArray productList(Backend.Call c) {
        List<String> brands = c.param("brand") == null || c.param("brand").isEmpty()
                ? null : Arrays.asList(c.param("brand").split(","));
        double from = c.param("price_start") == null ? 0 : Double.parseDouble(c.param("price_start"));
        double to = c.param("price_end") == null ? 0 : Double.parseDouble(c.param("price_end"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : matching(c)) {
            double price = p.get("price").getAsDouble();
            if ((brands == null || brands.contains(SharedApi.str(p, "brand"))) && price >= from && (to <= 0 || price <= to)) {
                found.add(p);
            }
        }
        String sort = c.param("sort") == null ? "" : c.param("sort");
        if (!sort.isEmpty()) {
            Comparator<JsonObject> by = Comparator.comparingDouble(
                    p -> p.get(sort.startsWith("price") ? "price" : "good_rate").getAsDouble());
            found.sort(sort.endsWith("down") ? by.reversed() : by);
        }
        int page = Integer.parseInt(c.need("page"));
        int perPage = Integer.parseInt(c.need("per_page"));
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * perPage; i < found.size() && i < page * perPage; i++) {
            out.add(view(found.get(i)));
        }
        return out;
    }

    // ==================== cart, favourites ====================

    /** The lines as the app reads them: the product and, for the cart, whether it is out of stock. */
    private JsonArray lines(List<JsonObject> lines) {
        JsonArray out = new JsonArray();
        for (JsonObject line : lines) {
            JsonObject v = line.deepCopy();
            JsonObject p = product(line.get("product_id").getAsInt());
            v.add("product", view(p));
            v.addProperty("Stock", p.has("out_of_stock") && p.get("out_of_stock").getAsBoolean());
            out.add(v);
        }
        return out;
    }

    private static JsonObject line(List<JsonObject> lines, Backend.Call c) {
        for (JsonObject line : lines) {
            if (line.get("id").getAsString().equals(c.var("id"))) {
                return line;
            }
        }
        throw Backend.Reply.error(404, "不存在");
    }

    private synchronized Object addToCart(Backend.Call c) {
        List<JsonObject> cart = account(c).cart;
        int productId = product(Integer.parseInt(c.need("product_id"))).get("id").getAsInt();
        int numbers = Integer.parseInt(c.need("numbers"));
        for (JsonObject line : cart) {
            if (line.get("product_id").getAsInt() == productId) {
                line.addProperty("numbers", line.get("numbers").getAsInt() + numbers);
                return null;
            }
        }
        JsonObject line = new JsonObject();
        line.addProperty("id", nextId++);
        line.addProperty("product_id", productId);
        line.addProperty("numbers", numbers);
        cart.add(line);
        return null;
    }

    private synchronized Object collect(Backend.Call c) {
        List<JsonObject> kept = account(c).collections;
        int productId = product(Integer.parseInt(c.need("product_id"))).get("id").getAsInt();
        for (JsonObject line : kept) {
            if (line.get("product_id").getAsInt() == productId) {
                throw Backend.Reply.error(409, "已收藏该商品");
            }
        }
        JsonObject line = new JsonObject();
        line.addProperty("id", nextId++);
        line.addProperty("product_id", productId);
        line.addProperty("numbers", 1);
        kept.add(line);
        return null;
    }

    // ==================== addresses, regions ====================

    private JsonArray children(String id) {
        JsonObject n = node(seed.getAsJsonArray("regions"), Integer.parseInt(id));
        return n.has("children") ? n.getAsJsonArray("children") : new JsonArray();
    }

    /** A level of regions as {name: id}; a level without entries answers an error the app reads as "none". */
    private static JsonObject regions(JsonArray nodes, String level) {
        if (nodes.size() == 0) {
            throw Backend.Reply.error(404, "暂无" + level + "列表");
        }
        JsonObject out = new JsonObject();
        for (JsonElement e : nodes) {
            out.add(e.getAsJsonObject().get("name").getAsString(), e.getAsJsonObject().get("id"));
        }
        return out;
    }

    private synchronized Object saveAddress(Backend.Call c, JsonObject stored) {
        List<JsonObject> list = account(c).addresses;
        JsonObject a = stored == null ? new JsonObject() : stored;
        if (!c.need("cell").matches("1\\d{10}")) {
            throw Backend.Reply.error(422, "手机号码格式不正确");
        }
        a.addProperty("name", c.need("name"));
        a.addProperty("cell", c.need("cell"));
        a.addProperty("address", c.need("address"));
        StringBuilder region = new StringBuilder();
        for (String level : new String[]{"province", "city", "county", "town"}) {
            String id = c.param(level + "_id");
            a.addProperty(level + "_id", id == null || id.isEmpty() ? -1 : Integer.parseInt(id));
            a.addProperty(level + "_name", c.param(level + "_name") == null ? "" : c.param(level + "_name"));
            region.append(SharedApi.str(a, level + "_name"));
        }
        if (a.get("province_id").getAsInt() < 0) {
            throw Backend.Reply.error(422, "请选择所在地区");
        }
        a.addProperty("region", region.toString());
        boolean isDefault = "true".equals(c.param("default")) || list.isEmpty() && stored == null;
        if (isDefault) {
            list.forEach(other -> other.addProperty("is_default", false));
        }
        a.addProperty("is_default", isDefault);
        if (stored == null) {
            a.addProperty("id", nextId++);
            list.add(a);
        }
        return null;
    }

    // ==================== orders ====================

    /** Stock of each purchase and the freight of their sum. */
    private JsonObject check(JsonArray purchases) {
        double sum = 0;
        JsonArray stocks = new JsonArray();
        for (JsonElement e : purchases) {
            JsonObject p = product(e.getAsJsonObject().get("product_id").getAsInt());
            sum += p.get("price").getAsDouble() * e.getAsJsonObject().get("numbers").getAsInt();
            JsonObject s = new JsonObject();
            s.add("product_id", p.get("id"));
            s.addProperty("out_of_stock", p.has("out_of_stock") && p.get("out_of_stock").getAsBoolean());
            stocks.add(s);
        }
        JsonObject freight = seed.getAsJsonObject("freight");
        JsonObject out = new JsonObject();
        out.addProperty("freight", sum >= freight.get("free_from").getAsDouble() ? 0 : freight.get("fee").getAsDouble());
        out.addProperty("goods", Math.round(sum * 100) / 100.0);
        out.add("stocks", stocks);
        return out;
    }

    private synchronized Object create(Backend.Call c) {
        JsonObject user = c.user();
        JsonObject body = c.json.getAsJsonObject();
        JsonArray purchases = body.getAsJsonArray("purchases");
        if (purchases == null || purchases.size() == 0) {
            throw Backend.Reply.error(422, "请选择商品");
        }
        JsonObject checked = check(purchases);
        for (JsonElement s : checked.getAsJsonArray("stocks")) {
            if (s.getAsJsonObject().get("out_of_stock").getAsBoolean()) {
                throw Backend.Reply.error(422, "部分商品无货，请重新选择");
            }
        }
        Account account = account(user);
        JsonArray lines = new JsonArray();
        for (JsonElement e : purchases) {
            int productId = e.getAsJsonObject().get("product_id").getAsInt();
            JsonObject line = new JsonObject();
            line.addProperty("id", nextId++);
            line.add("product", view(product(productId)));
            line.add("numbers", e.getAsJsonObject().get("numbers"));
            line.addProperty("Stock", false);
            line.addProperty("refused", false);
            line.addProperty("returned", false);
            lines.add(line);
            if (!body.get("direct").getAsBoolean()) {
                account.cart.removeIf(l -> l.get("product_id").getAsInt() == productId);
            }
        }
        String no = "J" + (40000000 + nextId++);
        JsonObject service = new JsonObject();
        service.addProperty("contacts", SharedApi.str(body, "recipient_name"));
        service.addProperty("mobile", SharedApi.str(body, "cell_phone_num"));
        for (String level : new String[]{"province", "city", "county"}) {
            service.addProperty(level + "_id", SharedApi.str(body, level + "_id"));
        }
        service.addProperty("address", SharedApi.str(body, "province_name") + SharedApi.str(body, "city_name")
                + SharedApi.str(body, "county_name") + SharedApi.str(body, "town_name") + SharedApi.str(body, "address"));
        service.add("order_products", lines);
        JsonObject order = new JsonObject();
        order.addProperty("no", no);
        order.addProperty("created_at", LocalDateTime.now().format(SECOND));
        double amount = checked.get("goods").getAsDouble() + checked.get("freight").getAsDouble();
        order.addProperty("amount", amount);
        order.addProperty("total_amount", amount);
        order.add("freight", checked.get("freight"));
        order.addProperty("memo", SharedApi.str(body, "memo"));
        order.addProperty("memo_category", SharedApi.str(body, "memo_category"));
        order.addProperty("project_name", "");
        order.add("service_order", service);
        order.add("tracks", new JsonArray());
        state(order, "wait_pay");
        track(order, "您提交了订单，请等待系统确认");
        account.orders.add(order);
        orders.put(no, order);
        backend.module(SharedApi.class).register(no, "JdOrder", user, order, new SharedApi.Hooks() {
            @Override
            public void paid(JsonObject o, String channel, double paid, JsonObject coupon) {
                SharedApi.Hooks.super.paid(o, channel, paid, coupon);
                state(o, "wait_deliver");
                track(o, "您的订单已付款，等待出库");
            }

            @Override
            public boolean cancel(JsonObject o) {
                if (!"wait_pay".equals(SharedApi.str(o, "state"))) {
                    return false;
                }
                state(o, "canceled");
                track(o, "您的订单已取消");
                return true;
            }
        });
        return order;
    }

    private synchronized JsonArray list(Backend.Call c) {
        boolean hidden = "true".equals(c.param("hidden"));
        List<JsonObject> shown = new ArrayList<>();
        for (JsonObject o : account(c).orders) {
            if (hidden || !"canceled".equals(SharedApi.str(o, "state"))) {
                shown.add(0, o);
            }
        }
        int page = Integer.parseInt(c.need("page"));
        int perPage = Integer.parseInt(c.need("per_page"));
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * perPage; i < shown.size() && i < page * perPage; i++) {
            out.add(shown.get(i));
        }
        return out;
    }

    private synchronized JsonObject own(Backend.Call c) {
        JsonObject order = orders.get(c.var("no"));
        if (order == null || !account(c).orders.contains(order)) {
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
        order.addProperty("can_disable", "wait_pay".equals(state));
    }

    private static void track(JsonObject order, String content) {
        JsonObject t = new JsonObject();
        t.addProperty("msg_time", LocalDateTime.now().format(SECOND));
        t.addProperty("content", content);
        t.addProperty("operator", "系统");
        order.getAsJsonArray("tracks").add(t);
    }
}
