package com.elrevex.enterprisehouse100.approval;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.MainActivityKT;
import com.elrevex.enterprisehouse100.view.calendar.CalendarCellView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Scanner;

import backend.AccountApi;
import backend.ApprovalApi;
import backend.Backend;

/** Steps the approval tests share: people of the company, the approvals tab, clicks, dialogs, what others sent. */
public final class ApprovalSteps {

    /** People of the seeded organisation (stubs/server/data/approval.json). */
    static final String BOSS = "13900000001";
    static final String MANAGER = "13900000002";
    static final String ACCOUNTANT = "13900000003";
    static final String ZHANG = "13900000004";
    static final String ZHAO = "13900000005";

    private ApprovalSteps() {
    }

    static ApprovalApi approvals() {
        return AppDriver.backend().module(ApprovalApi.class);
    }

    /** A colleague of the seeded company (行政部) with a name of their own, created when new. */
    public static JsonObject colleague(String cell, String name) {
        Backend b = AppDriver.backend();
        JsonObject user = b.usersByCell.get(cell);
        if (user == null) {
            user = b.module(AccountApi.class).newUser(cell);
        }
        user.addProperty("name", name);
        return user;
    }

    static int id(String cell) {
        return AppDriver.backend().usersByCell.get(cell).get("id").getAsInt();
    }

    /** Signs in a member of the seeded company. */
    static void signIn(String cell) {
        AppDriver.signOut();
        AppDriver.signIn(cell);
    }

    /** The main screen from the program's start with the approvals tab shown. */
    static MainActivityKT tab() {
        Activity a = AppDriver.route(AppDriver.launch());
        assertTrue(String.valueOf(a), a instanceof MainActivityKT);
        click(a.findViewById(R.id.rl_tab_2));
        return (MainActivityKT) a;
    }

    static MainActivityKT tab(String cell) {
        signIn(cell);
        return tab();
    }

    static void click(View v) {
        v.performClick();
        AppDriver.settle();
    }

    /** Clicks a view and starts the screen the app asked for. */
    static Activity open(View v) {
        click(v);
        Activity next = AppDriver.follow();
        assertNotNull("nothing started", next);
        return next;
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

    static void clickText(Activity a, String text) {
        clickText(a.getWindow().getDecorView(), text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The intent of the screen the app asked for last, without starting it; null for none. */
    static Intent nextIntent() {
        Intent next = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            next = i;
        }
        return next;
    }

    /** Picks a day in the calendar screen (SelectCalendarActivity) and hands it back to the screen that opened it. */
    static void pickDay(Activity caller, Activity calendar, LocalDate day) {
        ListView months = calendar.findViewById(R.id.calendar_view);
        months.setSelection((int) ChronoUnit.MONTHS.between(LocalDate.now().withDayOfMonth(1), day.withDayOfMonth(1)));
        months.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        months.layout(0, 0, 480, 800);
        View cell = cell(months, Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        assertNotNull(day.toString(), cell);
        click(cell);
        AppDriver.returnResult(caller, calendar);
    }

    private static View cell(View v, Date date) {
        if (v instanceof CalendarCellView && v.getVisibility() == View.VISIBLE && ((CalendarCellView) v).getDate().equals(date)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = cell(((ViewGroup) v).getChildAt(i), date);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the left (single) or right button of the app's prompt dialog (dialog.CommonDialog). */
    static void dialogButton(boolean right) {
        Dialog d = ShadowDialog.getLatestDialog();
        click(d.findViewById(right ? R.id.dialog_manager_tv_right : R.id.dialog_manager_tv_left));
    }

    /** A request to the backend as the app of this user would send it; the reply's JSON. */
    static JsonObject call(String cell, String method, String path, String json) {
        Backend b = AppDriver.backend();
        // signed in on their own phone
        b.usersByToken.put("token-" + cell, b.usersByCell.get(cell));
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(b.baseUrl() + path).openConnection();
            http.setRequestMethod(method);
            http.setRequestProperty("Authorization", "Token token=token-" + cell);
            if (json != null) {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = http.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = http.getInputStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
                return new JsonParser().parse(s.useDelimiter("\\A").next()).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A car application that someone sent from their phone (applying, or a draft): the chosen approvers first, then
     * the company's defaults, copied to the company's default people and to the given ones. Its id.
     */
    public static int sent(String cell, String status, String description, String[] approvers, String... copied) {
        JsonObject defaults = call(cell, "GET", "api/v1/approvals/default", null).getAsJsonObject("data");
        JsonObject form = new JsonObject();
        form.addProperty("status", status);
        form.addProperty("category", "evection");
        form.addProperty("description", description);
        JsonArray users = new JsonArray();
        for (String a : approvers) {
            users.add(person("user_id", id(a), "is_end", false));
        }
        for (JsonElement d : defaults.getAsJsonArray("approve_users")) {
            users.add(person("user_id", d.getAsJsonObject().get("user_id").getAsInt(), "is_end", true));
        }
        for (int i = 0; i < users.size(); i++) {
            users.get(i).getAsJsonObject().addProperty("step", i + 1);
        }
        form.add("approve_users", users);
        JsonArray cc = new JsonArray();
        for (JsonElement d : defaults.getAsJsonArray("cc_users")) {
            cc.add(person("user_id", d.getAsJsonObject().get("user_id").getAsInt(), "is_default", true));
        }
        for (String c : copied) {
            cc.add(person("user_id", id(c), "is_default", false));
        }
        form.add("cc_users", cc);
        JsonObject car = new JsonParser().parse("{\"cities\":[{\"\":1,\"name\":\"北京市\"}],\"total_count\":\"2\","
                + "\"type_ids\":[\"2\"]}").getAsJsonObject();
        JsonObject user = AppDriver.backend().usersByCell.get(cell);
        car.addProperty("user_id", id(cell));
        car.addProperty("user_name", user.get("name").getAsString());
        car.addProperty("user_phone", cell);
        car.addProperty("begin_at", LocalDate.now().toString());
        car.addProperty("end_at", LocalDate.now().plusDays(3).toString());
        form.add("interim_car", car);
        JsonObject reply = call(cell, "POST", "api/v1/approvals", form.toString());
        assertTrue(reply.toString(), reply.get("code").getAsInt() == 0);
        return reply.getAsJsonObject("data").get("id").getAsInt();
    }

    private static JsonObject person(String idKey, int id, String flagKey, boolean flag) {
        JsonObject o = new JsonObject();
        o.addProperty(idKey, id);
        o.addProperty(flagKey, flag);
        return o;
    }

    /** Someone acts on an application from their phone (agree, reject, withdraw ...): the reply's code. */
    static int act(String cell, String method, int id, String action) {
        return call(cell, method, "api/v1/approvals/" + id + "/" + action, null).get("code").getAsInt();
    }
}
