package com.elrevex.enterprisehouse100.train;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.bean.ServiceItem;
import com.elrevex.enterprisehouse100.train.activity.TrainHomeActivityKT;
import com.elrevex.enterprisehouse100.train.activity.TrainServiceActivityKT;
import com.elrevex.enterprisehouse100.train.station.TrainStation;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import backend.TrainApi;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Ways into the train screens and answers of the screens they open, shared by the train tests. */
final class TrainDriver {

    private static final TimeZone ZONE = TimeZone.getDefault();
    private static String cell;

    private TrainDriver() {
    }

    /**
     * A signed-in user who allowed location, in a time zone where it is now between 10:00 and 11:00: ticket
     * offices close from 22:50 to 6:00, so the booking screens depend on the hour.
     */
    static JsonObject start(String cell) {
        int offset = 10 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset < -12 ? offset + 24 : offset)));
        AppDriver.signOut();
        TrainDriver.cell = cell;
        JsonObject user = AppDriver.signIn(cell);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return user;
    }

    static TrainApi trains() {
        return AppDriver.backend().module(TrainApi.class);
    }

    /**
     * Calls the backend as the signed-in user's app does (for what earlier visits left behind): the reply's data;
     * an AssertionError for an error reply.
     */
    static JsonElement api(String method, String path, JsonObject json) {
        try {
            Request.Builder request = new Request.Builder().url(AppDriver.backend().baseUrl() + "api/v1/" + path)
                    .header("Authorization", "Token token=token-" + cell);
            RequestBody body = json == null ? null : RequestBody.create(MediaType.get("application/json"), json.toString());
            try (Response response = new OkHttpClient().newCall(request.method(method, body).build()).execute()) {
                JsonObject reply = new JsonParser().parse(response.body().string()).getAsJsonObject();
                if (reply.get("code").getAsInt() != 0) {
                    throw new AssertionError(reply.get("message").getAsString());
                }
                return reply.get("data");
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Books a ticket of the train of a search result and seat for one passenger; the order as the server keeps it. */
    static JsonObject book(JsonObject train, String day, String seat, String name, String idNo) {
        JsonObject form = new JsonObject();
        form.addProperty("from_station", train.get("fromStationCode").getAsString());
        form.addProperty("to_station", train.get("toStationCode").getAsString());
        form.addProperty("train_no", train.get("trainNo").getAsString());
        form.addProperty("train_at", day);
        form.addProperty("seat_class", seat);
        JsonObject contact = new JsonObject();
        contact.addProperty("name", name);
        contact.addProperty("mobile", cell);
        form.add("contact_info", contact);
        JsonObject passenger = new JsonObject();
        passenger.addProperty("passenger_type", "1");
        passenger.addProperty("name", name);
        passenger.addProperty("id_type", "1");
        passenger.addProperty("id_no", idNo);
        passenger.addProperty("insure_id", "TI01");
        JsonArray passengers = new JsonArray();
        passengers.add(passenger);
        form.add("passengers", passengers);
        return api("POST", "train/orders", form).getAsJsonObject();
    }

    /**
     * A grab order as the grab form sends it (train numbers and the ID number under blank keys): the days (the first
     * is the first choice), trains and seat codes, main first.
     */
    static JsonObject grab(String from, String to, String[] days, String[] trainNos, String[] seats, String name, String idNo) {
        JsonObject form = new JsonObject();
        form.addProperty("from_station", from);
        form.addProperty("to_station", to);
        form.addProperty("train_at", days[0]);
        form.addProperty("grab_train_at", String.join(",", java.util.Arrays.copyOfRange(days, 1, days.length)));
        JsonObject contact = new JsonObject();
        contact.addProperty("name", name);
        contact.addProperty("mobile", cell);
        form.add("contact_info", contact);
        JsonObject passenger = new JsonObject();
        passenger.addProperty("passenger_type", "1");
        passenger.addProperty("name", name);
        passenger.addProperty("id_type", "1");
        passenger.addProperty("", idNo);
        passenger.addProperty("insure_id", "");
        JsonArray passengers = new JsonArray();
        passengers.add(passenger);
        form.add("passengers", passengers);
        JsonArray trainList = new JsonArray();
        for (int i = 0; i < trainNos.length; i++) {
            JsonObject t = new JsonObject();
            t.addProperty("", trainNos[i]);
            t.addProperty("main", i == 0);
            trainList.add(t);
        }
        form.add("train_no", trainList);
        JsonArray seatList = new JsonArray();
        for (int i = 0; i < seats.length; i++) {
            JsonObject t = new JsonObject();
            t.addProperty("category", seats[i]);
            t.addProperty("main", i == 0);
            seatList.add(t);
        }
        form.add("seat_class", seatList);
        return api("POST", "train/grab_orders", form).getAsJsonObject();
    }

    /** Pays an order with the company account (payment password 123456). */
    static void pay(String no) {
        api("POST", "payments/type_three?no=" + no + "&coupon_id=-1&pay_type=Company&pay_code=123456", new JsonObject());
    }

    /** The train list of a route and day, opened as the train home opens it. */
    static TrainServiceActivityKT openList(String from, String to, int fromToday) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrainServiceActivityKT.class)
                .putExtra("CalendarDate", date(fromToday))
                .putExtra("isHigh", -1)
                .putExtra("from", new TrainStation(from, ""))
                .putExtra("togo", new TrainStation(to, ""));
        TrainServiceActivityKT list = (TrainServiceActivityKT) AppDriver.start(intent);
        AppDriver.settle();
        return list;
    }

    /** Clicks the view showing this text, or the nearest parent that listens for clicks. */
    static void clickText(View root, String text) {
        View v = AppDriver.find(root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppDriver.settle();
    }

    /** Clicks the view showing this text in the dialog shown last. */
    static void clickInDialog(String text) {
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    static void end() {
        TimeZone.setDefault(ZONE);
    }

    /** The train home, opened from the home grid's "火车票" entry. */
    static TrainHomeActivityKT openHome() {
        Activity main = AppDriver.route(AppDriver.launch());
        GridView grid = main.findViewById(R.id.fragment_service_gv);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("火车票".equals(((ServiceItem) grid.getAdapter().getItem(i)).name)) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        return (TrainHomeActivityKT) AppDriver.follow();
    }

    /** A day from today, as yyyyMMdd. */
    static String day(int fromToday) {
        return LocalDate.now().plusDays(fromToday).format(DateTimeFormatter.ofPattern("yyyyMMdd"));
    }

    static CalendarDate date(int fromToday) {
        LocalDate d = LocalDate.now().plusDays(fromToday);
        return new CalendarDate(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
    }

    /** Answers the screen the activity started last for a result with the given data, as that screen would. */
    static void answer(Activity caller, Intent data) {
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).getNextStartedActivity();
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

    /** A row of a list (headers not counted), as the list shows it. */
    static View row(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        return adapter.getView(list.getHeaderViewsCount() + position, null, list);
    }

    /** The rows of a list, less its headers and footers. */
    static int count(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
