/*
 * Opens ReimBurseActivity with a Reimburse extra that names an order and its display fields, then
 * checks what the screen shows once it has fetched that order from the test backend. One test
 * registers an order carrying a rejected claim. The other registers the order under a different
 * user from the one signed in.
 */
package com.elrevex.enterprisehouse100.unified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.unified.reimburse.ReimBurseActivity;
import com.elrevex.enterprisehouse100.unified.reimburse.Reimburse;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import backend.SharedApi;

/** The reimbursement of an order on ReimBurseActivity, as a taxi order's detail opens it. */
@RunWith(RobolectricTestRunner.class)
public class ReimburseTest {

    @Before
    public void setUp() {
        AppDriver.signOut();
    }

    private static Activity open(String no) {
        // Builds the extra as a taxi order's detail would; only no ties it to the registered
        // order, and the other fields are what the screen displays.
        Reimburse reimburse = new Reimburse();
        reimburse.no = no;
        reimburse.type = "";
        reimburse.type_content = "人民广场-虹桥机场";
        reimburse.time = "2026-12-01 09:30";
        reimburse.cost = "88.00";
        Activity a = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), ReimBurseActivity.class)
                .putExtra("Reimburse", reimburse));
        // Settling lets the screen's order request finish before callers look at the screen.
        AppDriver.settle();
        return a;
    }

    @Test
    public void aClaimedOrderShowsItsStateNoteAndRejection() {
        JsonObject user = AppDriver.signIn("13600001001");
        JsonObject order = new JsonObject();
        order.addProperty("total_amount", 88);
        order.addProperty("pay_state", "pay_succeed");
        // The claim's state, note and rejection reason are set only on the server-side order, so
        // the screen has to show them from there.
        order.addProperty("reimburse_state", "已驳回");
        order.addProperty("reimburse_note", "打车去机场");
        order.addProperty("reimburse_reject", "缺少行程单");
        AppDriver.backend().module(SharedApi.class).register("C10010001", "TaxiOrder", user, order);

        Activity reimburse = open("C10010001");
        assertTrue(AppDriver.texts(reimburse).toString(), AppDriver.texts(reimburse).containsAll(
                Arrays.asList("已驳回", "缺少行程单", "人民广场-虹桥机场", "88.00", "打车去机场")));
        EditText note = reimburse.findViewById(R.id.dialog_reimburse_et_remark);
        // The note field stays disabled for a claimed order.
        assertFalse("a claimed note cannot be changed", note.isEnabled());
        Steps.click(reimburse.findViewById(R.id.dialog_reimburse_iv_close));
        assertTrue(reimburse.isFinishing());
    }

    @Test
    public void anOrderOfAnotherUserIsRefused() {
        JsonObject other = AppDriver.signIn("13600001002");
        JsonObject order = new JsonObject();
        order.addProperty("total_amount", 50);
        AppDriver.backend().module(SharedApi.class).register("C10020001", "TaxiOrder", other, order);
        // The order belongs to the first user, and a second user signs in before opening it.
        AppDriver.signIn("13600001003");
        Activity reimburse = open("C10020001");
        assertEquals("订单不存在", Steps.toast());
        // When the order is refused, the route passed in the extra is not shown either.
        assertTrue(!AppDriver.texts(reimburse).contains("人民广场-虹桥机场"));
    }
}
