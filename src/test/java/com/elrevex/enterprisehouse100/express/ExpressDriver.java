package com.elrevex.enterprisehouse100.express;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import backend.Backend;
import backend.ExpressApi;

/** Ways into the parcel, courier and purchase screens from the program's start, and the clicks their tests share. */
public final class ExpressDriver {

    private ExpressDriver() {
    }

    /** A signed-in member of a verified company. */
    public static JsonObject signIn(String cell) {
        AppDriver.signOut();
        return AppDriver.signIn(cell);
    }

    /** The main screen from the program's start, with the given tab shown. */
    public static Activity tab(int index) {
        Activity main = AppDriver.route(AppDriver.launch());
        click(main.findViewById(main.getResources().getIdentifier("rl_tab_" + index, "id", main.getPackageName())));
        return main;
    }

    /** A service of the approvals tab's "发起申请" sheet (快递, 采购 ...). */
    public static Activity approvalService(String name) {
        Activity main = tab(2);
        click(main.findViewById(R.id.approval_rl_add));
        GridView types = ShadowDialog.getLatestDialog().findViewById(R.id.approval_type_gv);
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            View cell = types.getAdapter().getView(i, null, types);
            if (!AppDriver.texts(cell).contains(name)) {
                continue;
            }
            types.performItemClick(cell, i, i);
        }
        AppDriver.settle();
        return AppDriver.follow();
    }

    /** An express address of the user, as the address form saves one. */
    public static JsonObject address(JsonObject user, String name, String province, String city, String county,
                                     String street, boolean isDefault) {
        JsonObject form = new JsonObject();
        form.addProperty("contacts", name);
        form.addProperty("contact_mobile", "139" + String.format("%08d", Math.abs(name.hashCode()) % 100000000));
        form.addProperty("province", province);
        form.addProperty("city", city);
        form.addProperty("county", county);
        form.addProperty("address", street);
        form.addProperty("company_name", "");
        form.addProperty("is_default", isDefault);
        return AppDriver.backend().module(ExpressApi.class).addAddress(user, form);
    }

    /** A request of the user's own phone to the backend stand-in; the reply's JSON. */
    public static JsonObject call(JsonObject user, String method, String path, String json) {
        Backend b = AppDriver.backend();
        b.usersByToken.put("phone-" + user.get("cell").getAsString(), user);
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(b.baseUrl() + "api/v1/" + path).openConnection();
            http.setRequestMethod(method);
            http.setRequestProperty("Authorization", "Token token=phone-" + user.get("cell").getAsString());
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

    /** Picks the address of this contact on the address list the caller opened with the given view. */
    public static void pickAddress(Activity caller, int id, String name) {
        Activity list = open(caller, id);
        for (View row : rows(list.findViewById(R.id.express_address_lv))) {
            if (AppDriver.texts(row).contains(name)) {
                click(row.findViewById(R.id.express_address_item_ll_content));
            }
        }
        AppDriver.returnResult(caller, list);
    }

    public static void click(View v) {
        v.performClick();
        AppDriver.settle();
    }

    public static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    public static Activity open(Activity a, int id) {
        return open(a.findViewById(id));
    }

    public static Activity open(View v) {
        click(v);
        Activity next = AppDriver.follow();
        assertNotNull("nothing started", next);
        return next;
    }

    public static void type(Activity a, int id, String text) {
        type(a.getWindow().getDecorView(), id, text);
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
        AppDriver.settle();
    }

    /** The content of the dialog shown last. */
    public static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d.getWindow().getDecorView();
    }

    /** Clicks the view showing this text, or the nearest parent that listens for clicks. */
    public static void clickText(View root, String text) {
        View v = AppDriver.find(root, text);
        assertNotNull(text + " in " + AppDriver.texts(root), v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        click(v);
    }

    /** The row views of a list (without its headers and footers), as its adapter makes them. */
    public static List<View> rows(AdapterView<?> list) {
        List<View> out = new ArrayList<>();
        int from = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
        int to = list.getAdapter().getCount() - (list instanceof ListView ? ((ListView) list).getFooterViewsCount() : 0);
        for (int i = from; i < to; i++) {
            out.add(list.getAdapter().getView(i, null, list));
        }
        return out;
    }

    public static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
