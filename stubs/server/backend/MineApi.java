/*
 * Stand-in for the app's server (part of backend.Backend): the "Mine" tab and what it opens. Profile, companies
 * (list, join by QR, switch), personal quota, coupon exchange, prompts, payment password and password-free payments,
 * company wallet (account, bills, credit adjustments), help questions, web pages and notifications. Companies,
 * help questions, prompts and exchange codes are seeded from data/mine.json; each company there names its managers
 * by cell, and only they see its wallet.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MineApi {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[][] CATEGORIES = {{"inbox", "站内通知"}, {"order_change", "订单更新"},
            {"approve", "审批消息"}, {"reimburse", "报销通知"}};

    private final Backend backend;
    private final JsonObject seed = Backend.data("mine.json").getAsJsonObject();
    /** Companies by id, as seeded; their credit adjustments are added as they are applied for. */
    private final Map<Integer, JsonObject> organizations = new LinkedHashMap<>();
    /** What this module keeps of each user, by cell. */
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Exchange codes already used. */
    private final Map<String, String> usedCodes = new ConcurrentHashMap<>();
    /** Answers to "did this solve your problem", by question id: {solved, unsolved}. */
    private final Map<Integer, int[]> helpVotes = new ConcurrentHashMap<>();
    private int nextId = 1;

    /** A user's companies, payment settings, quota, coupons and notifications. */
    private static final class Account {
        /** Company id -> membership state (已审核, 未审核 ...), the current company first. */
        final Map<Integer, String> memberships = new LinkedHashMap<>();
        /** Requests to join waiting for the company's administrator: company id -> the token of the sign-in that sent it. */
        final Map<Integer, String> waiting = new LinkedHashMap<>();
        String payCode;
        boolean smallPayment;
        double quota = 5000;
        double quotaUsed;
        final List<JsonObject> coupons = new ArrayList<>();
        final List<JsonObject> notifications = new ArrayList<>();
    }

    public MineApi(Backend backend) {
        this.backend = backend;
        for (JsonElement e : seed.getAsJsonArray("organizations")) {
            JsonObject org = e.getAsJsonObject();
            org.add("credit_adjustments", new JsonArray());
            organizations.put(org.get("id").getAsInt(), org);
        }
        backend.on("POST", "api/v1/users/me/profile", this::modifyProfile);
        backend.on("POST", "api/v1/organizations/join", this::join);
        backend.on("POST", "api/v1/organizations/switch", this::switchOrganization);
        backend.on("GET", "api/v1/organizations", this::organizationList);
        backend.on("GET", "api/v1/users/me/quota", this::quota);
        backend.on("GET", "api/v1/coupons/exchange", this::exchange);
        backend.on("GET", "api/v1/prompts", c -> seed.getAsJsonObject("prompts").get(c.need("module_type")));
        backend.on("POST", "api/v1/users/me/pay_code", this::setPayCode);
        backend.on("POST", "api/v1/users/me/pay_code/validate", this::validatePayCode);
        backend.on("POST", "api/v1/users/me/pay_code/reset", this::resetPayCode);
        backend.on("GET", "api/v1/users/me/small_payment", c -> avoidClose(account(c.user())));
        backend.on("POST", "api/v1/users/me/small_payment/update", this::setSmallPayment);
        backend.on("GET", "api/v1/company/account", this::companyAccount);
        backend.on("GET", "api/v1/company/bill", this::companyBill);
        backend.on("GET", "api/v1/credit_adjustments/standard", this::creditStandard);
        backend.on("POST", "api/v1/credit_adjustments", this::applyCredit);
        backend.on("GET", "api/v1/credit_adjustments", c -> page(c, manager(c).getAsJsonArray("credit_adjustments")));
        backend.on("GET", "api/v1/managers/bills", c -> page(c, bills(manager(c))));
        backend.on("GET", "api/v1/help_questions", this::help);
        backend.on("POST", "api/v1/help_questions/solved", this::helpSolved);
        backend.on("GET", "api/v1/notifications", this::notifications);
        backend.on("POST", "api/v1/notifications/read", this::read);
        backend.on("POST", "api/v1/notifications/read_all", this::readAll);
        backend.on("GET", "front/rules", this::rulesPage);
        backend.on("GET", "front/private", c -> Backend.Reply.html("<html><body><h1>隐私条款</h1>"
                + "<p>我们仅为提供差旅与企业服务使用您的手机号、姓名和订单信息。</p></body></html>"));
    }

    // ==================== for other modules and tests ====================

    /** Whether the user's payment password is the given one (company pay checks it). */
    public boolean checkPayCode(JsonObject user, String payCode) {
        String set = account(user).payCode;
        return set != null && set.equals(payCode);
    }

    /** Sets the user's payment password, as the settings screen does. */
    public void setPayCode(JsonObject user, String payCode) {
        account(user).payCode = payCode;
        user.addProperty("has_pay_code", true);
    }

    /** Whether the user turned on password-free small payments. */
    public boolean smallPayment(JsonObject user) {
        return account(user).smallPayment;
    }

    /** The coupons the user got by exchanging codes, in the coupon list's shape. */
    public List<JsonObject> coupons(JsonObject user) {
        return account(user).coupons;
    }

    /** Charges an amount to the user's personal quota (a booking paid by the company). */
    public void useQuota(JsonObject user, double amount) {
        account(user).quotaUsed += amount;
    }

    /** Whether the user's current company names them (by cell) among its managers. */
    public boolean isManager(JsonObject user) {
        JsonObject org = organizationByCode(user.get("organization_code").getAsString());
        return org != null && org.getAsJsonArray("managers").contains(user.get("cell"));
    }

    /** The user's companies in UserCompany's shape (id, name, phone, state, forbidden), the current one first. */
    public JsonArray companies(JsonObject user) {
        return companies(account(user));
    }

    /** The membership state of the user in a company (null: not a member). */
    public String membership(JsonObject user, String organizationCode) {
        JsonObject org = organizationByCode(organizationCode);
        return org == null ? null : account(user).memberships.get(org.get("id").getAsInt());
    }

    /** A company's administrator adds the user, or decides a request to join (state 已审核, 未通过 ...). */
    public void setMembership(JsonObject user, String organizationCode, String state) {
        account(user).memberships.put(organizationId(organizationCode), state);
    }

    /** How many of the user's notifications of a category are unread. */
    public synchronized int unread(JsonObject user, String category) {
        int n = 0;
        for (JsonObject m : account(user).notifications) {
            n += category.equals(m.get("category").getAsString()) && !m.get("read").getAsBoolean() ? 1 : 0;
        }
        return n;
    }

    /** {solved, unsolved} answers given to a help question. */
    public int[] helpVotes(int questionId) {
        return helpVotes.getOrDefault(questionId, new int[2]);
    }

    /**
     * A new notification for the user: category inbox | order_change | approve | reimburse; itemType and order
     * (no, order_type, biz_no, begin_location, end_location, begin_at) for order messages, approve (id, user_name,
     * user_avatar, item_names) for approval messages. Returns its id.
     */
    public synchronized int notify(JsonObject user, String category, String content, String itemType, JsonObject order,
                                   JsonObject approve) {
        JsonObject n = new JsonObject();
        n.addProperty("id", nextId++);
        n.addProperty("category", category);
        n.addProperty("content", content);
        n.addProperty("updated_at", LocalDateTime.now().format(TIME));
        n.addProperty("read", false);
        n.addProperty("item_type", itemType);
        n.add("order", order);
        n.add("approve", approve);
        account(user).notifications.add(0, n);
        return n.get("id").getAsInt();
    }

    // ==================== profile and companies ====================

    private synchronized Account account(JsonObject user) {
        return accounts.computeIfAbsent(user.get("cell").getAsString(), cell -> {
            Account a = new Account();
            JsonElement code = user.get("organization_code");
            JsonObject org = code == null ? null : organizationByCode(code.getAsString());
            if (org != null) {
                a.memberships.put(org.get("id").getAsInt(), "已审核");
            }
            return a;
        });
    }

    private int organizationId(String code) {
        return organizationByCode(code).get("id").getAsInt();
    }

    private JsonObject organizationByCode(String code) {
        for (JsonObject org : organizations.values()) {
            if (org.get("code").getAsString().equals(code)) {
                return org;
            }
        }
        return null;
    }

    private Object modifyProfile(Backend.Call c) {
        JsonObject user = c.user();
        JsonObject json = c.json != null && c.json.isJsonObject()
                ? c.json.getAsJsonObject().getAsJsonObject("user") : null;
        if (json != null && json.has("avatar")) {
            // the picture itself is not kept: the user gets a new picture address
            if (json.get("avatar").getAsString().isEmpty()) {
                throw Backend.Reply.error(422, "头像不能为空");
            }
            user.addProperty("avatar", backend.baseUrl() + "avatars/" + UUID.randomUUID() + ".jpg");
        } else if (c.param("user[name]") != null) {
            String name = c.need("user[name]").trim();
            if (name.isEmpty() || name.length() > 16) {
                throw Backend.Reply.error(422, "姓名格式不正确");
            }
            user.addProperty("name", name);
        } else {
            String email = c.need("user[email]");
            if (!email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")) {
                throw Backend.Reply.error(422, "邮箱格式不正确");
            }
            user.addProperty("email", email);
        }
        return user;
    }

    private Object join(Backend.Call c) {
        JsonObject user = c.user();
        JsonObject org = organizationByCode(c.need("organization_code"));
        if (org == null) {
            throw Backend.Reply.error(20001, "企业不存在，请确认二维码是否正确");
        }
        Account account = account(user);
        int id = org.get("id").getAsInt();
        if (account.memberships.containsKey(id)) {
            throw Backend.Reply.error(20002, "您已是「" + org.get("name").getAsString() + "」的成员");
        }
        account.memberships.put(id, "未审核");
        account.waiting.put(id, c.token);
        notify(user, "inbox", "您已申请加入「" + org.get("name").getAsString() + "」，请等待企业管理员审核", null, null, null);
        return null;
    }

    private Object switchOrganization(Backend.Call c) {
        JsonObject user = c.user();
        Account account = account(user);
        int id = Integer.parseInt(c.need("organization_id"));
        String state = account.memberships.get(id);
        if (state == null) {
            throw Backend.Reply.error(20003, "您不是该企业的成员");
        }
        if (!"已审核".equals(state)) {
            throw Backend.Reply.error(20004, "您加入该企业的申请" + state + "，暂不能切换");
        }
        account.memberships.remove(id);
        Map<Integer, String> rest = new LinkedHashMap<>(account.memberships);
        account.memberships.clear();
        account.memberships.put(id, state);
        account.memberships.putAll(rest);
        JsonObject org = organizations.get(id);
        user.addProperty("organization", org.get("name").getAsString());
        user.addProperty("organization_code", org.get("code").getAsString());
        user.addProperty("organization_phone", org.get("phone").getAsString());
        return companies(account);
    }

    /** The user's companies, as the home tab loads them; the administrators approve a request by the user's next sign-in. */
    private synchronized Object organizationList(Backend.Call c) {
        Account account = account(c.user());
        account.waiting.entrySet().removeIf(w -> {
            if (w.getValue().equals(c.token)) {
                return false;
            }
            account.memberships.replace(w.getKey(), "未审核", "已审核");
            return true;
        });
        return companies(account);
    }

    /** The user's companies in UserCompany's shape, the current one first. */
    private JsonArray companies(Account account) {
        JsonArray list = new JsonArray();
        for (Map.Entry<Integer, String> m : account.memberships.entrySet()) {
            JsonObject org = organizations.get(m.getKey());
            JsonObject company = new JsonObject();
            company.addProperty("id", m.getKey());
            company.addProperty("name", org.get("name").getAsString());
            company.addProperty("phone", org.get("phone").getAsString());
            company.addProperty("state", m.getValue());
            company.addProperty("forbidden", org.has("forbidden") ? org.get("forbidden").getAsString() : "");
            list.add(company);
        }
        return list;
    }

    private Object quota(Backend.Call c) {
        Account account = account(c.user());
        JsonObject q = new JsonObject();
        q.addProperty("category", "month");
        q.addProperty("quota", account.quota);
        q.addProperty("available_quota", Math.max(0, account.quota - account.quotaUsed));
        return q;
    }

    private Object exchange(Backend.Call c) {
        JsonObject user = c.user();
        c.need("mod");
        // the code comes under a key the app leaves blank; it is the last part of the scanned text
        String text = c.params.containsKey("") ? c.params.get("") : c.need("code");
        String code = text.substring(Math.max(text.lastIndexOf(':'), text.lastIndexOf('=')) + 1).trim();
        JsonObject template = seed.getAsJsonObject("exchange_codes").getAsJsonObject(code);
        if (template == null) {
            throw Backend.Reply.error(30001, "兑换码无效");
        }
        if (usedCodes.putIfAbsent(code, user.get("cell").getAsString()) != null) {
            throw Backend.Reply.error(30002, "兑换码已被使用");
        }
        JsonObject coupon = template.deepCopy();
        synchronized (this) {
            coupon.addProperty("id", nextId++);
        }
        coupon.addProperty("no", "C" + coupon.get("id").getAsInt() + code);
        coupon.addProperty("effectived_at", LocalDate.now().toString());
        coupon.addProperty("expiried_at", LocalDate.now().plusMonths(3).toString());
        coupon.addProperty("status", "unused");
        coupon.addProperty("allow_pay_type", 0);
        account(user).coupons.add(coupon);
        return "兑换成功，获得" + template.get("name").getAsString() + " " + template.get("price").getAsInt() + " 元";
    }

    // ==================== payment password ====================

    private static JsonObject avoidClose(Account account) {
        JsonObject a = new JsonObject();
        a.addProperty("result", account.payCode != null);
        a.addProperty("small_payment", account.smallPayment);
        a.addProperty("small_payment_limit", "200.00");
        return a;
    }

    private static String checkNewPayCode(String payCode) {
        if (!payCode.matches("\\d{6}")) {
            throw Backend.Reply.error(422, "支付密码须为 6 位数字");
        }
        return payCode;
    }

    private Object setPayCode(Backend.Call c) {
        JsonObject user = c.user();
        Account account = account(user);
        String payCode = checkNewPayCode(c.need("user[pay_code]"));
        if (account.payCode != null && !account.payCode.equals(c.param("user[old_pay_code]"))) {
            throw Backend.Reply.error(40001, "原支付密码错误");
        }
        account.payCode = payCode;
        user.addProperty("has_pay_code", true);
        return avoidClose(account);
    }

    private Object validatePayCode(Backend.Call c) {
        Account account = account(c.user());
        if (account.payCode == null) {
            throw Backend.Reply.error(40002, "请先设置支付密码");
        }
        if (!account.payCode.equals(c.need("pay_code"))) {
            throw Backend.Reply.error(40001, "支付密码错误");
        }
        return null;
    }

    private Object resetPayCode(Backend.Call c) {
        JsonObject user = c.user();
        String cell = user.get("cell").getAsString();
        if (!backend.module(AccountApi.class).useCode("change_pay_code", cell, c.need("code"))) {
            throw Backend.Reply.error(10001, "验证码错误");
        }
        String payCode = checkNewPayCode(c.need("pay_code"));
        if (!payCode.equals(c.need("confirm_pay_code"))) {
            throw Backend.Reply.error(422, "两次输入密码不一致");
        }
        account(user).payCode = payCode;
        user.addProperty("has_pay_code", true);
        return null;
    }

    private Object setSmallPayment(Backend.Call c) {
        Account account = account(c.user());
        if (account.payCode == null) {
            throw Backend.Reply.error(40002, "请先设置支付密码");
        }
        account.smallPayment = Boolean.parseBoolean(c.need("small_payment"));
        return avoidClose(account);
    }

    // ==================== company wallet ====================

    /** The current company of a manager; 403 for other users. */
    private JsonObject manager(Backend.Call c) {
        JsonObject user = c.user();
        if (!isManager(user)) {
            throw Backend.Reply.error(403, "仅企业管理员可查看企业账户");
        }
        return organizationByCode(user.get("organization_code").getAsString());
    }

    private Object companyAccount(Backend.Call c) {
        JsonObject org = manager(c);
        JsonObject purse = new JsonObject();
        purse.addProperty("is_credit", org.get("is_credit").getAsBoolean());
        purse.addProperty("total_amount", org.get("total_amount").getAsDouble());
        purse.addProperty("surplus_amount",
                org.get("total_amount").getAsDouble() - org.get("used_amount").getAsDouble());
        return purse;
    }

    /** This month's bill followed by the earlier ones. */
    private static JsonArray bills(JsonObject org) {
        JsonArray list = new JsonArray();
        JsonObject current = new JsonObject();
        current.addProperty("bill_name", LocalDate.now().getYear() + "年" + LocalDate.now().getMonthValue() + "月账单");
        current.addProperty("bill_amount", org.get("used_amount").getAsDouble());
        current.addProperty("is_credit", org.get("is_credit").getAsBoolean());
        current.addProperty("state", "unbilled");
        list.add(current);
        list.addAll(org.getAsJsonArray("bills"));
        return list;
    }

    private Object companyBill(Backend.Call c) {
        JsonObject org = manager(c);
        JsonObject bill = bills(org).get(0).getAsJsonObject();
        LocalDate due = LocalDate.now().plusMonths(1).withDayOfMonth(Math.max(1, org.get("repayment_day").getAsInt()));
        bill.addProperty("repayment_date", due.toString());
        bill.addProperty("remain_amount", org.get("used_amount").getAsDouble());
        bill.addProperty("days", (int) (due.toEpochDay() - LocalDate.now().toEpochDay()));
        return bill;
    }

    private static JsonObject pendingAdjustment(JsonObject org) {
        for (JsonElement e : org.getAsJsonArray("credit_adjustments")) {
            if ("pending".equals(e.getAsJsonObject().get("status").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private Object creditStandard(Backend.Call c) {
        JsonObject org = manager(c);
        JsonObject pending = pendingAdjustment(org);
        JsonObject state = new JsonObject();
        state.addProperty("is_standard", org.get("is_credit").getAsBoolean() && pending == null);
        state.add("credit_adjustment", pending);
        return state;
    }

    private Object applyCredit(Backend.Call c) {
        JsonObject org = manager(c);
        JsonObject apply = c.json == null ? null : c.json.getAsJsonObject().getAsJsonObject("credit_adjustment");
        if (apply == null) {
            throw Backend.Reply.error(422, "缺少参数 credit_adjustment");
        }
        if (!org.get("is_credit").getAsBoolean() || pendingAdjustment(org) != null) {
            throw Backend.Reply.error(60001, "当前不能申请提额");
        }
        double balance;
        try {
            balance = Double.parseDouble(apply.get("balance").getAsString());
        } catch (NumberFormatException e) {
            throw Backend.Reply.error(422, "请输入正确的金额");
        }
        if (balance <= org.get("total_amount").getAsDouble()) {
            throw Backend.Reply.error(60002, "申请额度须高于当前额度");
        }
        JsonObject record = new JsonObject();
        record.addProperty("created_at", LocalDateTime.now().format(TIME));
        record.addProperty("balance", balance);
        record.addProperty("note", apply.has("note") ? apply.get("note").getAsString() : "");
        record.addProperty("status", "pending");
        record.addProperty("status_name", "审核中");
        JsonArray list = org.getAsJsonArray("credit_adjustments");
        JsonArray newest = new JsonArray();
        newest.add(record);
        newest.addAll(list);
        org.add("credit_adjustments", newest);
        notify(c.user(), "inbox", "您的提额申请（" + apply.get("balance").getAsString() + " 元）已提交，正在审核", null, null, null);
        return null;
    }

    /** One page (page, per_page) of a list. */
    private static JsonArray page(Backend.Call c, JsonArray all) {
        int page = Integer.parseInt(c.need("page"));
        int perPage = Integer.parseInt(c.need("per_page"));
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * perPage; i >= 0 && i < all.size() && i < page * perPage; i++) {
            out.add(all.get(i));
        }
        return out;
    }

    // ==================== help ====================

    private Object help(Backend.Call c) {
        String key = c.param("search_key_word");
        JsonArray categories = new JsonArray();
        JsonArray found = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("help")) {
            JsonObject category = e.getAsJsonObject().deepCopy();
            for (JsonElement q : category.getAsJsonArray("help_questions")) {
                JsonObject question = q.getAsJsonObject();
                question.addProperty("category_name", category.get("name").getAsString());
                if (key != null && (question.get("question_description").getAsString().contains(key)
                        || question.get("answer").getAsString().contains(key))) {
                    found.add(question);
                }
            }
            categories.add(category);
        }
        return key == null ? categories : found;
    }

    private Object helpSolved(Backend.Call c) {
        c.user();
        int id = Integer.parseInt(c.need("help_question_id"));
        boolean known = false;
        for (JsonElement e : seed.getAsJsonArray("help")) {
            for (JsonElement q : e.getAsJsonObject().getAsJsonArray("help_questions")) {
                known |= q.getAsJsonObject().get("id").getAsInt() == id;
            }
        }
        if (!known) {
            throw Backend.Reply.error(404, "问题不存在");
        }
        int[] votes = helpVotes.computeIfAbsent(id, k -> new int[2]);
        synchronized (votes) {
            votes[Boolean.parseBoolean(c.need("solved")) ? 0 : 1]++;
        }
        return null;
    }

    // ==================== notifications ====================

    private Object notifications(Backend.Call c) {
        Account account = account(c.user());
        String category = c.param("category");
        synchronized (this) {
            if (category != null) {
                JsonArray list = new JsonArray();
                for (JsonObject n : account.notifications) {
                    if (category.equals(n.get("category").getAsString())) {
                        list.add(n);
                    }
                }
                return list;
            }
            return overview(account, Integer.parseInt(c.need("page")));
        }
    }

    /** Unread counts, the categories with their latest message, and one page (10) of all messages. */
    private static JsonObject overview(Account account, int page) {
        JsonObject data = new JsonObject();
        JsonArray categories = new JsonArray();
        int unread = 0;
        for (String[] cat : CATEGORIES) {
            JsonObject info = new JsonObject();
            info.addProperty("category", cat[0]);
            info.addProperty("category_name", cat[1]);
            int count = 0;
            for (JsonObject n : account.notifications) {
                if (cat[0].equals(n.get("category").getAsString())) {
                    if (!info.has("content")) {
                        info.addProperty("content", n.get("content").getAsString());
                        info.addProperty("updated_at", n.get("updated_at").getAsString());
                    }
                    count += n.get("read").getAsBoolean() ? 0 : 1;
                }
            }
            info.addProperty("unread_count", count);
            unread += count;
            categories.add(info);
        }
        JsonArray all = new JsonArray();
        for (int i = (page - 1) * 10; i >= 0 && i < account.notifications.size() && i < page * 10; i++) {
            all.add(account.notifications.get(i));
        }
        data.addProperty("has_unread_notification", unread > 0);
        data.addProperty("unread_notification_count", unread);
        data.add("category_info", categories);
        data.add("all_detail", all);
        return data;
    }

    private Object read(Backend.Call c) {
        Account account = account(c.user());
        int id = Integer.parseInt(c.need("notification_id"));
        synchronized (this) {
            for (JsonObject n : account.notifications) {
                if (n.get("id").getAsInt() == id) {
                    n.addProperty("read", true);
                    return null;
                }
            }
        }
        throw Backend.Reply.error(404, "消息不存在");
    }

    private Object readAll(Backend.Call c) {
        Account account = account(c.user());
        String category = c.param("category");
        synchronized (this) {
            for (JsonObject n : account.notifications) {
                if (category == null || category.isEmpty() || category.equals(n.get("category").getAsString())) {
                    n.addProperty("read", true);
                }
            }
            return overview(account, 1);
        }
    }

    // ==================== pages ====================

    /** The travel rules of the company of the user with this cell. */
    private Object rulesPage(Backend.Call c) {
        JsonObject user = backend.usersByCell.get(String.valueOf(c.param("cell")));
        JsonObject org = user == null ? null : organizationByCode(user.get("organization_code").getAsString());
        StringBuilder html = new StringBuilder("<html><body><h1>差旅标准</h1>");
        if (org == null) {
            html.append("<p>您还未加入企业，暂无差旅标准</p>");
        } else {
            html.append("<h2>").append(org.get("name").getAsString()).append("</h2><ul>");
            for (JsonElement rule : org.getAsJsonArray("rules")) {
                html.append("<li>").append(rule.getAsString()).append("</li>");
            }
            html.append("</ul>");
        }
        return Backend.Reply.html(html.append("</body></html>").toString());
    }
}
