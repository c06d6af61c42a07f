package com.elrevex.enterprisehouse100.flight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.MainActivityKT;
import com.elrevex.enterprisehouse100.bean.ServiceItem;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneBookActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneNewInfoActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneServiceActivity;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import backend.FlightApi;
import backend.SharedApi;

/** Ways into the inland flight screens, the answers of the screens they open and orders booked ahead, for the flight tests. */
final class FlightDriver {

    private FlightDriver() {
    }

    /** A cell phone number of its own for each test, since the backend keeps its users' orders and travellers. */
    static String cell(String testName) {
        return String.format("1380%07d", Math.abs(testName.hashCode()) % 10_000_000);
    }

    /** A signed-in user who allowed location (the stand-in locates Shanghai). */
    static FlightApi start(String cell) {
        AppDriver.signOut();
        AppDriver.signIn(cell);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return AppDriver.backend().module(FlightApi.class);
    }

    /** The flight search screen, opened from the home grid's "国内机票" entry. */
    static PlaneBookActivity openBook() {
        Activity main = AppDriver.route(AppDriver.launch());
        assertTrue(String.valueOf(main), main instanceof MainActivityKT);
        GridView grid = main.findViewById(R.id.fragment_service_gv);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("国内机票".equals(((ServiceItem) grid.getAdapter().getItem(i)).name)) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        return (PlaneBookActivity) AppDriver.follow();
    }

    /** Chooses a city in the city picker that the given view opens, by typing its pinyin, or the located city (null). */
    static void pickCity(PlaneBookActivity book, int id, String pinyin) {
        Activity picker = open(book, id);
        if (pinyin == null) {
            click(row((ListView) picker.findViewById(R.id.city_list_lv), 0));
        } else {
            ((EditText) picker.findViewById(R.id.city_list_et_search)).setText(pinyin);
            AppDriver.settle();
            ListView results = picker.findViewById(R.id.city_list_lv_search);
            results.performItemClick(row(results, 0), 0, 0);
        }
        AppDriver.returnResult(book, picker);
    }

    /** Searches one-way flights from the located Shanghai to the city of the pinyin, a number of days from today. */
    static PlaneServiceActivity searchOneWay(String pinyin, int fromToday) {
        PlaneBookActivity book = openBook();
        pickCity(book, R.id.plane_book_tv_togo, pinyin);
        click(book, R.id.plane_book_travel_single);
        pickDates(book, date(fromToday));
        return (PlaneServiceActivity) open(book, R.id.plane_book_tbv_search);
    }

    /** The order list from the search screen's "my orders", and the detail of its row at the position. */
    static PlaneNewInfoActivity openOrder(int position) {
        Activity list = open(openBook(), R.id.my_order);
        ListView rows = list.findViewById(R.id.base_order_lv);
        click(rows.getChildAt(position).findViewById(R.id.plane_order_list_ll_content));
        return (PlaneNewInfoActivity) AppDriver.follow();
    }

    /** A frequent traveller of the user with an ID card, as the traveller form saves one. */
    static void addTraveller(JsonObject user, String name, String idNo) {
        JsonObject c = new JsonObject();
        c.addProperty("name", name);
        c.addProperty("mobile", "13912345678");
        c.addProperty("birthday", idNo.substring(6, 10) + "-" + idNo.substring(10, 12) + "-" + idNo.substring(12, 14));
        JsonObject card = new JsonObject();
        card.addProperty("kind", "idcard");
        card.addProperty("no", idNo);
        card.addProperty("preselected", true);
        JsonArray cards = new JsonArray();
        cards.add(card);
        c.add("certificates", cards);
        AppDriver.backend().module(SharedApi.class).addContact(user, c);
    }

    /** Picks travellers by name (or drops earlier picks) in the traveller list that the given view opens. */
    static void pickTravellers(Activity order, int id, String... names) {
        Activity list = open(order, id);
        for (String name : names) {
            clickText(list.getWindow().getDecorView(), name);
        }
        // a single pick returns at once
        if (!list.isFinishing()) {
            click(list, R.id.contact_list_tv_sure);
        }
        AppDriver.returnResult(order, list);
    }

    /** Types the payment password on the keypad of the pay screen and hands its result back. */
    static void payWithPassword(Activity caller, String code) {
        Activity pass = AppDriver.follow();
        GridView keys = pass.findViewById(R.id.confirm_pass_gv_keybord);
        for (char c : code.toCharArray()) {
            int position = c == '0' ? 10 : c - '1';
            keys.performItemClick(null, position, position);
        }
        AppDriver.settle();
        AppDriver.returnResult(caller, pass);
    }

