package com.elrevex.enterprisehouse100.mine;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.MainActivityKT;
import com.elrevex.enterprisehouse100.lib_zxing.activity.CaptureActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** Steps the tests of the "Mine" tab share: the tab from the start, clicks, dialogs, typed text. */
final class Screens {

    private Screens() {
    }

    /** The main screen from the program's start with the "Mine" tab shown, for a signed-in user. */
    static MainActivityKT mineTab(String cell) {
        AppDriver.signIn(cell);
        return tab(3);
    }

    /** The main screen from the program's start with the given tab shown. */
    static MainActivityKT tab(int index) {
        Activity a = AppDriver.route(AppDriver.launch());
        assertTrue(a + " " + AppDriver.dialogTexts(), a instanceof MainActivityKT);
        a.findViewById(a.getResources().getIdentifier("rl_tab_" + index, "id", a.getPackageName())).performClick();
        AppDriver.settle();
        return (MainActivityKT) a;
    }

    /** Scans a text with the scanner screen and hands its result back to the main screen. */
    static void scan(MainActivityKT main, String text) {
        Activity capture = AppDriver.follow();
        assertTrue(String.valueOf(capture), capture instanceof CaptureActivity);
        Screens.type(capture, R.id.capture_et_result, text);
        Screens.click(capture, R.id.capture_tv_sure);
        AppDriver.returnResult(main, capture);
    }

    /** Clicks a view and starts the screen the app asked for. */
    static Activity open(Activity from, int id) {
        click(from, id);
        Activity next = AppDriver.follow();
        assertNotNull("nothing started", next);
        return next;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        AppDriver.settle();
    }

    /** Clicks the view showing this text in a screen, or the row around it that listens for clicks. */
    static void clickText(Activity a, String text) {
        View v = AppDriver.find(a.getWindow().getDecorView(), text);
        if (v == null) {
            scrollTo(a.getWindow().getDecorView(), text);
            v = AppDriver.find(a.getWindow().getDecorView(), text);
        }
        assertNotNull(text + " in " + AppDriver.texts(a), v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppDriver.settle();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The class name of the screen the app asked for last, without starting it; null for none. */
    static String nextScreen() {
        Intent next = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            next = i;
        }
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    /** Clicks the left (single) or right button of the app's prompt dialog (dialog.CommonDialog). */
    static void dialogButton(boolean right) {
        dialogClick(right ? R.id.dialog_manager_tv_right : R.id.dialog_manager_tv_left);
    }

    /** Clicks a view of the dialog shown last. */
    static void dialogClick(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
        AppDriver.settle();
    }

    /** Clicks the view showing this text in the dialog shown last. */
    static void clickDialogText(String text) {
        View v = AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull(text + " in " + AppDriver.dialogTexts(), v);
        v.performClick();
        AppDriver.settle();
    }

    /** A page of the backend stand-in, as the web view would load it. */
    static String page(String url) throws Exception {
        URL u = new URL(url);
        // a web view sends the address percent-encoded
        String ascii = new URI(u.getProtocol(), null, u.getHost(), u.getPort(), u.getPath(), u.getQuery(), null)
                .toASCIIString();
        try (InputStream in = new URL(ascii).openStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            return s.useDelimiter("\\A").next();
        }
    }

    /** Scrolls the list holding a row with this text so that the row is shown. */
    private static void scrollTo(View v, String text) {
        if (v instanceof AbsListView && ((AbsListView) v).getAdapter() != null) {
            AbsListView list = (AbsListView) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (AppDriver.find(list.getAdapter().getView(i, null, list), text) != null) {
                    list.setSelection(i);
                    AppDriver.settle();
                    return;
                }
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                scrollTo(((ViewGroup) v).getChildAt(i), text);
            }
        }
    }
}
