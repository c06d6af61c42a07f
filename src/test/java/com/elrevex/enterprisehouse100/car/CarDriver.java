package com.elrevex.enterprisehouse100.car;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.bean.ServiceItem;
import com.elrevex.enterprisehouse100.car.activity.CarCallActivity;
import com.elrevex.enterprisehouse100.car.activity.CarHomeActivity;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import backend.CarApi;

/** Ways into the taxi screens and the clicks the taxi tests share. */
public final class CarDriver {

    private static final TimeZone ZONE = TimeZone.getDefault();
    private static JsonObject user;

    private CarDriver() {
    }

    /**
     * A signed-in user who allowed location, in a time zone where it is now between 10:00 and 11:00 (inside the
     * company's taxi hours, outside the commute hours the home screen suggests home or work in).
     */
    public static JsonObject start(String cell) {
        int offset = 10 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset < -12 ? offset + 24 : offset)));
        AppDriver.signOut();
        user = AppDriver.signIn(cell);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return user;
    }

    public static void end() {
        TimeZone.setDefault(ZONE);
    }

    static CarApi cars() {
        return AppDriver.backend().module(CarApi.class);
    }

    /** The taxi home screen, opened from the home grid's "用车" entry. */
    public static CarHomeActivity openHome() {
        Activity main = AppDriver.route(AppDriver.launch());
        GridView grid = main.findViewById(R.id.fragment_service_gv);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("用车".equals(((ServiceItem) grid.getAdapter().getItem(i)).name)) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        return (CarHomeActivity) AppDriver.follow();
    }

    /** Picks the first place the address search finds for the keyword and hands it back to the screen that asked. */
    static void pickAddress(Activity caller, int id, String keyword) {
        Activity address = open(caller, id);
        type(address, R.id.select_address_et_address, keyword);
        click(rows((AdapterView<?>) address.findViewById(R.id.select_address_lv)).get(0)
                .findViewById(R.id.car_address_ll_content));
        AppDriver.returnResult(caller, address);
    }

    /** The confirm screen of a call from the located start to the first place found for the keyword. */
    public static CarCallActivity callTo(CarHomeActivity home, String keyword) {
        pickAddress(home, R.id.car_home_tv_address_end, keyword);
        return (CarCallActivity) AppDriver.follow();
    }

    /** Calls, and starts the wait screen the app opens without letting it poll again. */
    static Activity waitScreen(CarCallActivity call) {
        click(call, R.id.car_call_tbv_call);
        return AppDriver.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Calls for someone else: the passenger typed on the passenger screen. */
    static void passenger(CarCallActivity call, String name, String phone) {
        Activity other = open(call, R.id.car_call_rl_person);
        type(other, R.id.generation_taxi_et_name, name);
        type(other, R.id.generation_taxi_et_num, phone);
        click(other, R.id.generation_taxi_tv_sure);
        AppDriver.returnResult(call, other);
    }

    /** The order the user called last, as the backend keeps it. */
    public static JsonObject lastOrder() {
        List<JsonObject> orders = cars().orders(user);
        return orders.get(orders.size() - 1);
    }

    /** Lets the given time pass on the main looper (the screens' timers and polls), then settles. */
    static void later(int seconds) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
        AppDriver.settle();
    }

    static void click(View v) {
        v.performClick();
        AppDriver.settle();
    }

    public static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    static Activity open(Activity a, int id) {
        click(a, id);
        Activity next = AppDriver.follow();
        assertNotNull("nothing started", next);
        return next;
    }

    static void type(Activity a, int id, String text) {
        EditText edit = a.findViewById(id);
        edit.setText(text);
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

    static void clickText(Activity a, String text) {
        clickText(a.getWindow().getDecorView(), text);
    }

    /** The row views of a list (headers and footers left out), as its adapter makes them. */
    static List<View> rows(AdapterView<?> list) {
        List<View> out = new ArrayList<>();
        boolean listView = list instanceof ListView;
        int end = list.getAdapter().getCount() - (listView ? ((ListView) list).getFooterViewsCount() : 0);
        for (int i = listView ? ((ListView) list).getHeaderViewsCount() : 0; i < end; i++) {
            out.add(list.getAdapter().getView(i, null, (ViewGroup) list));
        }
        return out;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A field of an object (or of its superclasses), as the screen keeps it. */
    static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** A page of the backend stand-in, as a web view or a browser would load it. */
    static String page(String url) throws java.io.IOException {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
