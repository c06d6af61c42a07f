/*
 * Stand-in for the app's server (part of backend.Backend): what every booking shares. Frequent travellers with
 * their certificates, tags, certificate types and countries; holidays; coupons; projects; and the remarks,
 * cancelling, payment and reimbursement of orders that the booking modules keep and register here
 * (register(...)). Tags, certificate types, countries, projects, holidays and the coupons each user starts
 * with are seeded from data/shared.json. The payment password is the one the Mine tab sets (MineApi).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SharedApi {

    /** The pay channels of ConfirmPassActivity (pay_type): company account, Alipay, WeChat Pay. */
    private static final List<String> CHANNELS = Arrays.asList("Company", "Alipay", "Wechat");
    /** Company pay without a password (password-free small payments) up to this amount. */
    private static final double SMALL_PAYMENT_LIMIT = 200;
    /** The orders whose changes the message centre tells (MessageContentAdapter opens their details). */
    private static final List<String> TOLD = Arrays.asList("TrainOrder", "CarOrder", "TaxiOrder", "FlightOrder",
            "InternationalFlightOrder", "BusOrder", "HotelOrder", "JdOrder", "ExpressOrder");

    /**
     * What a module does to its own order when the shared endpoints act on it. Every method has a default that
     * works on the common fields (total_amount, state, state_name, pay_state, memo ...); a module overrides what its
     * orders keep otherwise. A method may throw Backend.Reply to refuse.
     */
    public interface Hooks {
        /** The amount the order still waits for, or null when it cannot be paid (paid or cancelled). */
        default Double amountDue(JsonObject order) {
            if ("pay_succeed".equals(str(order, "pay_state")) || "canceled".equals(str(order, "state"))) {
                return null;
            }
            return order.get("total_amount").getAsDouble();
        }

        /** The order was paid: amount after the coupon (coupon null when none was used). */
        default void paid(JsonObject order, String channel, double amount, JsonObject coupon) {
            order.addProperty("pay_state", "pay_succeed");
            order.addProperty("coupon_name", coupon == null ? "" : str(coupon, "name"));
            order.addProperty("coupon_amount", coupon == null ? 0 : coupon.get("price").getAsDouble());
        }

        /** Cancels the order; false when it cannot be cancelled (any more). */
        default boolean cancel(JsonObject order) {
            if ("canceled".equals(str(order, "state")) || "pay_succeed".equals(str(order, "pay_state"))) {
                return false;
            }
            order.addProperty("state", "canceled");
            order.addProperty("state_name", "已取消");
            return true;
        }

        /** The remark of the order: its use (category), project and memo. */
        default void memo(JsonObject order, String category, int projectId, String projectName, String memo) {
            order.addProperty("memo_category", category);
            order.addProperty("project_id", projectId);
            order.addProperty("project_name", projectName);
            order.addProperty("memo", memo);
        }
    }

    /** An order of another module, as registered. */
    public static final class Order {
        public final String no;
        /** The coupon rule type it takes: TaxiOrder, TrainOrder, FlightOrder, HotelOrder, BusOrder, JdOrder ... */
        public final String type;
        public final int userId;
        public final JsonObject json;
        final Hooks hooks;
        final JsonObject user;

        Order(String no, String type, JsonObject user, JsonObject json, Hooks hooks) {
            this.no = no;
            this.type = type;
            this.userId = user.get("id").getAsInt();
            this.user = user;
            this.json = json;
            this.hooks = hooks;
        }
    }

    private final Backend backend;
    private final JsonObject seed = Backend.data("shared.json").getAsJsonObject();
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    /** Frequent travellers, by the cell of the user they belong to. */
    private final Map<String, List<JsonObject>> contacts = new ConcurrentHashMap<>();
    /** The coupons each user was given (the seeded ones), by cell. */
    private final Map<String, List<JsonObject>> coupons = new ConcurrentHashMap<>();
    private int nextId = 1;

    public SharedApi(Backend backend) {
        this.backend = backend;
        backend.on("GET", "api/v1/holidays", c -> holidays());
        backend.on("GET", "api/v1/contacts/tags", c -> seed.get("tags"));
        backend.on("GET", "api/v1/contacts/certificate_types", c -> certificateTypes(c.param("type")));
        backend.on("GET", "api/v1/contacts/countries", this::countries);
        backend.on("GET", "api/v1/contacts", this::listContacts);
        backend.on("POST", "api/v1/contacts", c -> view(saveContact(c.user(), null, body(c)), c.param("type")));
        backend.on("PUT", "api/v1/contacts/:id", c -> view(saveContact(c.user(), contact(c), body(c)), c.param("type")));
        backend.on("DELETE", "api/v1/contacts/:id", c -> {
            JsonObject contact = contact(c);
            contacts(c.user()).remove(contact);
            return null;
        });
        backend.on("POST", "api/v1/contacts/categories", this::setCategories);
        backend.on("GET", "api/v1/coupons", this::listCoupons);
        backend.on("GET", "api/v1/projects", c -> seed.get("projects"));
        backend.on("PUT", "api/v1/service_orders/:no/memo", this::memo);
        backend.on("DELETE", "api/v1/service_orders/:no/cancel", this::cancel);
        backend.on("GET", "api/v1/payments/types", c -> {
            own(c, c.need("no"));
            return CHANNELS;
        });
        backend.on("POST", "api/v1/payments/:kind", this::pay);
        backend.on("GET", "api/v1/reimbursements/:no", this::reimbursement);
        backend.on("POST", "api/v1/reimbursements", this::reimburse);
    }

    // ==================== for other modules and tests ====================

    /**
     * Keeps an order of the user in the shared registry, so that the shared remark, cancel, pay and reimburse
     * endpoints act on it (on the same JsonObject the module keeps). type is the coupon rule type it takes.
     */
    public Order register(String no, String type, JsonObject user, JsonObject order) {
        return register(no, type, user, order, new Hooks() {
        });
    }

    public Order register(String no, String type, JsonObject user, JsonObject order, Hooks hooks) {
        Order o = new Order(no, type, user, order, hooks);
        orders.put(no, o);
        tell(no, "已提交");
        return o;
    }

    /**
     * Cancels a registered order through its module's hooks and tells its user (not when the hooks only took a finished
     * order off the list); false when it cannot be cancelled.
     */
    public boolean cancel(String no) {
        Order o = orders.get(no);
        String state = str(o.json, "state");
        boolean done = o.hooks.cancel(o.json);
        if (done && !state.equals(str(o.json, "state"))) {
            tell(no, "已取消");
        }
        return done;
    }

    /** An order update in the user's message centre: the order (no, order_type) its row opens. */
    void tell(String no, String what) {
        Order o = orders.get(no);
        if (TOLD.contains(o.type)) {
            JsonObject order = new JsonObject();
            order.addProperty("no", o.no);
            order.addProperty("order_type", str(o.json.getAsJsonObject("service_order"), "order_type"));
            backend.module(MineApi.class).notify(o.user, "order_change", "您的订单" + o.no + what, o.type, order, null);
        }
    }

    /** Every registered order (the invoice module lists the paid ones). */
    public List<Order> orders() {
        return new ArrayList<>(orders.values());
    }

    /** A registered order, or null. */
    public Order order(String no) {
        return orders.get(no);
    }

    /** Adds a frequent traveller for the user, as the contact form does; returns it as the list shows it. */
    public JsonObject addContact(JsonObject user, JsonObject contact) {
        return view(saveContact(user, null, contact), "");
    }

    /** The user's frequent travellers as stored. */
    public List<JsonObject> contacts(JsonObject user) {
        return contacts.computeIfAbsent(cell(user), k -> new ArrayList<>());
    }

    /** The user's coupons, the ones got by exchanging codes included. */
    public synchronized List<JsonObject> coupons(JsonObject user) {
        List<JsonObject> list = coupons.get(cell(user));
        if (list == null) {
            list = new ArrayList<>();
            for (JsonElement e : seed.getAsJsonArray("coupons")) {
                JsonObject c = e.getAsJsonObject().deepCopy();
                int id = 100000 + nextId++;
                c.addProperty("id", id);
                c.addProperty("no", "W" + id);
                c.addProperty("effectived_at", LocalDate.now().toString());
                c.addProperty("expiried_at", LocalDate.now().plusDays(c.remove("days").getAsInt()).toString());
                c.addProperty("status", "unused");
                list.add(c);
            }
            coupons.put(cell(user), list);
        }
        List<JsonObject> all = new ArrayList<>(list);
        MineApi mine = backend.module(MineApi.class);
        if (mine != null) {
            all.addAll(mine.coupons(user));
        }
        return all;
    }

    // ==================== holidays ====================

    /** The seeded holidays (month-day) of this year and the next, as the calendar reads them. */
    private JsonArray holidays() {
        JsonArray out = new JsonArray();
        int year = LocalDate.now().getYear();
        for (int y = year; y <= year + 1; y++) {
            for (JsonElement e : seed.getAsJsonArray("holidays")) {
                JsonObject h = new JsonObject();
                h.addProperty("date", y + "-" + str(e.getAsJsonObject(), "md"));
                h.addProperty("name", str(e.getAsJsonObject(), "name"));
                h.addProperty("category", 0);
                out.add(h);
            }
        }
        return out;
    }

    // ==================== frequent travellers ====================

    private static String cell(JsonObject user) {
        return user.get("cell").getAsString();
    }

    private static JsonObject body(Backend.Call c) {
        if (c.json == null || !c.json.isJsonObject()) {
            throw Backend.Reply.error(422, "缺少联系人信息");
        }
        return c.json.getAsJsonObject();
    }

    /** The certificate kinds a business type takes (all for the simple forms and the Mine tab). */
    private List<String> kinds(String type) {
        JsonObject types = seed.getAsJsonObject("certificate_types");
        JsonArray list = types.has(type == null ? "" : type) ? types.getAsJsonArray(type) : types.getAsJsonArray("");
        List<String> kinds = new ArrayList<>();
        for (JsonElement e : list) {
            kinds.add(e.getAsString());
        }
        return kinds;
    }

    private JsonArray certificateTypes(String type) {
        JsonArray out = new JsonArray();
        for (String kind : kinds(type)) {
            JsonObject t = new JsonObject();
            t.addProperty("name", kind);
            t.addProperty("text", str(seed.getAsJsonObject("certificate_kinds").getAsJsonObject(kind), "text"));
            out.add(t);
        }
        return out;
    }

    private JsonArray countries(Backend.Call c) {
        String keyword = c.param("keyword") == null ? "" : c.param("keyword").toLowerCase();
        JsonArray out = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("countries")) {
            JsonObject country = e.getAsJsonObject();
            if (str(country, "country").contains(keyword) || str(country, "en_name").toLowerCase().contains(keyword)
                    || str(country, "two_code").toLowerCase().contains(keyword)) {
                out.add(country);
            }
        }
        return out;
    }

    private JsonObject contact(Backend.Call c) {
        for (JsonObject contact : contacts(c.user())) {
            if (contact.get("id").getAsString().equals(c.var("id"))) {
                return contact;
            }
        }
        throw Backend.Reply.error(404, "联系人不存在");
    }

    /** Creates (stored null) or updates a traveller from the form's JSON; certificates marked destroy are removed. */
    private synchronized JsonObject saveContact(JsonObject user, JsonObject stored, JsonObject form) {
        JsonObject contact = stored == null ? new JsonObject() : stored.deepCopy();
        for (String key : new String[]{"name", "surname", "given_name", "mobile", "calling_code", "email", "birthday",
                "sex", "country_two_code", "country_name", "biz_type"}) {
            if (form.has(key) && !form.get(key).isJsonNull()) {
                contact.addProperty(key, form.get(key).getAsString().trim());
            }
        }
        // the forms send the tag only when one is chosen
        contact.addProperty("tag", str(form, "tag"));
        if (str(contact, "name").isEmpty() && (str(contact, "surname").isEmpty() || str(contact, "given_name").isEmpty())) {
            throw Backend.Reply.error(422, "请填写联系人姓名");
        }
        if (!str(contact, "mobile").isEmpty() && !str(contact, "mobile").matches("\\d{5,15}")) {
            throw Backend.Reply.error(422, "手机号码格式不正确");
        }
        JsonArray certificates = contact.has("certificates") ? contact.getAsJsonArray("certificates") : new JsonArray();
        if (form.has("certificates")) {
            for (JsonElement e : form.getAsJsonArray("certificates")) {
                saveCertificate(certificates, e.getAsJsonObject());
            }
        }
        contact.add("certificates", certificates);
        if (stored == null) {
            contact.addProperty("id", nextId++);
            contact.addProperty("category", "");
            contacts(user).add(contact);
        } else {
            for (Map.Entry<String, JsonElement> e : contact.entrySet()) {
                stored.add(e.getKey(), e.getValue());
            }
            contact = stored;
        }
        return contact;
    }

    private void saveCertificate(JsonArray certificates, JsonObject form) {
        JsonObject certificate = null;
        for (JsonElement e : certificates) {
            if (e.getAsJsonObject().get("id").getAsString().equals(str(form, "id"))) {
                certificate = e.getAsJsonObject();
            }
        }
        if (form.has("destroy") && form.get("destroy").getAsBoolean()) {
            certificates.remove(certificate);
            return;
        }
        String kind = str(form, "kind");
        if (!seed.getAsJsonObject("certificate_kinds").has(kind)) {
            throw Backend.Reply.error(422, "证件类型不正确");
        }
        if (str(form, "no").isEmpty()) {
            throw Backend.Reply.error(422, "请填写证件号码");
        }
        if (certificate == null) {
            certificate = new JsonObject();
            certificate.addProperty("id", "c" + nextId++);
            certificates.add(certificate);
        }
        certificate.addProperty("kind", kind);
        certificate.addProperty("no", str(form, "no").trim());
        certificate.addProperty("expired_at", str(form, "expired_at"));
        boolean preselected = form.has("preselected") && form.get("preselected").getAsBoolean();
        if (preselected) {
            for (JsonElement e : certificates) {
                e.getAsJsonObject().addProperty("preselected", false);
            }
        }
        certificate.addProperty("preselected", preselected);
    }

    /** A traveller as the list of a business type shows it: the certificates that type takes, and whether enough is filled in. */
    private JsonObject view(JsonObject contact, String type) {
        type = type == null ? "" : type;
        JsonObject v = contact.deepCopy();
        String tagText = "";
        for (JsonElement e : seed.getAsJsonArray("tags")) {
            if (str(e.getAsJsonObject(), "name").equals(str(contact, "tag"))) {
                tagText = str(e.getAsJsonObject(), "text");
            }
        }
        v.addProperty("tag_text", tagText);
        boolean international = "international_flight".equals(type);
        List<String> kinds = kinds(type);
        JsonArray certificates = new JsonArray();
        boolean anyFully = false;
        for (JsonElement e : contact.getAsJsonArray("certificates")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            if (!kinds.contains(str(c, "kind"))) {
                continue;
            }
            JsonObject kind = seed.getAsJsonObject("certificate_kinds").getAsJsonObject(str(c, "kind"));
            c.addProperty("kind_name", str(kind, "text"));
            for (String t : new String[]{"flight", "international_flight", "train", "bus"}) {
                c.addProperty(t + "_id_type", str(kind, t));
            }
            boolean fully = !str(c, "no").isEmpty() && (!international || !str(c, "expired_at").isEmpty())
                    && (!"idcard".equals(str(c, "kind")) || !str(contact, "name").isEmpty());
            c.addProperty("fully", fully);
            anyFully |= fully;
            certificates.add(c);
        }
        v.add("certificates", certificates);
        boolean named = !str(contact, "name").isEmpty()
                || !str(contact, "surname").isEmpty() && !str(contact, "given_name").isEmpty();
        boolean fully = named && !str(contact, "mobile").isEmpty();
        if (international) {
            fully &= anyFully && !str(contact, "surname").isEmpty() && !str(contact, "given_name").isEmpty()
                    && !str(contact, "sex").isEmpty() && !str(contact, "birthday").isEmpty()
                    && !str(contact, "country_two_code").isEmpty();
        } else if ("train".equals(type) || "bus".equals(type)) {
            fully &= anyFully && !str(contact, "name").isEmpty();
        } else if ("flight".equals(type)) {
            fully &= anyFully;
        }
        v.addProperty("fully", fully);
        return v;
    }

    /** The travellers grouped by tag (the seeded tags' order, untagged last); tag "emergency" lists the emergency contacts. */
    private JsonArray listContacts(Backend.Call c) {
        String type = c.param("type");
        String keyword = c.param("keyword") == null ? "" : c.param("keyword");
        String tag = c.param("tag") == null ? "" : c.param("tag");
        List<String> tags = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("tags")) {
            tags.add(str(e.getAsJsonObject(), "name"));
        }
        tags.add("");
        JsonArray groups = new JsonArray();
        for (String groupTag : tags) {
            JsonArray persons = new JsonArray();
            for (JsonObject contact : contacts(c.user())) {
                boolean inGroup = tags.contains(str(contact, "tag")) ? groupTag.equals(str(contact, "tag")) : groupTag.isEmpty();
                boolean wanted = "emergency".equals(tag) ? "emergency".equals(str(contact, "category"))
                        : tag.isEmpty() || tag.equals(str(contact, "tag"));
                boolean matches = keyword.isEmpty() || str(contact, "name").contains(keyword)
                        || str(contact, "mobile").contains(keyword)
                        || (str(contact, "surname") + str(contact, "given_name")).toLowerCase().contains(keyword.toLowerCase());
                if (inGroup && wanted && matches) {
                    persons.add(view(contact, type));
                }
            }
            if (persons.size() > 0) {
                JsonObject group = new JsonObject();
                group.addProperty("tag", groupTag);
                group.add("contact_persons", persons);
                groups.add(group);
            }
        }
        return groups;
    }

    /** Sets or clears ("") the category of travellers: {settings: [{id, category}]}. */
    private Object setCategories(Backend.Call c) {
        List<JsonObject> list = contacts(c.user());
        for (JsonElement e : body(c).getAsJsonArray("settings")) {
            JsonObject setting = e.getAsJsonObject();
            for (JsonObject contact : list) {
                if (contact.get("id").getAsInt() == setting.get("id").getAsInt()) {
                    contact.addProperty("category", str(setting, "category"));
                }
            }
        }
        return null;
    }

    // ==================== coupons ====================

    /** Unused, unexpired coupons of the user; with an order (no, or the blank key) those it can take, else of a type. */
    private JsonArray listCoupons(Backend.Call c) {
        JsonObject user = c.user();
        String no = c.param("no") != null && !c.param("no").isEmpty() ? c.param("no") : c.param("");
        String type = c.param("type") == null ? "" : c.param("type");
        Double amount = null;
        if (no != null && !no.isEmpty()) {
            Order order = own(c, no);
            type = order.type;
            amount = order.hooks.amountDue(order.json);
        }
        JsonArray out = new JsonArray();
        for (JsonObject coupon : coupons(user)) {
            if (usable(coupon, type) && (amount == null || amount >= coupon.get("full_cut_price").getAsDouble())) {
                out.add(coupon);
            }
        }
        return out;
    }

    private static boolean usable(JsonObject coupon, String type) {
        if (!"unused".equals(str(coupon, "status")) || LocalDate.parse(str(coupon, "expiried_at")).isBefore(LocalDate.now())) {
            return false;
        }
        if (type.isEmpty()) {
            return true;
        }
        for (JsonElement e : coupon.getAsJsonArray("rule_type")) {
            if (type.equals(e.getAsString())) {
                return true;
            }
        }
        return false;
    }

    // ==================== remarks, cancelling ====================

    /** A registered order of the caller; 404 otherwise. */
    private Order own(Backend.Call c, String no) {
        Order order = orders.get(no);
        if (order == null || order.userId != c.user().get("id").getAsInt()) {
            throw Backend.Reply.error(404, "订单不存在");
        }
        return order;
    }

    private Object memo(Backend.Call c) {
        Order order = own(c, c.var("no"));
        String projectId = c.param("project_id");
        int id = projectId == null || projectId.isEmpty() ? 0 : Integer.parseInt(projectId);
        String projectName = "";
        for (JsonElement e : seed.getAsJsonArray("projects")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                projectName = str(e.getAsJsonObject(), "name");
            }
        }
        if (id != 0 && projectName.isEmpty()) {
            throw Backend.Reply.error(422, "项目不存在");
        }
        synchronized (order.json) {
            order.hooks.memo(order.json, c.param("memo_category") == null ? "" : c.param("memo_category"), id,
                    projectName, c.param("memo") == null ? "" : c.param("memo"));
        }
        return null;
    }

    private Object cancel(Backend.Call c) {
        Order order = own(c, c.var("no"));
        synchronized (order.json) {
            if (!cancel(order.no)) {
                throw Backend.Reply.error(409, "订单当前状态不能取消");
            }
        }
        return null;
    }

    // ==================== payment ====================

    /**
     * Pays a registered order (payments/{kind}: no, coupon_id, pay_type, pay_code in the query or the form). Company
     * pay needs the user's payment password (JD orders send none) and pays at once; Alipay and WeChat Pay answer
     * "pending" with the trade for their SDK, and the order stays unpaid until their result comes.
     */
    private Object pay(Backend.Call c) {
        JsonObject user = c.user();
        Order order = own(c, c.need("no"));
        String channel = c.need("pay_type");
        if (!CHANNELS.contains(channel)) {
            throw Backend.Reply.error(422, "不支持的支付方式");
        }
        synchronized (order.json) {
            Double due = order.hooks.amountDue(order.json);
            if (due == null) {
                throw Backend.Reply.error(409, "canceled".equals(str(order.json, "state")) ? "订单已取消，不能支付" : "订单已支付");
            }
            JsonObject coupon = null;
            String couponId = c.param("coupon_id");
            if (couponId != null && !couponId.isEmpty() && Integer.parseInt(couponId) > 0) {
                for (JsonObject k : coupons(user)) {
                    if (k.get("id").getAsString().equals(couponId)) {
                        coupon = k;
                    }
                }
                if (coupon == null || !usable(coupon, order.type) || due < coupon.get("full_cut_price").getAsDouble()
                        || "Company".equals(channel) && coupon.get("allow_pay_type").getAsInt() == 1
                        || !"Company".equals(channel) && coupon.get("allow_pay_type").getAsInt() == 0) {
                    throw Backend.Reply.error(422, "该福利券不能用于此订单");
                }
            }
            double amount = Math.max(0, due - (coupon == null ? 0 : coupon.get("price").getAsDouble()));
            if (!"Company".equals(channel)) {
                JsonObject reply = new JsonObject();
                reply.addProperty("status", "pending");
                reply.addProperty("trade_type", channel);
                reply.addProperty("out_trade_string", trade(channel, order.no, amount));
                return reply;
            }
            if (!"jd".equals(c.var("kind"))) {
                checkPayCode(user, c.param("pay_code"), amount);
            }
            if (coupon != null) {
                coupon.addProperty("status", "used");
                coupon.addProperty("order_id", order.no);
            }
            order.hooks.paid(order.json, channel, amount, coupon);
            tell(order.no, "已支付");
        }
        return null;
    }

    private void checkPayCode(JsonObject user, String payCode, double amount) {
        MineApi mine = backend.module(MineApi.class);
        if (payCode == null || payCode.isEmpty()) {
            if (mine.smallPayment(user) && amount <= SMALL_PAYMENT_LIMIT) {
                return;
            }
            throw Backend.Reply.error(40003, "请输入支付密码");
        }
        if (!(user.has("has_pay_code") && user.get("has_pay_code").getAsBoolean())) {
            throw Backend.Reply.error(40002, "请先设置支付密码");
        }
        if (!mine.checkPayCode(user, payCode)) {
            throw Backend.Reply.error(40001, "支付密码错误");
        }
    }

    /** The trade a payment SDK is started with: WeChat's prepay JSON, Alipay's order string. */
    private static String trade(String channel, String no, double amount) {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        if ("Wechat".equals(channel)) {
            JsonObject t = new JsonObject();
            t.addProperty("appid", "YOUR_WECHAT_APP_ID");
            t.addProperty("partnerid", "1900000109");
            t.addProperty("prepayid", "wx" + nonce.substring(0, 24));
            t.addProperty("package", "Sign=WXPay");
            t.addProperty("noncestr", nonce);
            t.addProperty("timestamp", timestamp);
            t.addProperty("sign", nonce.substring(0, 16).toUpperCase());
            return t.toString();
        }
        return "app_id=2016000000000000&method=alipay.trade.app.pay&charset=utf-8&timestamp=" + timestamp
                + "&biz_content={\"out_trade_no\":\"" + no + "\",\"total_amount\":\"" + String.format("%.2f", amount)
                + "\",\"subject\":\"" + no + "\"}&sign=" + nonce;
    }

    // ==================== reimbursement ====================

    private Object reimbursement(Backend.Call c) {
        Order order = own(c, c.var("no"));
        JsonObject r = new JsonObject();
        synchronized (order.json) {
            r.addProperty("no", order.no);
            r.addProperty("reimburse_state", str(order.json, "reimburse_state").isEmpty() ? "未报销" : str(order.json, "reimburse_state"));
            r.addProperty("reimburse_note", str(order.json, "reimburse_note"));
            r.addProperty("reimburse_reject", str(order.json, "reimburse_reject"));
        }
        return r;
    }

    /** Claims a reimbursement: the order number comes under the blank key (as the app sends it) or "no". */
    private Object reimburse(Backend.Call c) {
        String no = c.param("") != null && !c.param("").isEmpty() ? c.param("") : c.need("no");
        Order order = own(c, no);
        synchronized (order.json) {
            String state = str(order.json, "reimburse_state");
            if (!state.isEmpty() && !"未报销".equals(state)) {
                throw Backend.Reply.error(409, "该订单已申请报销");
            }
            if (!"pay_succeed".equals(str(order.json, "pay_state"))) {
                throw Backend.Reply.error(409, "订单未支付，不能报销");
            }
            order.json.addProperty("reimburse_state", "报销中");
            order.json.addProperty("reimburse_note", c.param("reimburse_note") == null ? "" : c.param("reimburse_note"));
            order.json.addProperty("reimburse_reject", "");
            order.json.addProperty("can_reimburse", false);
        }
        return null;
    }

    /** The caller's orders among these (registered here), newest first, a page of per_page; hidden=true leaves out the cancelled ones. */
    synchronized JsonArray list(Backend.Call c, Iterable<JsonObject> orders) {
        int userId = c.user().get("id").getAsInt();
        boolean hidden = "true".equals(c.param("hidden"));
        int page = Integer.parseInt(c.param("page") == null ? "1" : c.param("page"));
        int perPage = Integer.parseInt(c.param("per_page") == null ? "20" : c.param("per_page"));
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject o : orders) {
            if (order(str(o, "no")).userId == userId && !(hidden && "canceled".equals(str(o, "state")))) {
                mine.add(0, o);
            }
        }
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(mine.size(), page * perPage); i++) {
            out.add(mine.get(i));
        }
        return out;
    }

    /** A page (page, per_page) of a list kept oldest first, newest first. */
    static JsonArray newestFirst(Backend.Call c, List<JsonObject> oldestFirst) {
        int page = Integer.parseInt(c.need("page"));
        int perPage = Integer.parseInt(c.need("per_page"));
        JsonArray out = new JsonArray();
        for (int i = oldestFirst.size() - 1 - (page - 1) * perPage; i >= 0 && out.size() < perPage; i--) {
            out.add(oldestFirst.get(i));
        }
        return out;
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
