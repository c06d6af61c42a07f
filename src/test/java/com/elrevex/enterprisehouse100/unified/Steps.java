package com.elrevex.enterprisehouse100.unified;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.activity.MainActivityKT;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Steps the tests of the shared screens use: a caller screen, clicks, views by text, results. */
final class Steps {

    private Steps() {
    }

    /** A plain screen of the app's package that opens a shared screen the way a booking screen does. */
    static Activity caller() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The main screen from the program's start with the "Mine" tab shown, for a signed-in user. */
    static MainActivityKT mineTab(String cell) {
        AppDriver.signIn(cell);
        Activity a = AppDriver.route(AppDriver.launch());
        org.junit.Assert.assertTrue(String.valueOf(a), a instanceof MainActivityKT);
        a.findViewById(a.getResources().getIdentifier("rl_tab_3", "id", a.getPackageName())).performClick();
        AppDriver.settle();
        return (MainActivityKT) a;
    }

    /** The screen a service of the home grid opens, tapped from the program's start. */
    static Activity service(String name) {
        Activity main = AppDriver.route(AppDriver.launch());
        android.widget.GridView grid = main.findViewById(com.elrevex.enterprisehouse100.R.id.fragment_service_gv);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((com.elrevex.enterprisehouse100.bean.ServiceItem) grid.getAdapter().getItem(i)).name)) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        return AppDriver.follow();
    }

    /** Clicks a view and starts the screen the app asked for. */
    static Activity open(View v) {
        click(v);
        Activity next = AppDriver.follow();
        assertNotNull("nothing started", next);
        return next;
    }

    /** A finished screen hands its result back to the screen that started it for a result. */
    static void back(Activity child, Activity parent) {
        shadowOf(parent).receiveResult(child.getIntent(), resultCode(child), result(child));
        AppDriver.settle();
    }

    /** Types into the text field of the n-th form row (0 first) labelled with this text, as a user who taps it first. */
    static void typeInRow(View root, String label, int n, String text) {
        View row = nth(root, label, n);
        assertNotNull(label, row);
        EditText edit = (EditText) ((View) row.getParent()).findViewById(com.elrevex.enterprisehouse100.R.id.table_form_et_value);
        edit.requestFocus();
        edit.setText(text);
    }

    private static View nth(View root, String text, int n) {
        java.util.List<View> all = new java.util.ArrayList<>();
        collect(root, text, all);
        return all.size() > n ? all.get(n) : null;
    }

    private static void collect(View v, String text, java.util.List<View> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), text, out);
            }
        }
    }

    /** Waits (at most 30 s) for work the screen does on a thread of its own, running the main looper meanwhile. */
    static void await(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            AppDriver.settle();
        }
    }

    /** A user's pause between two steps: the real clock and the main looper's clock both move on. */
    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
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
            if (v.getParent() instanceof android.widget.AdapterView) {
                // a row of a list: the list's item listener takes the tap
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                AppDriver.settle();
                return;
            }
            v = (View) v.getParent();
        }
        click(v);
    }

    /** The result a finished screen set for its caller. */
    static Intent result(Activity a) {
        return shadowOf(a).getResultIntent();
    }

    static int resultCode(Activity a) {
        return shadowOf(a).getResultCode();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
