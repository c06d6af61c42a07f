package com.elrevex.enterprisehouse100.intlflight;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.MainActivityKT;
import com.elrevex.enterprisehouse100.bean.ServiceItem;
import com.elrevex.enterprisehouse100.flight.city.CityCodeHelper;
import com.elrevex.enterprisehouse100.flight.city.bean.City;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightServiceActivity;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderBean;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightServiceResultBean;
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils;
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;

import org.junit.rules.TestName;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import backend.IntlFlightApi;
import backend.SharedApi;

/**
 * Ways into the international flight screens and the answers of the shared screens they open. Its screens run
 * count-down timers (search results expire, orders wait for payment), so the looper is settled only up to short
 * delays: letting the clock run would expire them.
 */
final class IntlDriver {

    private IntlDriver() {
    }

    /** A signed-in user who allowed location (the stand-in locates Shanghai). */
    static IntlFlightApi start(String cell) {
        AppDriver.signOut();
        AppDriver.signIn(cell);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return AppDriver.backend().module(IntlFlightApi.class);
    }

    static void settle() {
        AppDriver.settle(Duration.ofMillis(300));
    }

    /** The main screen from the program's start, with the home grid. */
    static Activity main() {
        Activity main = AppDriver.route(AppDriver.launch());
        assertTrue(String.valueOf(main), main instanceof MainActivityKT);
        return main;
    }

