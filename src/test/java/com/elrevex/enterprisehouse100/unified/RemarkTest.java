/*
 * Starts RemarkActivity the way an order's detail or a booking form does, then reads back either
 * the server-side order or the result intent. Each test signs a user in. The project list the test
 * picks from is filled by the screen from the backend, and pickProject taps the row whose item
 * equals the given name. The h1600dp qualifier gives a tall screen, so the list can lay out more
 * rows at once.
 */
package com.elrevex.enterprisehouse100.unified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.unified.remark.ProjectCenter;
import com.elrevex.enterprisehouse100.unified.remark.RemarkActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.SharedApi;

/** The remark of an order (use, project or cost centre, memo) on RemarkActivity, as the order screens open it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class RemarkTest {

    @Before
    public void setUp() {
        AppDriver.signOut();
    }

    /**
     * Clicks every row whose adapter item equals the name; with no match, nothing is clicked and
     * no error is raised.
     */
    private static void pickProject(Activity remark, String name) {
        ListView projects = remark.findViewById(R.id.remark_lv_project);
        for (int i = 0; i < projects.getAdapter().getCount(); i++) {
            if (name.equals(projects.getAdapter().getItem(i))) {
                projects.performItemClick(projects.getAdapter().getView(i, null, projects), i, i);
            }
        }
    }

    @Test
    public void remarkOfAPlacedOrderIsSavedOnTheServer() {
        JsonObject user = AppDriver.signIn("13600000901");
        JsonObject order = new JsonObject();
        order.addProperty("total_amount", 120);
        // Registering the order under its number lets the remark be saved against it on the
        // server.
        AppDriver.backend().module(SharedApi.class).register("R9010001", "TrainOrder", user, order);

        // as a train order's detail opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemarkActivity.class)
                .putExtra("order_no", "R9010001").putExtra("title", "火车票备注").putExtra("type", 3);
        // Type 3 with an order_no is a placed train order; settling lets the project list load,
        // and the check then needs 研发中心 among the texts shown.
        Activity remark = AppDriver.start(intent);
        AppDriver.settle();
        assertTrue(AppDriver.texts(remark).toString(), AppDriver.texts(remark).containsAll(java.util.Arrays.asList("火车票备注", "研发中心")));
        ((EditText) remark.findViewById(R.id.remark_et_use)).setText("出差");
        ((EditText) remark.findViewById(R.id.remark_et_memo)).setText("客户拜访");
        pickProject(remark, "研发中心");
        // The toolbar's right text saves the remark and finishes the screen.
        Steps.click(remark.findViewById(R.id.toolbar_tv_right));

        assertTrue(remark.isFinishing());
        // The use, project name and memo land on the order as memo_category, project_name and
        // memo, and the chosen ProjectCenter also comes back in the result.
        assertEquals("出差", order.get("memo_category").getAsString());
        assertEquals("研发中心", order.get("project_name").getAsString());
        assertEquals("客户拜访", order.get("memo").getAsString());
        assertEquals("研发中心", ((ProjectCenter) Steps.result(remark).getSerializableExtra("remark_attri")).name);
    }

    @Test
    public void beforeBookingTheRemarkComesBackAndTappingTheProjectAgainDropsIt() {
        AppDriver.signIn("13600000902");
        // Only id and name are set on the earlier project handed in.
        ProjectCenter earlier = new ProjectCenter();
        earlier.id = 1;
        earlier.name = "华东区市场拓展";
        // as the flight booking form opens it with what was written before
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemarkActivity.class)
                .putExtra("title", "国内机票备注").putExtra("type", 4).putExtra("remark_use", "会议")
                .putExtra("remark_attri", earlier).putExtra("remark_memo", "");
        // No order_no is passed, so the remark comes back only through the result intent.
        Activity remark = AppDriver.start(intent);
        AppDriver.settle();
        ListView projects = remark.findViewById(R.id.remark_lv_project);
        // The earlier project is already checked, at position 0.
        assertEquals(0, projects.getCheckedItemPosition());
        // Tapping the checked project again unchecks it, so the result carries no remark_attri,
        // while remark_use comes back unchanged.
        pickProject(remark, "华东区市场拓展");
        Steps.click(remark.findViewById(R.id.toolbar_tv_right));

        assertEquals(Activity.RESULT_OK, Steps.resultCode(remark));
        assertEquals("会议", Steps.result(remark).getStringExtra("remark_use"));
        assertEquals(null, Steps.result(remark).getSerializableExtra("remark_attri"));
    }
}
