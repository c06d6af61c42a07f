package com.elrevex.enterprisehouse100.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.MainActivityKT;
import com.elrevex.enterprisehouse100.invoice.activity.InvoiceHomeActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

import backend.InvoiceApi;
import backend.MineApi;

/** Steps the invoice tests share: invoice home from the start, paid orders, clicks, typed text. */
final class InvoiceSteps {

    private InvoiceSteps() {
    }

    static InvoiceApi invoices() {
        return AppDriver.backend().module(InvoiceApi.class);
    }

    /** Invoice home from the program's start: the "Mine" tab, then its invoice row. */
    static Activity home(String cell) {
        AppDriver.signIn(cell);
        Activity main = AppDriver.route(AppDriver.launch());
        assertTrue(String.valueOf(main), main instanceof MainActivityKT);
        click(main.findViewById(R.id.rl_tab_3));
        Activity home = open(main.findViewById(R.id.fragment_mine_ll_invoice));
        assertTrue(String.valueOf(home), home instanceof InvoiceHomeActivity);
        return home;
    }

    /** The order selection screen of a business, chosen in the dialog of "申请开票". */
    static Activity orders(Activity home, String business) {
        click(home.findViewById(R.id.apply_ticket_layout));
        GridView types = ShadowDialog.getLatestDialog().findViewById(R.id.approval_type_gv);
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            if (business.equals(types.getAdapter().getItem(i))) {
                types.performItemClick(types.getAdapter().getView(i, null, types), i, i);
                Activity next = AppDriver.follow();
                assertNotNull(business, next);
                return next;
            }
        }
        throw new AssertionError(business);
    }

    /** Selects the rows of the order selection screen showing these texts, then "下一步": the invoice form. */
    static Activity select(Activity orders, String... texts) {
        for (String text : texts) {
            clickText(orders.findViewById(R.id.base_order_lv), text);
        }
        return open(orders.findViewById(R.id.base_invoice_order_tbv_next));
    }

    /** Fills the invoice form for a company title and picks the content of the invoice. */
    static void fill(Activity form, String head, String taxNo, String email) {
        type(form, R.id.invoice_create_tv_head, head);
        type(form, R.id.invoice_create_tv_ein, taxNo);
        type(form, R.id.invoice_create_et_email, email);
        click(form.findViewById(R.id.invoice_create_rl_content));
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "现代服务*代垫机票");
    }

    static void click(View v) {
        v.performClick();
        AppDriver.settle();
    }

    static Activity open(View v) {
        click(v);
        Activity next = AppDriver.follow();
        assertNotNull("nothing started", next);
        return next;
    }

    /** The intent of the screen the app asked for last, without starting it. */
    static Intent nextIntent() {
        Intent next = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            next = i;
        }
        assertNotNull("nothing started", next);
        return next;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the view showing this text, or the nearest parent that listens for clicks. */
    static void clickText(View root, String text) {
        if (root instanceof ListView) {
            ListView list = (ListView) root;
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
        }
        View v = find(root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        click(v);
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A request of the user's app to the backend; the data of its reply, which must succeed. */
    static JsonElement call(String cell, String method, String path, String body) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(AppDriver.backend().baseUrl() + path).openConnection();
            http.setRequestMethod(method);
            http.setRequestProperty("Authorization", "Token token=token-" + cell);
            if (body != null) {
                http.setRequestProperty("Content-Type", "application/json");
                http.setDoOutput(true);
                http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            JsonObject reply = new JsonParser().parse(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            assertEquals(reply.toString(), 0, reply.get("code").getAsInt());
            return reply.get("data");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A one-way flight for one adult booked by the user (signed in) and paid by company pay, as the flight screens do. */
    static JsonObject paidFlight(String cell, String flightNo, String name) {
        return flight(cell, flightNo, 4, name, true);
    }

    static JsonObject flight(String cell, String flightNo, int fromToday, String name, boolean paid) {
        String body = "{\"passengers\":[{\"name\":\"" + name + "\",\"ageType\":\"0\",\"cardType\":\"NI\","
                + "\"cardNo\":\"310101198001011000\",\"birthday\":\"1980-01-01\"}],\"insurance\":[],"
                + "\"dept_order\":{\"flight_info\":{\"flight_num\":\"" + flightNo + "\",\"dept_date\":\""
                + LocalDate.now().plusDays(fromToday) + "\",\"cabin\":\"V\"}},"
                + "\"contact_person\":{\"contact\":\"" + name + "\",\"contactMob\":\"" + cell + "\"}}";
        JsonObject order = call(cell, "POST", "api/v1/flight_orders", body).getAsJsonArray().get(0).getAsJsonObject();
        if (paid) {
            AppDriver.backend().module(MineApi.class).setPayCode(AppDriver.backend().usersByCell.get(cell), "123456");
            call(cell, "POST", "api/v1/payments/plane?no=" + order.get("no").getAsString()
                    + "&category=1&coupon_id=-1&pay_type=Company&pay_code=123456", "{}");
        }
        return order;
    }

    /** The user's invoice requests, newest first, as the history lists them. */
    static JsonArray history(String cell) {
        return call(cell, "GET", "api/v1/invoices/orders?page=1&per_page=20", null).getAsJsonArray();
    }

    /**
     * A hotel room over the city's standard (799 against 500 a night, on a weekday), booked with the cash coupon the
     * guest buys for the difference and paid by the company: the coupon's 299 is what the guest may invoice.
     */
    static JsonObject hotelOverStandard(String cell) {
        LocalDate in = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.TUESDAY));
        String body = "{\"hotel_id\":\"105\",\"rate_type_id\":\"105-1-1\",\"arrival_date\":\"" + in + "\",\"departure_date\":\""
                + in.plusDays(1) + "\",\"latest_arrival_time\":\"18:00\",\"room_nums\":\"1\",\"contact_name\":\"张四\","
                + "\"contact_mobile\":\"" + cell + "\",\"customers\":[{\"name\":\"张四\",\"cell\":\"" + cell + "\"}]}";
        String no = call(cell, "POST", "api/v1/hotel_orders", body).getAsJsonObject().get("no").getAsString();
        call(cell, "POST", "api/v1/hotel_orders/" + no + "/cash_coupons", "{}");
        AppDriver.backend().module(MineApi.class).setPayCode(AppDriver.backend().usersByCell.get(cell), "123456");
        call(cell, "POST", "api/v1/payments/hotel?no=" + no + "&coupon_id=-1&pay_type=Company&pay_code=123456", "{}");
        return AppDriver.backend().module(backend.HotelApi.class).order(no);
    }

    /** An invoice request for one paid order with the fee it owes, as the invoice form sends it; its no. */
    static String request(String cell, String type, JsonObject order, double fee) {
        String no = order.get("no").getAsString();
        String amount = String.format("%.2f", order.get("invoice_amount").getAsDouble() + fee);
        return call(cell, "POST", "api/v1/invoices/orders", "{\"order_type\":\"" + type + "\",\"order_ids\":\"" + no
                + "\",\"nos\":\"" + no + "\",\"head_name\":\"个人\",\"tax_no\":\"\",\"order_content\":\"现代服务*服务费\","
                + "\"memo\":\"\",\"amount\":\"" + amount + "\",\"service_amount\":\"" + String.format("%.2f", fee)
                + "\",\"email\":\"me@example.com\"}").getAsJsonObject().get("no").getAsString();
    }
}
