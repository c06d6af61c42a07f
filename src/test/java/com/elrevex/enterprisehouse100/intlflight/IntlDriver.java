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
import android.widget.TextView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.MainActivityKT;
import com.elrevex.enterprisehouse100.bean.ServiceItem;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import backend.IntlFlightApi;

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
        assertTrue(main + " " + AppDriver.dialogTexts() + AppDriver.texts(main) + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), main instanceof MainActivityKT);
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

    /** Starts the screen the app asked for last, as the system would. */
    static Activity follow() {
        Intent next = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            next = i;
        }
        assertNotNull("nothing started", next);
        Activity a = AppDriver.start(next);
        settle();
        return a;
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

    /** The dialog shown last, while it shows. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Clicks the view showing this text, or the nearest parent that listens for clicks. */
    static void clickText(View root, String text) {
        View v = find(root, text);
        assertNotNull(text + " in " + texts(root), v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        click(v);
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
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
}
