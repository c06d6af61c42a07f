package com.elrevex.enterprisehouse100;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.activity.LoginActivityKT;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.AccountApi;
import backend.Backend;
import imcc.ChatServer;

/** Drives the app under Robolectric the way a device would: the backend stand-in, the main looper, started activities. */
public final class AppDriver {

    private AppDriver() {
    }

    /**
     * Starts the backend stand-in and points the app's base URL at it through the settings screen's preference; the
     * chat library's settings point at the chat server stand-in.
     */
    public static Backend backend() {
        Backend backend = Backend.get();
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("EnterPrise_HttpConfigEnvironment", Context.MODE_PRIVATE).edit()
                .putString("EnterPrise_HttpConfigEnvironment", backend.baseUrl()).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("userwebchat_ucc", Context.MODE_PRIVATE).edit()
                .putString("wsUrl", ChatServer.get().wsUrl()).putString("uploadUrl", ChatServer.get().uploadUrl()).commit();
        return backend;
    }

    /**
     * Runs the main looper until it is quiet: due tasks run, delayed ones up to maxDelay ahead run after the clock
     * is moved on, and HTTP calls in flight are waited for (at most 20 s of real time).
     */
    public static void settle(Duration maxDelay) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.nanoTime() + 20_000_000_000L;
        int quiet = 0;
        while (System.nanoTime() < deadline && quiet < 3) {
            looper.idle();
            if (RequestFactory.getInstance().getOkHttpClient().dispatcher().runningCallsCount() > 0) {
                quiet = 0;
                sleep();
                continue;
            }
            Duration next = looper.getNextScheduledTaskTime();
            long now = android.os.SystemClock.uptimeMillis();
            if (next.toMillis() > 0 && next.toMillis() - now <= maxDelay.toMillis()) {
                looper.idleFor(Duration.ofMillis(Math.max(0, next.toMillis() - now)));
                quiet = 0;
            } else {
                quiet++;
                sleep();
            }
        }
    }

    public static void settle() {
        settle(Duration.ofSeconds(4));
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the activity the app asked for last, as the system would; null when it asked for none. */
    public static Activity follow() {
        // the newest screen comes first; older ones the test did not follow are dropped
        Intent next = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next == null && i.getComponent() != null) {
                next = i;
            }
        }
        if (next == null || next.getComponent() == null) {
            return null;
        }
        Activity a = start(next);
        settle();
        return a;
    }

    /**
     * Hands the result a finished screen set back to the screen that started it for a result, as the system does,
     * then settles.
     */
    public static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        settle();
    }

    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The launcher activity, started as a launcher would. */
    public static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Activity a = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        return a;
    }

    /** Follows the app's own routing from the given screen until it stops starting new screens. */
    public static Activity route(Activity from) {
        Activity current = from;
        for (Activity next; (next = follow()) != null; ) {
            current = next;
        }
        return current;
    }

    /** The visible texts of the dialog shown last, or an empty list. */
    public static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            collect(d.getWindow().getDecorView(), out);
        }
        return out;
    }

    /**
     * Signs in as a user does: past the first start's guide, the login screen with the SMS code sent to the phone,
     * then the main screen, which loads the user's companies. The user is created on the backend stand-in when new.
     */
    public static JsonObject signIn(String cell) {
        Backend b = backend();
        route(launch());
        ActivityController<LoginActivityKT> controller = Robolectric.buildActivity(LoginActivityKT.class).setup();
        LoginActivityKT login = controller.get();
        ((EditText) login.findViewById(R.id.login_et_phone)).setText(cell);
        login.findViewById(R.id.login_tbv_code).performClick();
        settle();
        ((EditText) login.findViewById(R.id.login_et_pass)).setText(b.module(AccountApi.class).lastCode(cell));
        login.findViewById(R.id.login_tbv_login).performClick();
        settle();
        route(login);
        // the system destroys the login screen that finished, with the receivers it registered
        if (login.isFinishing()) {
            controller.pause().stop().destroy();
        }
        // the token with which the drivers' own requests act for the user
        b.usersByToken.put("token-" + cell, b.usersByCell.get(cell));
        return b.usersByCell.get(cell);
    }

    /**
     * Forgets the signed-in user of an earlier test: the HTTP stack and its headers outlive the Application, and so
     * would the local broadcast receivers that earlier tests' screens registered, and the shake manager and the file
     * provider's paths that keep an earlier Application's folders.
     */
    public static void signOut() {
        backend();
        RequestFactory.getInstance().removeCommonHeader("Authorization");
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            java.lang.reflect.Field shake = com.elrevex.enterprisehouse100.util.ShakeManager.class.getDeclaredField("instance");
            shake.setAccessible(true);
            shake.set(null, null);
            java.lang.reflect.Field paths = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((java.util.Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The visible texts of a screen, in layout order. */
    public static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    /** The visible texts below a view, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    /** The first visible text view below v showing exactly this text; null for none. */
    public static View find(View v, String text) {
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

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