    /** Sets the user's payment password, as the settings screen does. */
    static void setPayCode(String cell, String code) {
        call(cell, "POST", "api/v1/users/me/pay_code", "user%5Bpay_code%5D=" + code);
    }

    /**
     * Calls the backend as the app does for the signed-in user (a form, or JSON when the body starts with "{") and
     * returns the reply's data.
     */
    static JsonElement call(String cell, String method, String path, String body) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(AppDriver.backend().baseUrl() + path).openConnection();
            http.setRequestMethod(method);
            http.setRequestProperty("Authorization", "Token token=token-" + cell);
            if (body != null) {
                http.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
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

    /**
     * A one-way order booked as the order screen books it: the flight on a day from today, the cabin, adults with
     * ID cards and the air accident insurance; paid by company pay when asked.
     */
    static JsonObject book(String cell, String flightNo, int fromToday, String cabin, boolean paid, String... names) {
        JsonObject body = new JsonObject();
        JsonArray passengers = new JsonArray();
        for (int i = 0; i < names.length; i++) {
            JsonObject p = new JsonObject();
            p.addProperty("name", names[i]);
            p.addProperty("ageType", "0");
            p.addProperty("cardType", "NI");
            p.addProperty("cardNo", "31010119800101" + (1000 + i));
            p.addProperty("birthday", "1980-01-01");
            passengers.add(p);
        }
        body.add("passengers", passengers);
        JsonObject insurance = new JsonObject();
        insurance.addProperty("product_code", "AIR_ACCIDENT");
        insurance.add("passengers", passengers);
        JsonArray insurances = new JsonArray();
        insurances.add(insurance);
        body.add("insurance", insurances);
        JsonObject info = new JsonObject();
        info.addProperty("flight_num", flightNo);
        info.addProperty("dept_date", LocalDate.now().plusDays(fromToday).toString());
        info.addProperty("cabin", cabin);
        JsonObject order = new JsonObject();
        order.add("flight_info", info);
        body.add("dept_order", order);
        JsonObject contact = new JsonObject();
        contact.addProperty("contact", names[0]);
        contact.addProperty("contactMob", cell);
        body.add("contact_person", contact);
        JsonObject made = call(cell, "POST", "api/v1/flight_orders", body.toString()).getAsJsonArray().get(0).getAsJsonObject();
        if (paid) {
            setPayCode(cell, "123456");
            call(cell, "POST", "api/v1/payments/plane?no=" + made.get("no").getAsString()
                    + "&category=1&coupon_id=-1&pay_type=Company&pay_code=123456", "");
        }
        return made;
    }

    static CalendarDate date(int fromToday) {
        LocalDate d = LocalDate.now().plusDays(fromToday);
        return new CalendarDate(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
    }

    static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    static void click(View v) {
        v.performClick();
        AppDriver.settle();
    }

    /** Clicks the view showing this text, or the nearest parent that listens for clicks. */
    static void clickText(View root, String text) {
        View v = AppDriver.find(root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        click(v);
    }

    /** Clicks the button of the dialog shown last that shows this text. */
    static void clickDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        clickText(d.getWindow().getDecorView(), text);
    }

    /** Clicks a view and starts the screen the app asked for. */
    static Activity open(Activity a, int id) {
        click(a, id);
        Activity next = AppDriver.follow();
        assertNotNull("nothing started", next);
        return next;
    }

    /** Answers the screen the activity started last for a result with the given data, as that screen would. */
    static void answer(Activity caller, Intent data) {
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, data);
        AppDriver.settle();
    }

    /** The calendar's answer: the picked days. */
    static void pickDates(Activity caller, CalendarDate... dates) {
        ArrayList<CalendarDate> list = new ArrayList<>();
        for (CalendarDate d : dates) {
            list.add(d);
        }
        answer(caller, new Intent().putExtra("CalendarDate", (Serializable) list));
    }

    /** The rows of a list, its header and footer views left out. */
    static int count(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** A row of a list as its adapter shows it. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The texts of every row of a list, as its adapter shows them. */
    static List<List<String>> rows(ListView list) {
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(AppDriver.texts(row(list, i)));
        }
        return out;
    }

    /** A row of a recycler view as its adapter binds it, laid out or not. */
    @SuppressWarnings("unchecked")
    static View item(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
