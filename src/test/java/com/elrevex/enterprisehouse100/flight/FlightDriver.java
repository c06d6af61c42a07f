package com.elrevex.enterprisehouse100.flight;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.MainActivityKT;
import com.elrevex.enterprisehouse100.bean.ServiceItem;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneBookActivity;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;

import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import backend.FlightApi;

/** Ways into the inland flight screens and the answers of the shared screens they open, for the flight tests. */
final class FlightDriver {

    private FlightDriver() {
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

    /** Sets the user's payment password, as the settings screen does. */
    static void setPayCode(String cell, String code) {
        try {
            java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(
                    AppDriver.backend().baseUrl() + "api/v1/users/me/pay_code").openConnection();
            http.setRequestMethod("POST");
            http.setRequestProperty("Authorization", "Token token=token-" + cell);
            http.setDoOutput(true);
            http.getOutputStream().write(("user%5Bpay_code%5D=" + code).getBytes("UTF-8"));
            assertTrue(http.getResponseCode() == 200);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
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

    /** A row of a list or grid as the adapter shows it, attached so that clicks reach the screen. */
    static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, (ViewGroup) list);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The visible texts of a view and its children, in layout order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                out.add(((TextView) v).getText().toString());
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    out.addAll(texts(((ViewGroup) v).getChildAt(i)));
                }
            }
        }
        return out;
    }
}
