package com.elrevex.enterprisehouse100.hotel;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.bean.ServiceItem;
import com.elrevex.enterprisehouse100.hotel.activity.HotelBookActivity;
import com.elrevex.enterprisehouse100.hotel.activity.HotelDetailActivity;
import com.elrevex.enterprisehouse100.hotel.activity.HotelOrderActivity;
import com.elrevex.enterprisehouse100.hotel.activity.HotelOrderInfoActivity;
import com.elrevex.enterprisehouse100.hotel.activity.HotelServiceActivity;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import backend.HotelApi;

/** Ways into the hotel screens, clicks and answers of the screens they open, shared by the hotel tests. */
final class HotelDriver {

    private static final TimeZone ZONE = TimeZone.getDefault();

    private HotelDriver() {
    }

    /**
     * A signed-in user who allowed location, in a time zone where it is now between 10:00 and 11:00: the booking
     * screens depend on the hour (the early-morning tip, arrival times and cancel deadlines of today).
     */
    static JsonObject start(String cell) {
        int offset = 10 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset < -12 ? offset + 24 : offset)));
        AppDriver.signOut();
        JsonObject user = AppDriver.signIn(cell);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return user;
    }

    static void end() {
        TimeZone.setDefault(ZONE);
    }

    static HotelApi hotels() {
        return AppDriver.backend().module(HotelApi.class);
    }

    /** The hotel booking screen, opened from the home grid's "酒店" entry. */
    static HotelBookActivity openBook() {
        Activity main = AppDriver.route(AppDriver.launch());
        GridView grid = main.findViewById(R.id.fragment_service_gv);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("酒店".equals(((ServiceItem) grid.getAdapter().getItem(i)).name)) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        return (HotelBookActivity) AppDriver.follow();
    }

    /** The hotel list of the located city, searched from the booking screen. */
    static HotelServiceActivity openList() {
        HotelBookActivity book = openBook();
        click(book, R.id.hotel_book_tbv_search);
        return (HotelServiceActivity) AppDriver.follow();
    }

    /** The detail of the list's first hotel (the nearest: 如家酒店(上海人民广场店)), for the stay given. */
    static HotelDetailActivity openDetail(LocalDate in, LocalDate out) {
        stay(date(in), date(out));
        HotelServiceActivity list = openList();
        click(rows(list.findViewById(R.id.hotel_service_recycle)).get(0));
        return (HotelDetailActivity) AppDriver.follow();
    }

    /** Books a rate of a room of the detail screen ("订"): the booking screen. */
    static HotelOrderActivity book(HotelDetailActivity detail, int room, int rate) {
        RecyclerView rooms = detail.findViewById(R.id.hotel_detail_recycle_room);
        // a room's rates show once its row is opened
        click(rows(rooms).get(room).findViewById(R.id.hotel_room_rl_item));
        View row = rows(rooms).get(room);
        click(rows(row.findViewById(R.id.hotel_room_type_lv)).get(rate).findViewById(R.id.hotel_room_type_tbv_book));
        return (HotelOrderActivity) AppDriver.follow();
    }

    /** Picks guests by name in the traveller picker the booking screen opened, and hands them back. */
    static void pickGuests(Activity booking, String... names) {
        click(booking, R.id.ll_need_person);
        Activity picker = AppDriver.follow();
        for (String name : names) {
            clickText(picker, name);
        }
        if (!picker.isFinishing()) {
            click(picker.findViewById(R.id.contact_list_tv_sure));
        }
        back(booking, picker);
    }

    /**
     * Books a rate (1 without, 2 with breakfast) of a room (1, 2) of a hotel for the guests (name, cell pairs), as the
     * booking screen sends it for the signed-in user; the order's JSON.
     */
    static JsonObject order(String cell, int hotel, int room, int rate, LocalDate in, LocalDate out, String... guests) {
        JsonObject o = new JsonObject();
        o.addProperty("hotel_id", String.valueOf(hotel));
        o.addProperty("rate_type_id", hotel + "-" + room + "-" + rate);
        o.addProperty("arrival_date", in.toString());
        o.addProperty("departure_date", out.toString());
        o.addProperty("latest_arrival_time", "18:00");
        o.addProperty("room_nums", String.valueOf(guests.length / 2));
        o.addProperty("contact_name", guests[0]);
        o.addProperty("contact_mobile", guests[1]);
        com.google.gson.JsonArray customers = new com.google.gson.JsonArray();
        for (int i = 0; i < guests.length; i += 2) {
            JsonObject g = new JsonObject();
            g.addProperty("name", guests[i]);
            g.addProperty("cell", guests[i + 1]);
            customers.add(g);
        }
        o.add("customers", customers);
        return call(cell, "POST", "api/v1/hotel_orders", o);
    }

    /** Pays an order by the company account, as the pay screen sends it. */
    static void pay(String cell, String no, String payCode) {
        call(cell, "POST", "api/v1/payments/hotel?no=" + no + "&coupon_id=-1&pay_type=Company&pay_code=" + payCode, null);
    }

    /** Posts a web form to the backend stand-in, as a page of it does. */
    static void post(String path, JsonObject form) {
        StringBuilder body = new StringBuilder();
        try {
            for (java.util.Map.Entry<String, com.google.gson.JsonElement> e : form.entrySet()) {
                body.append(body.length() == 0 ? "" : "&").append(e.getKey()).append('=')
                        .append(java.net.URLEncoder.encode(e.getValue().getAsString(), "UTF-8"));
            }
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                    AppDriver.backend().baseUrl() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            c.getInputStream().readAllBytes();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A request of the signed-in user to the backend stand-in; the data of its reply. */
    static JsonObject call(String cell, String method, String path, JsonObject json) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                    AppDriver.backend().baseUrl() + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Token token=token-" + cell);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(json.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            String body = new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            JsonObject reply = new com.google.gson.JsonParser().parse(body).getAsJsonObject();
            if (reply.get("code").getAsInt() != 0) {
                throw new IllegalStateException(body);
            }
            return reply.get("data").isJsonObject() ? reply.getAsJsonObject("data") : null;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The detail of the user's newest order, opened from the order list of the booking screen. */
    static HotelOrderInfoActivity openOrder() {
        HotelBookActivity book = openBook();
        click(book, com.shitaibo.enterprisehouse100.R.id.toolbar_iv_right);
        android.widget.ListView list = AppDriver.follow().findViewById(R.id.base_order_lv);
        click(list.getAdapter().getView(0, null, list).findViewById(R.id.hotel_order_list_ll_content));
        return (HotelOrderInfoActivity) AppDriver.follow();
    }

    /** Pays the order shown by the company account: pay, company pay, the payment password on the keypad. */
    static Activity payByCompany(HotelOrderInfoActivity info) {
        click(info, R.id.hotel_order_info_tv_pay);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        click(dialog.findViewById(R.id.choice_pay_type_rl_0));
        click(dialog.findViewById(R.id.choice_pay_type_tv_sure));
        return AppDriver.follow();
    }

    /** Types a payment password on the keypad of the pay screen. */
    static void typePayCode(Activity pay, String code) {
        android.widget.GridView keys = pay.findViewById(R.id.confirm_pass_gv_keybord);
        for (char ch : code.toCharArray()) {
            int position = ch == '0' ? 10 : ch - '1';
            keys.performItemClick(keys.getAdapter().getView(position, null, keys), position, position);
        }
        AppDriver.settle();
    }

    /** The hotel names of the list screen, in order. */
    static List<String> names(Activity list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list.findViewById(R.id.hotel_service_recycle))) {
            names.add(AppDriver.texts(row).get(0));
        }
        return names;
    }

    /** The content of the popup shown last. */
    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Stay dates the user picked in an earlier visit (the booking screen reads them back). */
    static void stay(CalendarDate in, CalendarDate out) {
        PreferenceUtil.saveStartDate(RuntimeEnvironment.getApplication(), JsonUtils.toJson(in));
        PreferenceUtil.saveEndDate(RuntimeEnvironment.getApplication(), JsonUtils.toJson(out));
    }

    static CalendarDate date(LocalDate d) {
        return new CalendarDate(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
    }

    /** The next Friday after today (a weekend night costs more). */
    static LocalDate nextFriday() {
        return LocalDate.now().plusDays(1).with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY));
    }

    /** The next Monday after today (weekday nights). */
    static LocalDate nextMonday() {
        return LocalDate.now().plusDays(1).with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));
    }

    static void click(View v) {
        v.performClick();
        AppDriver.settle();
    }

    static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    /** Clicks the view showing this text, or the nearest parent that listens for clicks. */
    static void clickText(View root, String text) {
        View v = AppDriver.find(root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                AppDriver.settle();
                return;
            }
            v = (View) v.getParent();
        }
        click(v);
    }

    static void clickText(Activity a, String text) {
        clickText(a.getWindow().getDecorView(), text);
    }

    /** Clicks an item of a list or grid as the user taps it. */
    static void clickItem(AdapterView<?> list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        AppDriver.settle();
    }

    /** The rows a recycler view shows, laid out as on a screen. */
    static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(list.getChildAt(i));
        }
        return out;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The result a finished screen set for its caller. */
    static Intent resultOf(Activity finished) {
        return shadowOf(finished).getResultIntent();
    }

    /** Hands the result of a finished screen back to the screen that started it for a result. */
    static void back(Activity caller, Activity finished) {
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        AppDriver.settle();
    }
}
