/*
 * Exercises the express address book reached from the Mine tab: adding through the address form,
 * listing, searching, editing and deleting. Each step is checked against the addresses that the
 * backend's ExpressApi holds for the user. Form screens hand their result to the book through
 * AppDriver.returnResult before the list is read.
 */
package com.elrevex.enterprisehouse100.express;

import static com.elrevex.enterprisehouse100.express.ExpressDriver.click;
import static com.elrevex.enterprisehouse100.express.ExpressDriver.clickText;
import static com.elrevex.enterprisehouse100.express.ExpressDriver.dialog;
import static com.elrevex.enterprisehouse100.express.ExpressDriver.open;
import static com.elrevex.enterprisehouse100.express.ExpressDriver.rows;
import static com.elrevex.enterprisehouse100.AppDriver.texts;
import static com.elrevex.enterprisehouse100.express.ExpressDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.express.activity.ExpressAddressActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.ExpressApi;

/** The express address book, from the Mine tab's address hub. */
@RunWith(RobolectricTestRunner.class)
public class ExpressAddressTest {

    /**
     * Tab 3 is the Mine tab. Its address row opens the address hub, and the hub's express row
     * opens the book.
     */
    private static ExpressAddressActivity addressBook() {
        Activity hub = open(ExpressDriver.tab(3), R.id.fragment_mine_ll_address);
        return (ExpressAddressActivity) open(hub, R.id.address_manage_rl_express);
    }

    @Test
    public void addressesAreAddedFoundEditedAndDeleted() {
        JsonObject user = ExpressDriver.signIn("13500001101");
        ExpressAddressActivity book = addressBook();
        Activity form = open(book, R.id.express_address_tbv_add);
        type(form, R.id.address_info_et_name, "王芳");
        type(form, R.id.address_info_et_phone, "13912345678");
        // Saving without a region is refused with a toast, before the region dialog has been used.
        click(form, R.id.tbv_save_address);
        assertEquals("请选择所在地区", ExpressDriver.toast());
        click(form, R.id.address_info_rl_city);
        View regions = dialog();
        // The region dialog is clicked through province then city, and the form shows the two
        // joined.
        clickText(regions, "广东省");
        clickText(regions, "东莞市");
        assertEquals("广东省东莞市", ExpressDriver.text(form, R.id.address_info_tv_city));
        type(form, R.id.address_info_tv_address, "南城街道1号");
        click(form, R.id.address_info_iv_default);
        click(form, R.id.tbv_save_address);
        assertEquals("保存成功", ExpressDriver.toast());
        AppDriver.returnResult(book, form);
        // A second address is added straight to the backend; the book lists it only after
        // onRefresh and a settle.
        ExpressDriver.address(user, "李雷", "北京市", "北京市", "朝阳区", "建国路8号", false);
        book.onRefresh();
        AppDriver.settle();
        ListView list = book.findViewById(R.id.express_address_lv);
        assertEquals(2, rows(list).size());
        // Row 0 holds the address made through the form, with its region and street joined.
        assertTrue(texts(rows(list).get(0)).containsAll(java.util.Arrays.asList("王芳", "广东省东莞市南城街道1号")));

        // Typing into the search field narrows the rows to the single address whose region
        // contains the search text.
        type(book, R.id.express_address_et_search, "朝阳");
        List<View> found = rows(list);
        assertEquals(1, found.size());
        Activity edit = ExpressDriver.open(found.get(0).findViewById(R.id.express_address_item_tv_edit));
        assertEquals("北京市北京市朝阳区", ExpressDriver.text(edit, R.id.address_info_tv_city));
        type(edit, R.id.address_info_tv_address, "建国路9号");
        click(edit, R.id.tbv_save_address);
        AppDriver.returnResult(book, edit);
        // Index 1 of the backend's list is the address added second, now with the edited street.
        assertEquals("北京市北京市朝阳区建国路9号", backend().addresses(user).get(1).get("fully_address").getAsString());

        click(rows(list).get(0).findViewById(R.id.express_address_item_tv_delete));
        assertEquals("删除成功", ExpressDriver.toast());
        // Deleting a row leaves one address in the backend.
        assertEquals(1, backend().addresses(user).size());
    }

    /**
     * The ExpressApi part of the backend, used to read the user's saved addresses.
     */
    private static ExpressApi backend() {
        return AppDriver.backend().module(ExpressApi.class);
    }
}