    /** Clicks the home grid's entry of that name and starts the screen it opens. */
    static Activity openFromGrid(Activity main, String name) {
        GridView grid = main.findViewById(R.id.fragment_service_gv);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((ServiceItem) grid.getAdapter().getItem(i)).name)) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        return follow();
    }

    /** Starts the screen the app asked for last, as the system would; the ones asked for before are dropped. */
    static Activity follow() {
        // the shadow hands out the most recent first
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // already answered or not wanted
        }
        assertNotNull("nothing started", next);
        Activity a = AppDriver.start(next);
        settle();
        return a;
    }

    /** The class name of the screen the app asked for last, without starting it; null for none. */
    static String nextScreen() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // asked for before
        }
        return next == null ? null : next.getComponent().getClassName();
    }

    static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    static void click(View v) {
        v.performClick();
        settle();
    }

    /** Clicks a view and starts the screen the app asked for. */
    static Activity open(Activity a, int id) {
        click(a, id);
        return follow();
    }

    /** Hands the result a finished screen set back to the screen that started it for a result. */
    static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        settle();
    }

    /** Answers the screen the activity started last for a result with the given data, as that screen would. */
    static void answer(Activity caller, Intent data) {
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, data);
        settle();
    }

    /** The calendar's answer: the picked days. */
    static void pickDates(Activity caller, CalendarDate... dates) {
        ArrayList<CalendarDate> list = new ArrayList<>();
        for (CalendarDate d : dates) {
            list.add(d);
        }
        answer(caller, new Intent().putExtra("CalendarDate", (Serializable) list));
    }

    /** The list of results, started the way the flight home starts it. */
    static FlightServiceActivity results(String from, String to, int departDays, int returnDays) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FlightServiceActivity.class);
        i.putExtra("isSingle", returnDays < 0);
        i.putExtra("CalendarDate", date(departDays));
        i.putExtra("endCalendarDate", date(returnDays < 0 ? departDays + 4 : returnDays));
        i.putExtra("from", city(from));
        i.putExtra("togo", city(to));
        i.putExtra("cabinIndex", 0);
        FlightServiceActivity list = (FlightServiceActivity) AppDriver.start(i);
        settle();
        return list;
    }

    /** A city as the city list returns it. */
    static City city(String name) {
        for (City c : CityCodeHelper.getCities(CityCodeHelper.TYPE_INTERNATIONAL)) {
            if (c.short_name.equals(name)) {
                return c;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Clicks the row of the list showing the result with this flight code. */
    static void clickResult(ListView list, String code) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (code.equals(((FlightServiceResultBean) list.getAdapter().getItem(i)).getFlightCode())) {
                click(row(list, i));
                return;
            }
        }
        throw new AssertionError(code + " not listed");
    }

    /**
     * A frequent traveller of the user with a passport: names in pinyin (surname, given) unless null, the Chinese
     * name, and the passport valid for the given years.
     */
    static CommonContact traveller(JsonObject user, String name, String surname, String given, String birthday,
                                   int passportYears) {
        JsonObject c = new JsonObject();
        c.addProperty("name", name);
        if (surname != null) {
            c.addProperty("surname", surname);
            c.addProperty("given_name", given);
        }
        c.addProperty("mobile", "13912345678");
        c.addProperty("calling_code", "86");
        c.addProperty("email", "traveller@example.com");
        c.addProperty("birthday", birthday);
        c.addProperty("sex", "male");
        c.addProperty("country_two_code", "CN");
        JsonObject passport = new JsonObject();
        passport.addProperty("kind", "passport");
        passport.addProperty("no", "E" + (10000000 + Math.abs(name.hashCode() % 8999999)));
        passport.addProperty("expired_at", LocalDate.now().plusYears(passportYears).toString());
        passport.addProperty("preselected", true);
        JsonArray certificates = new JsonArray();
        certificates.add(passport);
        c.add("certificates", certificates);
        JsonObject shown = AppDriver.backend().module(SharedApi.class).addContact(user, c);
        return JsonUtils.fromJson(shown.toString(), CommonContact.class);
    }

    /** The traveller picker's answer: the picked travellers. */
    static void pickTravellers(Activity caller, CommonContact... picked) {
        ArrayList<CommonContact> list = new ArrayList<>();
        for (CommonContact c : picked) {
            list.add(c);
        }
        answer(caller, new Intent().putExtra("CommonContact", (Serializable) list));
    }

    /**
     * Books an order over the app's endpoints, as the detail and order screens do: price check of the result, booking
     * of the fare product, then the order with the travellers (names in pinyin, as the order screen sends them) and
     * the insurance products, each as code or code:child. The order as the server answers it.
     */
    static JsonObject book(String cell, String from, String to, int departDays, int returnDays, String cabin,
                           String code, int product, String[] insurances, CommonContact... travellers) {
        String query = "flight_code=" + code + "&dep_city=" + encode(from) + "&arr_city=" + encode(to) + "&dep_date=" + day(departDays)
                + (returnDays < 0 ? "" : "&ret_date=" + day(returnDays)) + "&cabin_level=" + cabin;
        JsonObject verify = call(cell, "GET", "api/v1/international_flights/prices?" + query, null);
        String priceKey = verify.getAsJsonArray("priceInfo").get(product).getAsJsonObject().get("priceKey").getAsString();
        JsonObject bk = call(cell, "POST", "api/v1/international_flights/bk?price_key=" + priceKey, null);
        JsonArray passengers = new JsonArray();
        for (CommonContact c : travellers) {
            JsonObject p = new JsonObject();
            p.addProperty("first_name", c.given_name.toUpperCase());
            p.addProperty("last_name", c.surname.toUpperCase());
            p.addProperty("gender", "male".equals(c.sex) ? "Male" : "Female");
            p.addProperty("type", "ADULT");
            p.addProperty("card_type", c.getDefaultCertificate().international_flight_id_type);
            p.addProperty("card_expired", c.getDefaultCertificate().expired_at.replace("-", ""));
            p.addProperty("card_num", c.getDefaultCertificate().no);
            p.addProperty("birthday", c.birthday.replace("-", ""));
            p.addProperty("mobile_num", c.mobile);
            passengers.add(p);
        }
        JsonObject contact = new JsonObject();
        contact.addProperty("first_name", travellers[0].given_name.toUpperCase());
        contact.addProperty("last_name", travellers[0].surname.toUpperCase());
        contact.addProperty("mobile_num", travellers[0].mobile);
        JsonObject info = new JsonObject();
        info.addProperty("booking_tag_key", bk.get("bookingTagKey").getAsString());
        info.add("passengers", passengers);
        info.add("contact", contact);
        JsonArray chosen = new JsonArray();
        for (String insurance : insurances) {
            JsonObject i = new JsonObject();
            i.addProperty("product_code", insurance.split(":")[0]);
            if (insurance.contains(":")) {
                i.addProperty("child_product_code", insurance.split(":")[1]);
            }
            chosen.add(i);
        }
        JsonObject body = new JsonObject();
        body.add("order_info", info);
        body.add("insurance", chosen);
        return call(cell, "POST", "api/v1/international_flight_orders", body);
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A phone number of the test's own: the backend stand-in keeps its users and orders for the whole run. */
    static String cell(TestName test) {
        return "139" + String.format("%08d", Math.abs((test.getMethodName() + "@intl").hashCode()) % 100000000);
    }

    /** Sets the user's payment password, as the Mine tab does. */
    static void setPayCode(String cell, String payCode) {
        call(cell, "POST", "api/v1/users/me/pay_code?user%5Bpay_code%5D=" + payCode, null);
    }

    /** A call to the backend stand-in as the signed-in user: the data of its reply, an object. */
    static JsonObject call(String cell, String method, String path, JsonObject json) {
        JsonElement data = request(cell, method, path, json);
        return data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }

    /** A GET of a list from the backend stand-in as the signed-in user. */
    static JsonArray callList(String cell, String path) {
        return request(cell, "GET", path, null).getAsJsonArray();
    }

    private static JsonElement request(String cell, String method, String path, JsonObject json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(AppDriver.backend().baseUrl() + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Token token=token-" + cell);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
                JsonObject reply = new JsonParser().parse(s.useDelimiter("\\A").next()).getAsJsonObject();
                if (reply.get("code").getAsInt() != 0) {
                    throw new AssertionError(path + ": " + reply);
                }
                return reply.get("data");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The order screen of an order, started as the order form starts it after booking. */
    static Activity orderInfo(String no, Class<? extends Activity> screen) {
        JsonObject order = AppDriver.backend().module(IntlFlightApi.class).order(no);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen);
        i.putExtra("OrderData", JsonUtils.fromJson(order.toString(), FlightOrderBean.class));
        Activity a = AppDriver.start(i);
        settle();
        return a;
    }

    static CalendarDate date(int fromToday) {
        LocalDate d = LocalDate.now().plusDays(fromToday);
        return new CalendarDate(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
    }

    static String day(int fromToday) {
        return LocalDate.now().plusDays(fromToday).toString();
    }

    /** A row of a list as the adapter shows it, attached so that clicks reach the screen. */
    static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, (ViewGroup) list);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The dialog shown last, while it shows. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Clicks the view showing this text, or the nearest parent that listens for clicks. */
    static void clickText(View root, String text) {
        View v = AppDriver.find(root, text);
        assertNotNull(text + " in " + AppDriver.texts(root), v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        click(v);
    }
}
