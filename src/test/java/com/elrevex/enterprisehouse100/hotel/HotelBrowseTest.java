/*
 * Walks through the hotel screens reached from the booking screen's favourites, history and
 * order-list entries, and through the group-room flow that starts on a web page. Each test signs
 * in its own number and seeds the backend with direct API calls: hotel views, a favourite, orders,
 * a cancel or a posted request form. It then opens the screens and compares the texts of their
 * list rows. Rows are built afresh with getView, so clicks on them reach the listeners the adapter
 * sets on those views. end restores the time zone after each test.
 */
package com.elrevex.enterprisehouse100.hotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.MyWebActivityKT;
import com.elrevex.enterprisehouse100.bean.ServiceOrderItem;
import com.elrevex.enterprisehouse100.fragment.AllOrderActivityKT;
import com.elrevex.enterprisehouse100.hotel.activity.HotelBookActivity;
import com.elrevex.enterprisehouse100.hotel.activity.HotelBrowseActivity;
import com.elrevex.enterprisehouse100.hotel.activity.HotelDetailActivity;
import com.elrevex.enterprisehouse100.hotel.activity.HotelOrderListActivity;
import com.elrevex.enterprisehouse100.hotel.activity.TuanFangOrderInfoActivity;
import com.elrevex.enterprisehouse100.hotel.activity.TuanFangOrderListActivity;
import com.elrevex.enterprisehouse100.unified.pay.ConfirmPassActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** The user's hotel orders, favourites and browsing history, and group-room orders. */
@RunWith(RobolectricTestRunner.class)
public class HotelBrowseTest {

    /**
     * The Monday after today, used as the check-in date for the seeded views and orders.
     */
    private final LocalDate monday = HotelDriver.nextMonday();

    @After
    public void tearDown() {
        HotelDriver.end();
    }

