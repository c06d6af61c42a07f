/*
 * Stand-in for the app's server (part of backend.Backend): electronic invoices. The company's invoicing details
 * (data/invoice.json), the user's invoice titles, and invoice requests made of the paid orders that the booking
 * modules registered with SharedApi. A request under 300 yuan waits for its 20 yuan fee (paid through the shared
 * payment endpoint); the invoice is issued by the look at the request after the one that found it invoicing, and
 * then a small PDF of it is served.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class InvoiceApi {

    /** Orders worth more than this are invoiced without the fee. */
    private static final double FREE_ABOVE = 300;
    private static final double FEE = 20;
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final Map<String, String> TYPE_NAMES = new HashMap<>();

    static {
        TYPE_NAMES.put("TaxiOrder", "用车");
        TYPE_NAMES.put("CarOrder", "接送机");
        TYPE_NAMES.put("HotelOrder", "酒店");
        TYPE_NAMES.put("BusOrder", "汽车票");
        TYPE_NAMES.put("TrainOrder", "火车票");
        TYPE_NAMES.put("FlightOrder", "国内机票");
        TYPE_NAMES.put("InternationalFlightOrder", "国际机票");
    }

    private final Backend backend;
    private final JsonObject seed = Backend.data("invoice.json").getAsJsonObject();
    /** Invoice titles by the cell of their user. */
    private final Map<String, List<JsonObject>> heads = new HashMap<>();
    /** Invoice requests in the order they were made; each keeps its user's cell and its orders' nos. */
    private final List<JsonObject> requests = new ArrayList<>();
    /** Nos of the orders already in an invoice request. */
    private final Set<String> invoiced = new HashSet<>();
    private int nextHeadId = 1;
    private int nextNo = 1;

    public InvoiceApi(Backend backend) {
        this.backend = backend;
        backend.on("GET", "api/v1/invoices/home", c -> seed.getAsJsonObject("companies").get(str(c.user(), "organization_code")));
        backend.on("GET", "api/v1/invoices/service_orders", this::invoiceable);
        backend.on("GET", "api/v1/invoices/emails", this::emails);
        backend.on("GET", "api/v1/invoices/heads", c -> page(c, heads(c.user())));
        backend.on("POST", "api/v1/invoices/heads", c -> saveHead(c, null));
        backend.on("PUT", "api/v1/invoices/heads/:id", c -> saveHead(c, head(c)));
        backend.on("DELETE", "api/v1/invoices/heads/:id", c -> {
            synchronized (this) {
                heads(c.user()).remove(head(c));
            }
            return null;
        });
        backend.on("POST", "api/v1/invoices/orders", this::create);
        backend.on("GET", "api/v1/invoices/orders", this::history);
        backend.on("GET", "api/v1/invoices/orders/:no", c -> look(request(c)));
        backend.on("GET", "api/v1/invoices/orders/:no/child_orders", c -> page(c, children(request(c))));
        backend.on("GET", "invoices/pdf/:name", this::pdf);
    }

    // ==================== for tests ====================

    /** An invoice request as stored (service_order holds its state), or null. */
    public synchronized JsonObject request(String no) {
        for (JsonObject r : requests) {
            if (r.get("no").getAsString().equals(no)) {
                return r;
            }
        }
        return null;
    }

    /** The invoicing clerk issues the invoice of a request whose fee is settled: its PDF can be fetched. */
    private synchronized void issue(String no) {
        JsonObject so = request(no).getAsJsonObject("service_order");
        if (!"ongoing".equals(str(so, "status"))) {
            throw new IllegalStateException("not ready to issue: " + str(so, "status"));
        }
        status(so, "applyed", "已开票");
        so.addProperty("invoice_success_time", LocalDateTime.now().format(STAMP));
        JsonArray pdfs = new JsonArray();
        pdfs.add(backend.baseUrl() + "invoices/pdf/" + no + ".pdf");
        so.add("invoice_address", pdfs);
    }

    // ==================== orders to invoice ====================

    /** The user's paid orders of a business that are in no invoice request yet, newest (highest no) first. */
    private synchronized Object invoiceable(Backend.Call c) {
        int userId = c.user().get("id").getAsInt();
        String type = c.need("order_type");
        List<JsonObject> list = new ArrayList<>();
        for (SharedApi.Order o : backend.module(SharedApi.class).orders()) {
            if (o.userId == userId && o.type.equals(type) && !invoiced.contains(o.no) && paid(o)) {
                list.add(o.json);
            }
        }
        list.sort((x, y) -> str(y, "no").compareTo(str(x, "no")));
        return page(c, list);
    }

    private static boolean paid(SharedApi.Order o) {
        synchronized (o.json) {
            String states = str(o.json, "state") + str(o.json, "state_name") + str(o.json, "pay_state")
                    + (o.json.has("service_order") && o.json.get("service_order").isJsonObject()
                    ? str(o.json.getAsJsonObject("service_order"), "state") : "");
            return o.hooks.amountDue(o.json) == null && amount(o.json) > 0
                    && !states.contains("取消") && !states.contains("cancel");
        }
    }

    private static double amount(JsonObject order) {
        String v = str(order, "invoice_amount");
        return v.isEmpty() ? 0 : Double.parseDouble(v);
    }

    // ==================== requests ====================

    /** The first entry prefills the form: the e-mail the user invoiced to last, and their default title. */
    private synchronized Object emails(Backend.Call c) {
        JsonObject user = c.user();
        JsonObject entry = new JsonObject();
        for (JsonObject r : requests) {
            if (str(r, "cell").equals(str(user, "cell"))) {
                entry.addProperty("email", str(r.getAsJsonObject("service_order"), "email"));
            }
        }
        for (JsonObject h : heads(user)) {
            if (h.get("default_head").getAsBoolean()) {
                entry.add("default_head", h);
            }
        }
        List<JsonObject> list = new ArrayList<>();
        if (entry.size() > 0) {
            list.add(entry);
        }
        return list;
    }

    /**
     * An invoice request for orders of one business (nos joined by ","): the amount must be what the orders are
     * worth plus the fee they owe. Without a fee the invoicing starts at once; with one it waits for its payment.
     */
    private synchronized Object create(Backend.Call c) {
        JsonObject user = c.user();
        String type = c.need("order_type");
        if (!TYPE_NAMES.containsKey(type)) {
            throw Backend.Reply.error(422, "不支持的开票业务");
        }
        String head = c.need("head_name");
        String email = c.need("email");
        String content = c.need("order_content");
        SharedApi shared = backend.module(SharedApi.class);
        List<JsonObject> orders = new ArrayList<>();
        double worth = 0;
        for (String no : c.need("nos").split(",")) {
            SharedApi.Order o = shared.order(no);
            if (o == null || o.userId != user.get("id").getAsInt() || !o.type.equals(type) || invoiced.contains(no)
                    || !paid(o)) {
                throw Backend.Reply.error(422, "订单 " + no + " 不能开票");
            }
            orders.add(o.json);
            worth += amount(o.json);
        }
        double fee = worth > FREE_ABOVE ? 0 : FEE;
        if (Math.abs(Double.parseDouble(c.need("amount")) - worth - fee) > 0.001
                || Math.abs(Double.parseDouble(c.need("service_amount")) - fee) > 0.001) {
            throw Backend.Reply.error(422, "开票金额有误，请重新选择订单");
        }
        String no = String.format("I%09d", nextNo++);
        JsonObject so = new JsonObject();
        so.addProperty("order_type", type);
        so.addProperty("order_type_name", TYPE_NAMES.get(type));
        so.addProperty("head_name", head);
        so.addProperty("tax_no", c.param("tax_no") == null ? "" : c.param("tax_no"));
        so.addProperty("invoice_content", content);
        so.addProperty("memo", c.param("memo") == null ? "" : c.param("memo"));
        so.addProperty("email", email);
        so.addProperty("amount", worth + fee);
        so.addProperty("service_amount", fee);
        so.addProperty("service_amount_state", fee > 0 ? "待支付" : "");
        so.addProperty("children_size", orders.size());
        so.addProperty("operation_type", "");
        so.addProperty("invoice_success_time", "");
        so.add("invoice_address", new JsonArray());
        if (fee > 0) {
            status(so, "pending", "待支付");
        } else {
            status(so, "ongoing", "开票中");
        }
        JsonObject request = new JsonObject();
        request.addProperty("no", no);
        request.addProperty("created_at", LocalDateTime.now().format(STAMP));
        request.addProperty("can_disable", fee > 0);
        request.add("service_order", so);
        request.addProperty("cell", str(user, "cell"));
        JsonArray nos = new JsonArray();
        for (JsonObject o : orders) {
            nos.add(str(o, "no"));
            invoiced.add(str(o, "no"));
        }
        request.add("orders", nos);
        requests.add(request);
        shared.register(no, "InvoiceOrder", user, request, fees);
        return view(request);
    }

    /** The fee of a request is paid through the shared payment endpoint; cancelling frees its orders. */
    private final SharedApi.Hooks fees = new SharedApi.Hooks() {
        @Override
        public Double amountDue(JsonObject request) {
            synchronized (InvoiceApi.this) {
                JsonObject so = request.getAsJsonObject("service_order");
                return "pending".equals(str(so, "status")) ? so.get("service_amount").getAsDouble() : null;
            }
        }

        @Override
        public void paid(JsonObject request, String channel, double amount, JsonObject coupon) {
            synchronized (InvoiceApi.this) {
                JsonObject so = request.getAsJsonObject("service_order");
                status(so, "ongoing", "开票中");
                so.addProperty("service_amount_state", "已支付");
                request.addProperty("can_disable", false);
            }
        }

        @Override
        public boolean cancel(JsonObject request) {
            synchronized (InvoiceApi.this) {
                JsonObject so = request.getAsJsonObject("service_order");
                if (!"pending".equals(str(so, "status"))) {
                    return false;
                }
                status(so, "invalid", "已取消");
                request.addProperty("can_disable", false);
                for (int i = 0; i < request.getAsJsonArray("orders").size(); i++) {
                    invoiced.remove(request.getAsJsonArray("orders").get(i).getAsString());
                }
                return true;
            }
        }
    };

    private synchronized Object history(Backend.Call c) {
        String cell = str(c.user(), "cell");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : requests) {
            if (str(r, "cell").equals(cell)) {
                list.add(0, look(r));
            }
        }
        return page(c, list);
    }

    private synchronized JsonObject request(Backend.Call c) {
        JsonObject r = request(c.var("no"));
        if (r == null || !str(r, "cell").equals(str(c.user(), "cell"))) {
            throw Backend.Reply.error(404, "发票订单不存在");
        }
        return r;
    }

    private synchronized List<JsonObject> children(JsonObject request) {
        SharedApi shared = backend.module(SharedApi.class);
        List<JsonObject> list = new ArrayList<>();
        for (int i = 0; i < request.getAsJsonArray("orders").size(); i++) {
            list.add(shared.order(request.getAsJsonArray("orders").get(i).getAsString()).json);
        }
        return list;
    }

    /** A request as a look finds it: the look after one that found it invoicing finds it issued. */
    private JsonObject look(JsonObject request) {
        boolean invoicing = "ongoing".equals(str(request.getAsJsonObject("service_order"), "status"));
        if (invoicing && request.has("looked")) {
            issue(str(request, "no"));
        } else if (invoicing) {
            request.addProperty("looked", true);
        }
        return view(request);
    }

    /** A request as the app reads it (InvoiceList). */
    private static JsonObject view(JsonObject request) {
        JsonObject v = request.deepCopy();
        v.remove("cell");
        v.remove("orders");
        v.remove("looked");
        return v;
    }

    private static void status(JsonObject serviceOrder, String status, String name) {
        serviceOrder.addProperty("status", status);
        serviceOrder.addProperty("status_name", name);
    }

    // ==================== titles ====================

    private List<JsonObject> heads(JsonObject user) {
        return heads.computeIfAbsent(str(user, "cell"), k -> new ArrayList<>());
    }

    private synchronized JsonObject head(Backend.Call c) {
        for (JsonObject h : heads(c.user())) {
            if (h.get("id").getAsString().equals(c.var("id"))) {
                return h;
            }
        }
        throw Backend.Reply.error(404, "发票抬头不存在");
    }

    /** Adds or edits a title: a company title needs its tax number; a default one takes the place of the old. */
    private synchronized Object saveHead(Backend.Call c, JsonObject head) {
        String name = c.need("head");
        boolean company = "org_head".equals(c.need("head_type"));
        String taxNo = company ? c.need("tax_no") : "";
        List<JsonObject> list = heads(c.user());
        if (head == null) {
            head = new JsonObject();
            head.addProperty("id", nextHeadId++);
            list.add(head);
        }
        boolean isDefault = "default".equals(c.param("default_head"));
        if (isDefault) {
            for (JsonObject h : list) {
                h.addProperty("default_head", false);
            }
        }
        head.addProperty("head", name);
        head.addProperty("tax_no", taxNo);
        head.addProperty("head_type", company ? "企业" : "个人");
        head.addProperty("default_head", isDefault);
        return null;
    }

    // ==================== PDF ====================

    /** A one-page PDF of an issued invoice (plain ASCII, so it travels as text). */
    private synchronized Object pdf(Backend.Call c) {
        String no = c.var("name").replaceFirst("\\.pdf$", "");
        JsonObject r = request(no);
        if (r == null || !"applyed".equals(str(r.getAsJsonObject("service_order"), "status"))) {
            return new Backend.Reply(404, "not found");
        }
        String text = "BT /F1 18 Tf 40 100 Td (Invoice " + no + "  "
                + String.format("%.2f", r.getAsJsonObject("service_order").get("amount").getAsDouble()) + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 400 200] /Contents 4 0 R"
                    + " /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = out.length();
        out.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        Backend.Reply reply = new Backend.Reply(200, out.toString());
        reply.contentType = "application/pdf";
        return reply;
    }

    // ==================== helpers ====================

    /** One page of a list (page from 1, per_page, 20 by default). */
    private static List<JsonObject> page(Backend.Call c, List<JsonObject> list) {
        int page = c.param("page") == null ? 1 : Integer.parseInt(c.param("page"));
        int per = c.param("per_page") == null ? 20 : Integer.parseInt(c.param("per_page"));
        int from = Math.min(list.size(), (page - 1) * per);
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + per)));
    }

    private static String str(JsonObject o, String key) {
        return SharedApi.str(o, key);
    }
}
