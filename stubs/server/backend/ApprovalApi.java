/*
 * Stand-in for the app's server (part of backend.Backend): travel approvals. The company's organisation (departments
 * and people, seeded from data/approval.json as users of AccountApi), its default approvers, copied people and car
 * types; applications with their approvers and copied people, each moving through its states as people act (submit,
 * agree, reject, comment, remind, withdraw, turn); the unread counts of the three lists; and the orders that broke
 * the company's travel rules, which the booking modules report and which need an approval before company pay.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ApprovalApi {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int PAGE_SIZE = 10;
    /** The three lists of the approvals tab, which also name their unread counts. */
    private static final List<String> LISTS = java.util.Arrays.asList("my_approve", "my_submit", "cc_to_my");
    private static final Map<String, String> CATEGORIES = names("evection", "出差", "commerce", "商务", "office", "办公",
            "other", "其他");
    private static final Map<String, String> STATES = names("draft", "草稿", "applying", "审批中", "withdraw", "已撤回",
            "rejected", "已拒绝", "approved", "已通过");
    private static final Map<String, String> ITEM_TYPES = names("interim_car", "用车", "car_order", "接送机",
            "train_order", "火车票", "flight_order", "国内机票", "international_flight_order", "国际机票", "bus_order", "汽车票",
            "hotel_order", "酒店", "jd_order", "采购", "express_order", "快递", "flash_order", "闪送");
    private static final Map<String, String> ACTIONS = names("submit", "发起申请", "agree", "已同意", "reject", "已拒绝",
            "comment", "评论", "withdraw", "已撤回", "turn", "已转交", "pending", "审批中", "waiting", "待审批");

    private final Backend backend;
    private final JsonObject seed = Backend.data("approval.json").getAsJsonObject();
    /** Cells of the company's default (final) approvers and default copied people. */
    private final List<String> defaultApprovers = new ArrayList<>();
    private final List<String> defaultCc = new ArrayList<>();
    private final Map<Integer, Approval> approvals = new LinkedHashMap<>();
    /** Orders that need an approval, by order number: {user_id, type, amount, reasons, descriptions}. */
    private final Map<String, JsonObject> overLimits = new HashMap<>();
    /** Unread applications of each user and list ("userId:my_approve" ...). */
    private final Map<String, Set<Integer>> unread = new HashMap<>();
    private int nextId = 1;
    private int nextAttachmentId = 1;
    private long clock;

    private static final class Approver {
        JsonObject user;
        boolean end;
        boolean received;
    }

    private static final class Copy {
        JsonObject user;
        boolean isDefault;
    }

    private static final class Approval {
        int id;
        String no;
        JsonObject applicant;
        String status = "draft";
        String category;
        String description;
        List<Approver> approvers = new ArrayList<>();
        List<Copy> cc = new ArrayList<>();
        JsonObject item;
        JsonArray attachments = new JsonArray();
        /** What was done, oldest first, in the shape of ApprovalProcesses. */
        List<JsonObject> events = new ArrayList<>();
        int current;
        String receivedAt;
        LocalDateTime remindedAt;
        long touched;
    }

    public ApprovalApi(Backend backend) {
        this.backend = backend;
        AccountApi accounts = backend.module(AccountApi.class);
        for (JsonElement e : seed.getAsJsonArray("people")) {
            JsonObject p = e.getAsJsonObject();
            JsonObject user = accounts.newUser(p.get("cell").getAsString());
            user.addProperty("name", p.get("name").getAsString());
            user.addProperty("dept_name", p.get("dept_name").getAsString());
        }
        seed.getAsJsonArray("default_approvers").forEach(e -> defaultApprovers.add(e.getAsString()));
        seed.getAsJsonArray("default_cc").forEach(e -> defaultCc.add(e.getAsString()));

        backend.on("GET", "api/v1/organizations/departments", this::departments);
        backend.on("GET", "api/v1/organizations/departments/:id", this::members);
        backend.on("GET", "api/v1/organizations/users", this::search);
        backend.on("GET", "api/v1/approvals/default", this::defaults);
        backend.on("GET", "api/v1/approvals/messages", this::counts);
        backend.on("PUT", "api/v1/approvals/messages", this::read);
        backend.on("GET", "api/v1/approvals/beyond_limits", this::beyondLimits);
        backend.on("GET", "api/v1/approvals", this::list);
        backend.on("POST", "api/v1/approvals", c -> save(c, null));
        backend.on("GET", "api/v1/approvals/:id", c -> view(visible(c), c.user()));
        backend.on("PUT", "api/v1/approvals/:id", c -> save(c, own(c)));
        backend.on("PUT", "api/v1/approvals/:id/submit", this::submit);
        backend.on("PUT", "api/v1/approvals/:id/agree", c -> decide(c, true));
        backend.on("PUT", "api/v1/approvals/:id/reject", c -> decide(c, false));
        backend.on("POST", "api/v1/approvals/:id/comments", this::comment);
        backend.on("POST", "api/v1/approvals/:id/remind", this::remind);
        backend.on("PUT", "api/v1/approvals/:id/withdraw", this::withdraw);
        backend.on("PUT", "api/v1/approvals/:id/turn", this::turn);
    }

    // ==================== for booking modules and tests ====================

    /**
     * A booking module reports an order that breaks the company's travel rules: it needs an approval before company
     * pay. itemableType is the approval item type (train_order, hotel_order ...); reasons and descriptions are shown
     * on the application.
     */
    public synchronized void overLimit(JsonObject user, String orderNo, String itemableType, String amount,
                                       List<String> reasons, List<String> descriptions) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", id(user));
        o.addProperty("type", itemableType);
        o.addProperty("amount", amount);
        o.add("reasons", Backend.GSON.toJsonTree(reasons));
        o.add("descriptions", Backend.GSON.toJsonTree(descriptions));
        overLimits.put(orderNo, o);
    }

    /** An application as its applicant sees it (ApprovalDetail's shape), or null. */
    public synchronized JsonObject approval(int id) {
        Approval a = approvals.get(id);
        return a == null ? null : view(a, a.applicant);
    }

    /** The latest application for an order, as its applicant sees it, or null. */
    public synchronized JsonObject approvalOf(String orderNo) {
        Approval found = null;
        for (Approval a : approvals.values()) {
            if (orderNo.equals(str(a.item, "itemable_id"))) {
                found = a;
            }
        }
        return found == null ? null : view(found, found.applicant);
    }

    /** A booking module reports the company payment of an approved order: paid, or failed. */
    public synchronized void payResult(String orderNo, boolean paid) {
        for (Approval a : approvals.values()) {
            if (orderNo.equals(str(a.item, "itemable_id")) && "approved".equals(a.status)) {
                a.item.addProperty("status", paid ? "paid" : "failure");
                a.item.addProperty("status_i18n", paid ? "已支付" : "支付失败");
            }
        }
    }

    /** The company's administrator sets the default approvers and copied people (cells). */
    public synchronized void setDefaults(List<String> approverCells, List<String> ccCells) {
        defaultApprovers.clear();
        defaultApprovers.addAll(approverCells);
        defaultCc.clear();
        defaultCc.addAll(ccCells);
    }

    // ==================== organisation ====================

    private static int id(JsonObject user) {
        return user.get("id").getAsInt();
    }

    private static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    private static boolean sameCompany(JsonObject a, JsonObject b) {
        return String.valueOf(str(a, "organization_code")).equals(str(b, "organization_code"));
    }

    /** The people of the caller's company in a department (all departments for null), by id. */
    private List<JsonObject> people(JsonObject caller, String dept) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject u : backend.usersByCell.values()) {
            if (sameCompany(u, caller) && (dept == null || dept.equals(str(u, "dept_name")))) {
                out.add(u);
            }
        }
        out.sort((x, y) -> id(x) - id(y));
        return out;
    }

    private JsonObject userById(int id) {
        for (JsonObject u : backend.usersByCell.values()) {
            if (id(u) == id) {
                return u;
            }
        }
        return null;
    }

    /** A person of the caller's company; 422 for anyone else. */
    private JsonObject colleague(JsonObject caller, JsonElement id, String role) {
        JsonObject u = id == null || id.isJsonNull() ? null : userById(id.getAsInt());
        if (u == null || !sameCompany(u, caller)) {
            throw Backend.Reply.error(422, role + "不是本企业员工");
        }
        return u;
    }

    private List<JsonObject> departmentList(JsonObject caller) {
        List<JsonObject> out = new ArrayList<>();
        if (seed.get("organization_code").getAsString().equals(str(caller, "organization_code"))) {
            for (JsonElement e : seed.getAsJsonArray("departments")) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    private JsonObject person(JsonObject u) {
        JsonObject p = new JsonObject();
        p.addProperty("id", id(u));
        p.addProperty("user_id", id(u));
        p.addProperty("name", str(u, "name"));
        p.addProperty("avatar", str(u, "avatar"));
        p.addProperty("cell", str(u, "cell"));
        for (JsonObject d : departmentList(u)) {
            if (d.get("name").getAsString().equals(str(u, "dept_name"))) {
                p.addProperty("dept_id", d.get("id").getAsString());
            }
        }
        p.addProperty("dept_name", str(u, "dept_name"));
        p.addProperty("organization_name", str(u, "organization"));
        return p;
    }

    private Object departments(Backend.Call c) {
        JsonObject caller = c.user();
        JsonArray list = new JsonArray();
        for (JsonObject d : departmentList(caller)) {
            JsonObject out = d.deepCopy();
            out.addProperty("users_count", people(caller, d.get("name").getAsString()).size());
            list.add(out);
        }
        JsonObject result = new JsonObject();
        result.add("departments", list);
        return result;
    }

    private Object members(Backend.Call c) {
        JsonObject caller = c.user();
        JsonArray users = new JsonArray();
        for (JsonObject d : departmentList(caller)) {
            if (d.get("id").getAsString().equals(c.var("id"))) {
                people(caller, d.get("name").getAsString()).forEach(u -> users.add(person(u)));
            }
        }
        JsonObject result = new JsonObject();
        result.add("users", users);
        return result;
    }

    private Object search(Backend.Call c) {
        JsonObject caller = c.user();
        String key = c.need("keyword").trim();
        JsonArray users = new JsonArray();
        for (JsonObject u : people(caller, null)) {
            if (String.valueOf(str(u, "name")).contains(key) || str(u, "cell").contains(key)) {
                users.add(person(u));
            }
        }
        JsonObject result = new JsonObject();
        result.add("users", users);
        return result;
    }

    /** The company's default approvers (or copied people) for an applicant, who is never one of them. */
    private List<JsonObject> defaultsFor(JsonObject applicant, List<String> cells) {
        List<JsonObject> out = new ArrayList<>();
        for (String cell : cells) {
            JsonObject u = backend.usersByCell.get(cell);
            if (u != null && u != applicant && sameCompany(u, applicant)) {
                out.add(u);
            }
        }
        return out;
    }

    private static JsonObject withUser(JsonObject o, JsonObject user) {
        o.addProperty("user_id", id(user));
        o.addProperty("user_name", str(user, "name"));
        o.addProperty("user_phone", str(user, "cell"));
        o.addProperty("user_avatar_url", str(user, "avatar"));
        return o;
    }

    private synchronized Object defaults(Backend.Call c) {
        JsonObject user = c.user();
        JsonObject d = new JsonObject();
        d.add("imterim_car_types", seed.get("car_types"));
        JsonArray approvers = new JsonArray();
        int step = 1;
        for (JsonObject u : defaultsFor(user, defaultApprovers)) {
            JsonObject a = withUser(new JsonObject(), u);
            a.addProperty("user_type", "User");
            a.addProperty("is_end", true);
            a.addProperty("step", step++);
            approvers.add(a);
        }
        d.add("approve_users", approvers);
        JsonArray cc = new JsonArray();
        for (JsonObject u : defaultsFor(user, defaultCc)) {
            JsonObject a = withUser(new JsonObject(), u);
            a.addProperty("is_default", true);
            cc.add(a);
        }
        d.add("cc_users", cc);
        return d;
    }

    // ==================== applications ====================

    private Approval find(Backend.Call c) {
        Approval a = approvals.get(Integer.parseInt(c.var("id")));
        if (a == null) {
            throw Backend.Reply.error(404, "审批单不存在");
        }
        return a;
    }

    private static boolean involved(Approval a, JsonObject user) {
        if (a.applicant == user) {
            return true;
        }
        if ("draft".equals(a.status)) {
            return false;
        }
        for (Approver p : a.approvers) {
            if (p.user == user) {
                return true;
            }
        }
        for (Copy p : a.cc) {
            if (p.user == user) {
                return true;
            }
        }
        // an approver who handed it to a colleague still follows it
        for (JsonObject e : a.events) {
            if (e.get("user_id").getAsInt() == user.get("id").getAsInt()) {
                return true;
            }
        }
        return false;
    }

    /** An application the caller may see: theirs, or one they approve, acted on or are copied on (not a draft). */
    private synchronized Approval visible(Backend.Call c) {
        Approval a = find(c);
        if (!involved(a, c.user())) {
            throw Backend.Reply.error(403, "无权查看该审批");
        }
        return a;
    }

    /** The caller's own application. */
    private Approval own(Backend.Call c) {
        Approval a = find(c);
        if (a.applicant != c.user()) {
            throw Backend.Reply.error(403, "只有申请人可以操作");
        }
        return a;
    }

    private static Approver current(Approval a) {
        return "applying".equals(a.status) ? a.approvers.get(a.current) : null;
    }

    private String now() {
        return LocalDateTime.now().format(TIME);
    }

    private void touch(Approval a) {
        a.touched = ++clock;
    }

    private Set<Integer> unread(JsonObject user, String list) {
        return unread.computeIfAbsent(id(user) + ":" + list, k -> new LinkedHashSet<>());
    }

    private JsonObject event(Approval a, JsonObject user, String action, String content, String receivedAt) {
        JsonObject e = withUser(new JsonObject(), user);
        e.addProperty("action", action);
        e.addProperty("action_i18n", ACTIONS.get(action));
        e.addProperty("content", content);
        e.addProperty("received_at", receivedAt);
        e.addProperty("operate_at", now());
        a.events.add(e);
        touch(a);
        return e;
    }

    /** The application reaches its current approver. */
    private void reachCurrent(Approval a) {
        Approver p = a.approvers.get(a.current);
        p.received = true;
        a.receivedAt = now();
        unread(p.user, "my_approve").add(a.id);
        tell(p.user, a, a.applicant, SharedApi.str(a.applicant, "name") + "提交了" + CATEGORIES.get(a.category) + "申请");
    }

    /** An approval message in the user's message centre, from another person (name, avatar), opening the application. */
    private void tell(JsonObject user, Approval a, JsonObject from, String content) {
        JsonObject approve = new JsonObject();
        approve.addProperty("id", a.id);
        approve.addProperty("user_name", SharedApi.str(from, "name"));
        approve.addProperty("user_avatar", SharedApi.str(from, "avatar"));
        approve.addProperty("item_names", SharedApi.str(a.item, "itemable_type_i18n"));
        backend.module(MineApi.class).notify(user, "approve", content, null, null, approve);
    }

    /** Creates (a == null) or updates a draft from the form's JSON, and submits it when its status says so. */
    private synchronized Object save(Backend.Call c, Approval a) {
        JsonObject user = c.user();
        JsonObject form = c.json == null || !c.json.isJsonObject() ? new JsonObject() : c.json.getAsJsonObject();
        if (a != null && !"draft".equals(a.status)) {
            throw Backend.Reply.error(422, "只有草稿可以修改");
        }
        String status = String.valueOf(str(form, "status"));
        if (!"draft".equals(status) && !"applying".equals(status)) {
            throw Backend.Reply.error(422, "审批状态不正确");
        }
        String category = str(form, "category");
        if (!CATEGORIES.containsKey(category)) {
            throw Backend.Reply.error(422, "事由不能为空");
        }
        List<Approver> approvers = approvers(user, form);
        List<Copy> cc = copies(user, form);
        JsonObject item = form.has("interim_car") ? interimCar(user, form.getAsJsonObject("interim_car"))
                : orderItem(user, form, a);
        if ("applying".equals(status)) {
            checkSubmittable(approvers, str(form, "description"));
        }
        boolean isNew = a == null;
        if (isNew) {
            a = new Approval();
            a.id = nextId++;
            a.no = "SP" + LocalDate.now().toString().replace("-", "") + String.format("%04d", a.id);
            a.applicant = user;
        }
        item.addProperty("id", String.valueOf(a.id));
        a.category = category;
        a.description = str(form, "description");
        a.approvers = approvers;
        a.cc = cc;
        a.item = item;
        a.attachments = attachments(form, a.attachments);
        if (isNew) {
            approvals.put(a.id, a);
        }
        touch(a);
        if ("applying".equals(status)) {
            submit(a);
        }
        return view(a, user);
    }

    private List<Approver> approvers(JsonObject applicant, JsonObject form) {
        List<JsonObject> list = new ArrayList<>();
        if (form.has("approve_users")) {
            form.getAsJsonArray("approve_users").forEach(e -> list.add(e.getAsJsonObject()));
        }
        list.sort((x, y) -> x.get("step").getAsInt() - y.get("step").getAsInt());
        List<Approver> out = new ArrayList<>();
        Set<JsonObject> ends = new HashSet<>();
        for (JsonObject o : list) {
            Approver p = new Approver();
            p.user = colleague(applicant, o.get("user_id"), "审批人");
            p.end = o.has("is_end") && o.get("is_end").getAsBoolean();
            if (p.user == applicant) {
                throw Backend.Reply.error(422, "不能选择自己作为审批人");
            }
            for (Approver q : out) {
                if (q.user == p.user) {
                    throw Backend.Reply.error(422, "审批人重复：" + str(p.user, "name"));
                }
            }
            if (p.end) {
                ends.add(p.user);
            }
            out.add(p);
        }
        if (!ends.equals(new HashSet<>(defaultsFor(applicant, defaultApprovers)))) {
            throw Backend.Reply.error(10005, "企业默认审批人已变更，请确认后重新提交");
        }
        return out;
    }

    private List<Copy> copies(JsonObject applicant, JsonObject form) {
        List<Copy> out = new ArrayList<>();
        Set<JsonObject> defaults = new HashSet<>();
        if (form.has("cc_users")) {
            for (JsonElement e : form.getAsJsonArray("cc_users")) {
                Copy p = new Copy();
                p.user = colleague(applicant, e.getAsJsonObject().get("user_id"), "抄送人");
                p.isDefault = e.getAsJsonObject().has("is_default") && e.getAsJsonObject().get("is_default").getAsBoolean();
                if (p.isDefault) {
                    defaults.add(p.user);
                }
                if (out.stream().noneMatch(q -> q.user == p.user)) {
                    out.add(p);
                }
            }
        }
        if (!defaults.equals(new HashSet<>(defaultsFor(applicant, defaultCc)))) {
            throw Backend.Reply.error(10006, "企业默认抄送人已变更，请确认后重新提交");
        }
        return out;
    }

    private static LocalDate day(JsonObject o, String key) {
        try {
            return LocalDate.parse(String.valueOf(str(o, key)).substring(0, Math.min(10, String.valueOf(str(o, key)).length())));
        } catch (DateTimeParseException e) {
            throw Backend.Reply.error(422, "用车开始时间和结束时间不能为空");
        }
    }

    /** The item of a car application: who rides, where, which car types, between which days, how often. */
    private JsonObject interimCar(JsonObject applicant, JsonObject form) {
        JsonObject d = new JsonObject();
        d.addProperty("id", 0);
        d.addProperty("user_id", form.has("user_id") ? form.get("user_id").getAsInt() : id(applicant));
        d.addProperty("user_name", str(form, "user_name"));
        d.addProperty("user_phone", str(form, "user_phone"));
        JsonArray cities = new JsonArray();
        if (form.has("cities")) {
            for (JsonElement e : form.getAsJsonArray("cities")) {
                // the city id comes under a key the app leaves blank
                JsonObject city = new JsonObject();
                city.add("id", e.getAsJsonObject().get(""));
                city.add("name", e.getAsJsonObject().get("name"));
                cities.add(city);
            }
        }
        if (cities.size() == 0) {
            throw Backend.Reply.error(422, "用车城市未选择");
        }
        d.add("cities", cities);
        int count = form.has("total_count") ? form.get("total_count").getAsInt() : 0;
        if (count < 1 || count > 999) {
            throw Backend.Reply.error(422, "用车次数须在 1 到 999 之间");
        }
        d.addProperty("total_count", count);
        d.addProperty("use_count", 0);
        LocalDate begin = day(form, "begin_at");
        LocalDate end = day(form, "end_at");
        if (begin.isAfter(end)) {
            throw Backend.Reply.error(422, "用车开始时间不能大于结束时间!");
        }
        d.addProperty("begin_at", begin + " 00:00:00");
        d.addProperty("end_at", end + " 23:59:59");
        JsonArray types = new JsonArray();
        if (form.has("type_ids")) {
            for (JsonElement id : form.getAsJsonArray("type_ids")) {
                for (JsonElement t : seed.getAsJsonArray("car_types")) {
                    if (t.getAsJsonObject().get("value").getAsString().equals(id.getAsString())) {
                        JsonObject type = new JsonObject();
                        type.add("id", t.getAsJsonObject().get("value"));
                        type.add("name", t.getAsJsonObject().get("label"));
                        types.add(type);
                    }
                }
            }
        }
        if (types.size() == 0) {
            throw Backend.Reply.error(422, "可用车型未选择");
        }
        d.add("types", types);
        d.add("extras", new JsonObject());
        JsonObject item = item("interim_car");
        item.add("itemable_id", JsonNull.INSTANCE);
        item.add("expect_amount", JsonNull.INSTANCE);
        item.add("detail", d);
        return item;
    }

    private static JsonObject item(String type) {
        JsonObject item = new JsonObject();
        item.addProperty("itemable_type", type);
        item.addProperty("itemable_type_i18n", ITEM_TYPES.get(type));
        item.addProperty("status", "waiting");
        item.addProperty("status_i18n", "待审批");
        item.add("transfinite_cause", new JsonArray());
        item.add("transfinite_description", new JsonArray());
        return item;
    }

    /** The item of an order application: one of the applicant's orders that broke the travel rules. */
    private JsonObject orderItem(JsonObject applicant, JsonObject form, Approval self) {
        JsonArray items = form.has("items") ? form.getAsJsonArray("items") : new JsonArray();
        if (items.size() != 1) {
            throw Backend.Reply.error(422, "请选择要审批的服务");
        }
        String no = str(items.get(0).getAsJsonObject(), "itemable_id");
        JsonObject order = no == null ? null : overLimits.get(no);
        if (order == null || order.get("user_id").getAsInt() != id(applicant)
                || !order.get("type").getAsString().equals(str(items.get(0).getAsJsonObject(), "itemable_type"))) {
            throw Backend.Reply.error(422, "该订单无需审批");
        }
        for (Approval a : approvals.values()) {
            if (a != self && no.equals(str(a.item, "itemable_id")) && ("applying".equals(a.status) || "approved".equals(a.status))) {
                throw Backend.Reply.error(422, "该订单已提交审批");
            }
        }
        JsonObject item = item(order.get("type").getAsString());
        item.addProperty("itemable_id", no);
        item.add("expect_amount", order.get("amount"));
        item.add("transfinite_cause", order.get("reasons").deepCopy());
        item.add("transfinite_description", order.get("descriptions").deepCopy());
        item.add("detail", JsonNull.INSTANCE);
        return item;
    }

    /** New pictures ({file}) are kept; earlier ones are kept when listed by id (under a key the app leaves blank). */
    private JsonArray attachments(JsonObject form, JsonArray earlier) {
        JsonArray out = new JsonArray();
        if (!form.has("all_attachments")) {
            return out;
        }
        for (JsonElement e : form.getAsJsonArray("all_attachments")) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("file")) {
                JsonObject att = new JsonObject();
                att.addProperty("id", nextAttachmentId++);
                att.addProperty("file_url", backend.baseUrl() + "attachments/" + att.get("id").getAsInt() + ".jpg");
                out.add(att);
            } else if (o.has("")) {
                for (JsonElement old : earlier) {
                    if (old.getAsJsonObject().get("id").getAsString().equals(o.get("").getAsString())) {
                        out.add(old);
                    }
                }
            }
        }
        return out;
    }

    private static void checkSubmittable(List<Approver> approvers, String description) {
        if (approvers.isEmpty()) {
            throw Backend.Reply.error(422, "审批人不能为空!");
        }
        if (description == null || description.trim().isEmpty()) {
            throw Backend.Reply.error(422, "当前申请说明未填写");
        }
    }

    private void submit(Approval a) {
        checkSubmittable(a.approvers, a.description);
        a.status = "applying";
        a.current = 0;
        a.remindedAt = null;
        event(a, a.applicant, "submit", a.description, null);
        reachCurrent(a);
        for (Copy p : a.cc) {
            unread(p.user, "cc_to_my").add(a.id);
        }
    }

    private synchronized Object submit(Backend.Call c) {
        Approval a = own(c);
        if (!"draft".equals(a.status)) {
            throw Backend.Reply.error(422, "该审批已提交");
        }
        submit(a);
        return view(a, a.applicant);
    }

    /** The current approver agrees (the next approver gets it, or the application is approved) or rejects it. */
    private synchronized Object decide(Backend.Call c, boolean agree) {
        JsonObject user = c.user();
        Approval a = visible(c);
        Approver p = current(a);
        if (p == null) {
            throw Backend.Reply.error(422, "该审批已" + STATES.get(a.status) + "，不能再审批");
        }
        if (p.user != user) {
            throw Backend.Reply.error(403, "您不是当前审批人");
        }
        event(a, user, agree ? "agree" : "reject", c.param("comment"), a.receivedAt);
        unread(user, "my_approve").remove(a.id);
        unread(a.applicant, "my_submit").add(a.id);
        if (!agree) {
            a.status = "rejected";
        } else if (a.current + 1 < a.approvers.size()) {
            a.current++;
            a.remindedAt = null;
            reachCurrent(a);
        } else {
            a.status = "approved";
            if (a.item.has("itemable_id") && !a.item.get("itemable_id").isJsonNull()) {
                a.item.addProperty("status", "approved");
                a.item.addProperty("status_i18n", "审批通过，待支付");
            }
        }
        if (!"applying".equals(a.status)) {
            a.receivedAt = null;
            tell(a.applicant, a, user, "您的" + CATEGORIES.get(a.category) + "申请" + STATES.get(a.status));
        }
        return view(a, user);
    }

    private synchronized Object comment(Backend.Call c) {
        JsonObject user = c.user();
        Approval a = visible(c);
        if ("draft".equals(a.status)) {
            throw Backend.Reply.error(422, "草稿不能评论");
        }
        String content = c.param("content");
        if (content == null || content.trim().isEmpty()) {
            throw Backend.Reply.error(422, "请输入评论内容");
        }
        event(a, user, "comment", content.trim(), null);
        if (user != a.applicant) {
            unread(a.applicant, "my_submit").add(a.id);
        }
        return view(a, user);
    }

    /** The applicant reminds the current approver, at most once in 10 minutes. */
    private synchronized Object remind(Backend.Call c) {
        Approval a = own(c);
        Approver p = current(a);
        if (p == null) {
            throw Backend.Reply.error(422, "只有审批中的申请可以催办");
        }
        if (a.remindedAt != null && a.remindedAt.isAfter(LocalDateTime.now().minusMinutes(10))) {
            throw Backend.Reply.error(422, "已提醒过当前审批人，请 10 分钟后再试");
        }
        a.remindedAt = LocalDateTime.now();
        unread(p.user, "my_approve").add(a.id);
        return view(a, a.applicant);
    }

    private synchronized Object withdraw(Backend.Call c) {
        Approval a = own(c);
        Approver p = current(a);
        if (p == null) {
            throw Backend.Reply.error(422, "只有审批中的申请可以撤回");
        }
        unread(p.user, "my_approve").remove(a.id);
        a.status = "withdraw";
        a.receivedAt = null;
        event(a, a.applicant, "withdraw", null, null);
        return view(a, a.applicant);
    }

    /** The current approver hands the application to a colleague, who becomes the approver of that step. */
    private synchronized Object turn(Backend.Call c) {
        JsonObject user = c.user();
        Approval a = visible(c);
        Approver p = current(a);
        if (p == null || p.user != user) {
            throw Backend.Reply.error(403, "您不是当前审批人");
        }
        JsonObject to = colleague(user, new com.google.gson.JsonPrimitive(Integer.parseInt(c.need("user_id"))), "转交人");
        if (to == a.applicant || a.approvers.stream().anyMatch(q -> q.user == to)) {
            throw Backend.Reply.error(422, "不能转交给申请人或其他审批人");
        }
        event(a, user, "turn", "转交给" + str(to, "name"), a.receivedAt);
        unread(user, "my_approve").remove(a.id);
        p.user = to;
        reachCurrent(a);
        return view(a, user);
    }

    // ==================== lists and counts ====================

    private boolean inList(Approval a, JsonObject user, String list) {
        if (list == null) {
            // the approvals tab: what waits for the user
            Approver p = current(a);
            return p != null && p.user == user || a.applicant == user && ("draft".equals(a.status) || p != null);
        }
        switch (list) {
            case "my_approve":
                return a.approvers.stream().anyMatch(p -> p.user == user && p.received);
            case "my_submit":
                return a.applicant == user;
            default:
                return !"draft".equals(a.status) && a.cc.stream().anyMatch(p -> p.user == user);
        }
    }

    private synchronized Object list(Backend.Call c) {
        JsonObject user = c.user();
        String type = c.param("type");
        if (type != null && !LISTS.contains(type)) {
            throw Backend.Reply.error(422, "审批类型不正确");
        }
        int page = Math.max(1, c.param("page") == null ? 1 : Integer.parseInt(c.param("page")));
        List<Approval> found = new ArrayList<>();
        for (Approval a : approvals.values()) {
            if (inList(a, user, type)) {
                found.add(a);
            }
        }
        found.sort((x, y) -> Long.compare(y.touched, x.touched));
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
            out.add(view(found.get(i), user));
        }
        return out;
    }

    private synchronized Object counts(Backend.Call c) {
        JsonObject user = c.user();
        JsonObject m = new JsonObject();
        for (String list : LISTS) {
            m.addProperty(list, unread(user, list).size());
        }
        return m;
    }

    /** Opening a list marks its applications read. */
    private synchronized Object read(Backend.Call c) {
        String type = c.need("type");
        if (!LISTS.contains(type)) {
            throw Backend.Reply.error(422, "审批类型不正确");
        }
        unread(c.user(), type).clear();
        return counts(c);
    }

    /** The reasons an order broke the travel rules (not in ResultResponse's shape: data is [{reason}]). */
    private synchronized Object beyondLimits(Backend.Call c) {
        JsonObject user = c.user();
        JsonObject order = overLimits.get(c.need("no"));
        JsonArray data = new JsonArray();
        if (order != null && order.get("user_id").getAsInt() == id(user)) {
            for (JsonElement r : order.getAsJsonArray("reasons")) {
                JsonObject o = new JsonObject();
                o.add("reason", r);
                data.add(o);
            }
        }
        return data;
    }

    // ==================== the application as a viewer sees it ====================

    private JsonObject view(Approval a, JsonObject viewer) {
        JsonObject d = new JsonObject();
        d.addProperty("id", a.id);
        d.addProperty("no", a.no);
        d.addProperty("title", String.valueOf(str(a.applicant, "name")) + "的" + CATEGORIES.get(a.category) + "申请");
        d.addProperty("status", a.status);
        d.addProperty("status_i18n", STATES.get(a.status));
        d.addProperty("category", a.category);
        d.addProperty("category_i18n", CATEGORIES.get(a.category));
        d.addProperty("description", a.description);
        d.addProperty("sourceable_type", str(a.applicant, "organization") + " " + str(a.applicant, "dept_name"));
        withUser(d, a.applicant);
        d.addProperty("received_at", a.receivedAt);
        JsonArray items = new JsonArray();
        items.add(a.item);
        d.add("items", items);
        JsonArray approvers = new JsonArray();
        for (int i = 0; i < a.approvers.size(); i++) {
            JsonObject o = withUser(new JsonObject(), a.approvers.get(i).user);
            o.addProperty("user_type", "User");
            o.addProperty("is_end", a.approvers.get(i).end);
            o.addProperty("step", i + 1);
            approvers.add(o);
        }
        d.add("approve_users", approvers);
        JsonArray cc = new JsonArray();
        for (Copy p : a.cc) {
            JsonObject o = withUser(new JsonObject(), p.user);
            o.addProperty("is_default", p.isDefault);
            cc.add(o);
        }
        d.add("cc_users", cc);
        JsonArray processes = new JsonArray();
        a.events.forEach(processes::add);
        boolean applying = "applying".equals(a.status);
        if (applying || "draft".equals(a.status)) {
            for (int i = applying ? a.current : 0; i < a.approvers.size(); i++) {
                JsonObject o = withUser(new JsonObject(), a.approvers.get(i).user);
                String action = applying && i == a.current ? "pending" : "waiting";
                o.addProperty("action", action);
                o.addProperty("action_i18n", ACTIONS.get(action));
                o.addProperty("received_at", "pending".equals(action) ? a.receivedAt : null);
                processes.add(o);
            }
        }
        d.add("processes", processes);
        d.add("attachments", a.attachments);
        Approver p = current(a);
        boolean approver = p != null && p.user == viewer;
        boolean applicant = a.applicant == viewer;
        d.addProperty("can_approve", approver);
        d.addProperty("can_reject", approver);
        d.addProperty("can_turn", approver);
        d.addProperty("can_comment", !"draft".equals(a.status) && involved(a, viewer));
        d.addProperty("can_withdraw", applicant && applying);
        d.addProperty("can_reminder", applicant && applying);
        d.addProperty("can_submit_approve", applicant && "draft".equals(a.status));
        return d;
    }

    private static Map<String, String> names(String... pairs) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put(pairs[i], pairs[i + 1]);
        }
        return m;
    }
}