    /** The texts of each row of a list. */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // Footer views are counted by the adapter but are not data rows, so the loop stops before
        // them. Each row is a new view from getView, with no view passed in to reuse, flattened to
        // its texts.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            out.add(AppDriver.texts(list.getAdapter().getView(i, null, list)).toString());
        }
        return out;
    }

    @Test
    public void favouritesAndHistoryListTheHotelsTheUserSavedAndViewed() {
        String cell = "13800007011";
        HotelDriver.start(cell);
        String stay = "?check_in=" + monday + "&check_out=" + monday.plusDays(1);
        // A GET of a hotel's detail with stay dates records it in the user's browsing history.
        HotelDriver.call(cell, "GET", "api/v1/hotels/101" + stay, null);
        HotelDriver.call(cell, "GET", "api/v1/hotels/201" + stay, null);
        JsonObject favourite = new JsonObject();
        favourite.addProperty("hotel_id", "202");
        // Only a third hotel is saved as a favourite, so the favourites and the history share no
        // hotel.
        HotelDriver.call(cell, "POST", "api/v1/hotels/collections", favourite);

        HotelBookActivity book = HotelDriver.openBook();
        HotelDriver.click(book, R.id.hotel_book_ll_collect);
        HotelBrowseActivity browse = (HotelBrowseActivity) AppDriver.follow();
        ListView history = browse.findViewById(R.id.hotel_history_lv);
        // viewed newest first, by city; the first city is open
        assertEquals(2, rows(history).size());
        // Each of the two viewed hotels gives one city heading with a count of one. Hotel 201 was
        // viewed last, so its city leads.
        assertEquals("[[北京（1）], [上海（1）]]", rows(history).toString());
        View beijing = history.getAdapter().getView(0, null, history);
        // The open city's row holds its own list of viewed hotels, read with the same rows helper.
        String viewed = rows(beijing.findViewById(R.id.hotel_history_lv_item)).toString();
        assertTrue(viewed, viewed.startsWith("[[如家酒店(北京王府井店)") && viewed.contains("位于北京市东城区王府井大街200号"));

        // The second toolbar title switches the screen to the favourites list.
        HotelDriver.click(browse, R.id.toolbar_tv_title_2);
        ListView favourites = browse.findViewById(R.id.hotel_collect_lv);
        assertEquals(1, rows(favourites).size());
        assertTrue(rows(favourites).get(0).contains("北京国贸万豪酒店"));
        HotelDriver.clickItem(favourites, 0);
        Activity detail = AppDriver.follow();
        // Tapping the favourite opens the detail of the saved hotel's id.
        assertEquals("202", ((HotelDetailActivity) detail).hotelId);
    }

    @Test
    public void deletingSelectedHistoryRemovesItForGood() {
        String cell = "13800007012";
        HotelDriver.start(cell);
        HotelDriver.call(cell, "GET", "api/v1/hotels/102?check_in=" + monday + "&check_out=" + monday.plusDays(1), null);
        HotelBookActivity book = HotelDriver.openBook();
        HotelDriver.click(book, R.id.hotel_book_ll_collect);
        HotelBrowseActivity browse = (HotelBrowseActivity) AppDriver.follow();
        // The toolbar's right button puts the history into select mode. The row's select icon then
        // marks the only viewed hotel, and sure deletes it.
        HotelDriver.click(browse, R.id.toolbar_tv_right);
        HotelDriver.click(browse, R.id.hotel_history_iv_select);
        HotelDriver.click(browse, R.id.hotel_history_tv_sure);
        // The toast reads "deleted successfully". Afterwards the list is empty and the screen
        // shows its no-history text.
        assertEquals("删除成功", HotelDriver.toast());
        assertEquals(0, rows(browse.findViewById(R.id.hotel_history_lv)).size());
        assertTrue(AppDriver.texts(browse).contains("暂无浏览记录"));
    }

    @Test
    public void orderListShowsTheUsersOrdersNewestFirstAndCanHideCancelledOnes() {
        String cell = "13800007013";
        HotelDriver.start(cell);
        // Two orders are seeded. Two nights at hotel 101 stay waiting for payment, and one night
        // at hotel 102 is then cancelled, with an encoded reason in the query.
        String waiting = HotelDriver.order(cell, 101, 1, 1, monday, monday.plusDays(2), "甲", "13900004441").get("no").getAsString();
        String cancelled = HotelDriver.order(cell, 102, 1, 1, monday, monday.plusDays(1), "乙", "13900004442").get("no").getAsString();
        HotelDriver.call(cell, "DELETE", "api/v1/hotel_orders/" + cancelled + "/cancel?reason=%E8%A1%8C%E7%A8%8B%E6%9C%89%E5%8F%98", null);

        HotelBookActivity book = HotelDriver.openBook();
        HotelDriver.click(book, com.shitaibo.enterprisehouse100.R.id.toolbar_iv_right);
        HotelOrderListActivity orders = (HotelOrderListActivity) AppDriver.follow();
        ListView list = orders.findViewById(R.id.base_order_lv);
        assertEquals(2, rows(list).size());
        // Newest first: the cancelled order, placed second, heads the list. The older waiting
        // order shows its 518 total, two weekday nights at 259.
        assertTrue(rows(list).get(0), rows(list).get(0).contains("全季酒店(上海南京东路店)") && rows(list).get(0).contains("已取消"));
        assertTrue(rows(list).get(1), rows(list).get(1).contains("¥ 518") && rows(list).get(1).contains("待支付"));

        // The first menu item hides cancelled orders, leaving only the waiting one.
        orders.onMenuItemClick(0);
        AppDriver.settle();
        assertEquals(1, rows(list).size());
        assertTrue(rows(list).get(0).contains("如家酒店(上海人民广场店)"));

        // the row's delete cancels a waiting order; an order that is over is dropped from the list for good
        delete(list, 0);
        // The waiting order is now cancelled and falls under the hiding filter, so the list is
        // empty.
        assertEquals(0, rows(list).size());
        // Choosing the menu item again shows cancelled orders once more.
        orders.onMenuItemClick(0);
        AppDriver.settle();
        assertEquals("canceled", HotelDriver.hotels().order(waiting).get("state").getAsString());
        // Deleting the first row drops the order cancelled at the start. Only the hotel 101 order,
        // now cancelled too, is left.
        delete(list, 0);
        assertEquals(1, rows(list).size());
        assertTrue(rows(list).get(0).contains("如家酒店(上海人民广场店)"));
    }

    private static void delete(ListView list, int position) {
        // The delete button sits on a freshly built row view. Its confirmation comes up as the
        // latest dialog, whose sure button carries the action out.
        HotelDriver.click(list.getAdapter().getView(position, null, list).findViewById(R.id.hotel_order_list_tv_delete));
        HotelDriver.click(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.cancel_order_tv_sure));
    }

    @Test
    public void aGroupRequestBecomesAGroupOrderToPay() {
        String cell = "13800007014";
        HotelDriver.start(cell);
        HotelBookActivity book = HotelDriver.openBook();
        HotelDriver.click(book, R.id.hotel_book_ll_group);
        Activity web = AppDriver.follow();
        assertTrue(web instanceof MyWebActivityKT);
        // The group entry opens a web page whose url carries the user's number in its query.
        assertTrue(web.getIntent().getStringExtra("url").endsWith("front/customer_requests?cell=" + cell));
        // the request form of that page, as it posts it
        JsonObject form = new JsonObject();
        String[][] fields = {{"cell", cell}, {"hotel_name", "全季酒店(上海南京东路店)"}, {"room_type_name", "高级双床房"},
                {"room_nums", "10"}, {"arrival_date", monday.toString()}, {"departure_date", monday.plusDays(2).toString()},
                {"contact_name", "会务组"}, {"contact_mobile", "13900005555"}};
        for (String[] f : fields) {
            form.addProperty(f[0], f[1]);
        }
        // A plain URL-encoded form post, sent without the user's token header.
        HotelDriver.post("front/customer_requests", form);

        // the mine tab's all orders opens this list (its entry's gate compares with sanitised names: passed as unprompted)
        Activity main = AppDriver.route(AppDriver.launch());
        HotelDriver.click(main, R.id.rl_tab_3);
        HotelDriver.click(main, R.id.fragment_mine_tv_all);
        AllOrderActivityKT all = (AllOrderActivityKT) AppDriver.follow();
        GridView grid = all.findViewById(R.id.all_order_gv);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ServiceOrderItem item = (ServiceOrderItem) grid.getAdapter().getItem(i);
            // Only the grid item of type 团房 is opened; the other order types are passed over.
            if ("团房".equals(item.type)) {
                all.handleOrderClick(item, true);
            }
        }
        Activity list = AppDriver.follow();
        assertTrue(list instanceof TuanFangOrderListActivity);
        ListView orders = list.findViewById(R.id.base_order_lv);
        assertEquals(1, rows(orders).size());
        // The single row is the request posted above, now turned into a group order.
        HotelDriver.click(orders.getAdapter().getView(0, null, orders));
        Activity info = AppDriver.follow();
        assertTrue(info instanceof TuanFangOrderInfoActivity);
        // 449 a night at 90%, 10 rooms, 2 nights
        assertTrue(AppDriver.texts(info).toString(), AppDriver.texts(info).contains("¥8082.00")
                && AppDriver.texts(info).contains("待付款"));

        HotelDriver.click(info, R.id.hotel_order_info_tv_pay);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The second payment choice, not the company one that payByCompany picks, leads to the
        // password screen with pay type 10.
        HotelDriver.click(dialog.findViewById(R.id.choice_pay_type_rl_1));
        HotelDriver.click(dialog.findViewById(R.id.choice_pay_type_tv_sure));
        Activity pay = AppDriver.follow();
        assertTrue(pay instanceof ConfirmPassActivity);
        assertEquals(10, pay.getIntent().getIntExtra("pay_type", 0));
        // Alipay answers unpaid: the order still waits for payment
        String no = pay.getIntent().getStringExtra("pay_order");
        // The pay screen's order number is looked up among the backend's group orders;
        // findFirst().get() throws if it is missing.
        assertEquals("待付款", HotelDriver.hotels().groupOrders().stream()
                .filter(o -> o.get("no").getAsString().equals(no)).findFirst().get().get("state").getAsString());
    }
}
