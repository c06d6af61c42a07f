/*
 * Robolectric tests that drive the company purchasing screens end to end against the in-process
 * backend from AppDriver.backend(). Each test signs in with its own phone number and seeds
 * addresses, cart lines, favourites or orders through ExpressDriver.call or a backend module. It
 * then walks the screens with the ExpressDriver and AppDriver helpers and checks both what the
 * screens show and what the backend stored. The private helpers read product names off the product
 * grid, pick a region level by level in the area dialog, and open the screen of the pen category.
 * No test reads a field, so each depends only on the data it seeds itself.
 */
package com.elrevex.enterprisehouse100.jd;

import static com.elrevex.enterprisehouse100.express.ExpressDriver.click;
import static com.elrevex.enterprisehouse100.express.ExpressDriver.clickText;
import static com.elrevex.enterprisehouse100.express.ExpressDriver.open;
import static com.elrevex.enterprisehouse100.express.ExpressDriver.rows;
import static com.elrevex.enterprisehouse100.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.express.ExpressDriver;
import com.elrevex.enterprisehouse100.jd.activity.JDActivity;
import com.elrevex.enterprisehouse100.jd.jd_address.JDAddressActivity;
import com.elrevex.enterprisehouse100.jd.activity.JDOrderAcitivty;
import com.elrevex.enterprisehouse100.jd.activity.JDOrderDetailActivity;
import com.elrevex.enterprisehouse100.jd.activity.JDOrderLogisticsActivity;
import com.elrevex.enterprisehouse100.jd.activity.ProductDetailActivity;
import com.elrevex.enterprisehouse100.jd.activity.ProductScreenActivity;
import com.elrevex.enterprisehouse100.jd.activity.ShopCarActivity;
import com.elrevex.enterprisehouse100.unified.pay.ConfirmPassActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.JdApi;
import backend.MineApi;

/** Company purchasing, from the approvals tab's service sheet ("采购"). */
@RunWith(RobolectricTestRunner.class)
public class JdTest {

    /**
     * Looks the purchasing module up again on every call. The tests use it to read a user's cart
     * and orders and to advance an order's delivery.
     */
    private static JdApi jd() {
        return AppDriver.backend().module(JdApi.class);
    }

    /**
     * Reads every product name in the grid's adapter, not just the visible children, so it works
     * whether or not the grid has been laid out.
     */
    private static List<String> products(Activity screen) {
        List<String> names = new ArrayList<>();
        GridView grid = screen.findViewById(R.id.product_screen_gv_product);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Builds a fresh cell for each position and takes its first text, which is the product
            // name in the tests' expectations.
            names.add(texts(grid.getAdapter().getView(i, null, grid)).get(0));
        }
        return names;
    }

    @Test
    public void aProductOfACategoryIsFoundKeptAndPutInTheCart() {
        // The returned user object is the key for the later backend reads of cart and orders.
        JsonObject user = ExpressDriver.signIn("13500001401");
        Activity home = ExpressDriver.approvalService("采购");
        assertTrue(home instanceof JDActivity);
        assertTrue(AppDriver.texts(home).contains("企业采购满99元免运费，下单后1-3天送达"));
        // Clicks the category by its label, searched from the window's root view.
        clickText(home.getWindow().getDecorView(), "笔");
        // follow() returns the activity started by the click above.
        Activity screen = AppDriver.follow();
        assertTrue(screen instanceof ProductScreenActivity);
        assertEquals(3, products(screen).size());
        // dearest first, then cheapest first
        click(screen, R.id.product_screen_ll_price);
        // The first tap leads with 百乐, which the filter test prices at 89.
        assertEquals("百乐速干中性笔 0.5mm 10支装", products(screen).get(0));
        click(screen, R.id.product_screen_ll_price);
        // The second tap reverses the order, so 得力 now sits at position 0.
        assertEquals("得力按动中性笔 0.5mm 12支装", products(screen).get(0));

        GridView grid = screen.findViewById(R.id.product_screen_gv_product);
        // Position 0 after the cheapest-first sort is the 得力 pen, so the detail page below shows
        // its price.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // Runs the pending work of the click so that the started detail activity can be followed.
        AppDriver.settle();
        Activity detail = AppDriver.follow();
        assertTrue(detail instanceof ProductDetailActivity);
        assertEquals("¥ 15.8", ExpressDriver.text(detail, R.id.product_detail_tv_price));
        click(detail, R.id.product_detail_tv_collect);
        assertEquals("收藏成功", ExpressDriver.toast());
        click(detail, R.id.product_detail_tv_add);
        // The second add raises the quantity of the same cart line rather than adding a line,
        // which is why the first cart line has numbers 2.
        click(detail, R.id.product_detail_tv_add);
        assertEquals("已加入购物车", ExpressDriver.toast());
        assertEquals(2, jd().cart(user).get(0).get("numbers").getAsInt());

        Activity cart = open(detail, R.id.product_detail_tv_shop_car);
        assertTrue(cart instanceof ShopCarActivity);
        ListView lines = cart.findViewById(R.id.shop_car_lv);
        // The first cart row must show both the product name and its quantity.
        assertTrue(texts(rows(lines).get(0)).containsAll(java.util.Arrays.asList("得力按动中性笔 0.5mm 12支装", "2")));
    }

    @Test
    public void theCartIsOrderedToTheDefaultAddressPaidAndTracked() {
        JsonObject user = ExpressDriver.signIn("13500001402");
        // Sets the pay code that the six keypad presses below must enter.
        AppDriver.backend().module(MineApi.class).setPayCode(user, "123456");
        // Seeds an address with default true, which the order screen then shows as the delivery
        // address.
        ExpressDriver.call(user, "POST", "jd/addresses", "{\"name\":\"王芳\",\"cell\":\"13912345678\",\"province_id\":2,"
                + "\"province_name\":\"上海\",\"city_id\":2813,\"city_name\":\"徐汇区\",\"county_id\":51976,"
                + "\"county_name\":\"城区\",\"address\":\"漕溪北路1号\",\"default\":true}");
        ExpressDriver.call(user, "POST", "jd/cart", "{\"product_id\":1001,\"numbers\":2}");
        // Two cart lines holding three items, 2 of product 1001 and 1 of 1004; the badge below
        // shows 2, the count of lines.
        ExpressDriver.call(user, "POST", "jd/cart", "{\"product_id\":1004,\"numbers\":1}");
        Activity home = ExpressDriver.approvalService("采购");
        assertEquals("购物车(2)", ExpressDriver.text(home, R.id.jd_tv_shop_car_count));
        Activity cart = open(home, R.id.jd_rl_bottom);
        Activity order = open(cart, R.id.shop_car_tv_settle);
        assertTrue(order instanceof JDOrderAcitivty);
        assertEquals("上海徐汇区城区\n漕溪北路1号", ExpressDriver.text(order, R.id.jd_order_tv_address));
        // 2 x 19.9 + 29.9 is under 99: freight 8
        assertEquals("¥ 77.7", ExpressDriver.text(order, R.id.jd_order_tv_amount));
        click(order, R.id.jd_order_tv_commit);
        JDOrderDetailActivity detail = (JDOrderDetailActivity) AppDriver.follow();
        // The user's first and only order, created by the commit above.
        JsonObject booked = jd().orders(user).get(0);
        // Goods 2 x 19.9 + 29.9 = 69.7, plus freight 8, gives 77.7 stored on the order; the 0.001
        // tolerance absorbs double rounding.
        assertEquals(77.7, booked.get("amount").getAsDouble(), 0.001);
        // Committing the order from the cart empties the cart.
        assertEquals(0, jd().cart(user).size());
        assertEquals("待支付", ExpressDriver.text(detail, R.id.jd_order_detail_tv_state));

        Activity pay = open(detail, R.id.jd_order_detail_tv_pay);
        assertTrue(pay instanceof ConfirmPassActivity);
        GridView keys = pay.findViewById(R.id.confirm_pass_gv_keybord);
        // Taps keypad positions 0 to 5 once each, six presses for the six-digit pay code.
        for (int position = 0; position < 6; position++) {
            keys.performItemClick(keys.getAdapter().getView(position, null, keys), position, position);
        }
        AppDriver.settle();
        // Hands the pay screen's result back to the order detail, as the finished activity would.
        AppDriver.returnResult(detail, pay);
        assertEquals("wait_deliver", booked.get("state").getAsString());
        // Advances the order's logistics by order number so that the tracking screen has a
        // signed-for entry.
        jd().move(booked.get("no").getAsString());
        Activity tracks = open(detail, R.id.jd_order_detail_tv_logistics);
        assertTrue(tracks instanceof JDOrderLogisticsActivity);
        assertTrue(AppDriver.texts(tracks).contains("您的订单已签收，感谢您的购买"));
    }

    /**
     * Finds the row with the given name among freshly built views of the area list, taps it and
     * settles. The same dialog list is refilled level after level, so one dialog serves province,
     * district and county. A name not found fails the test with that name.
     */
    private static void pickArea(android.view.View dialog, String name) {
        ListView areas = dialog.findViewById(R.id.address_list_lv);
        for (int i = 0; i < areas.getAdapter().getCount(); i++) {
            android.view.View row = areas.getAdapter().getView(i, null, areas);
            if (texts(row).contains(name)) {
                areas.performItemClick(row, i, i);
                AppDriver.settle();
                return;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void deliveryAddressesArePickedDownToTheLevelARegionHas() {
        JsonObject user = ExpressDriver.signIn("13500001403");
        // Tab 3 is the mine tab; its address entry leads to a hub where the purchase address book
        // is opened.
        Activity hub = open(ExpressDriver.tab(3), R.id.fragment_mine_ll_address);
        Activity book = open(hub, R.id.address_manage_rl_buy);
        // On failure the message lists the texts of the opened screen.
        assertTrue(AppDriver.texts(book).toString(), book instanceof JDAddressActivity);
        Activity form = open(book, R.id.jd_address_tbv_add);
        ExpressDriver.type(form, R.id.address_info_et_name, "王芳");
        ExpressDriver.type(form, R.id.address_info_et_phone, "13912345678");
        ExpressDriver.type(form, R.id.address_info_tv_address, "漕溪北路1号");
        click(form, R.id.address_info_rl_city);
        android.view.View areas = ExpressDriver.dialog();
        pickArea(areas, "上海");
        pickArea(areas, "徐汇区");
        // 城区 has no towns: the address is complete without one
        pickArea(areas, "城区");
        assertEquals("上海徐汇区城区", ExpressDriver.text(form, R.id.address_info_tv_city));
        click(form, R.id.address_info_tbv_save);
        assertEquals("保存成功", ExpressDriver.toast());
        AppDriver.returnResult(book, form);
        // Reads the first saved address straight from the backend.
        JsonObject saved = ExpressDriver.call(user, "GET", "jd/addresses", null).getAsJsonArray("data").get(0).getAsJsonObject();
        // With no town picked, the saved town_id is -1, while the county is kept.
        assertEquals(-1, saved.get("town_id").getAsInt());
        assertEquals(51976, saved.get("county_id").getAsInt());
        assertTrue(AppDriver.texts(book).contains("王芳"));
    }

    /** The product screen of the category "笔", from the purchase home. */
    private static Activity pens() {
        // Repeats the opening steps of the first test, without its type and content checks.
        Activity home = ExpressDriver.approvalService("采购");
        clickText(home.getWindow().getDecorView(), "笔");
        return AppDriver.follow();
    }

    @Test
    public void searchFindsProductsByNameAndFavouritesAreRemoved() {
        JsonObject user = ExpressDriver.signIn("13500001404");
        // Seeds one favourite, product 2001, which is the mouse expected in the favourites list
        // below.
        ExpressDriver.call(user, "POST", "jd/collections", "{\"product_id\":2001}");
        Activity screen = pens();
        // Tapping the toolbar title opens a separate search screen.
        Activity search = open(screen, R.id.toolbar_v_title);
        ExpressDriver.type(search, R.id.toolbar_et_search, "得力");
        click(search, R.id.toolbar_tv_right);
        // Delivers the search screen's result to the product screen, which then lists only the
        // products matching "得力".
        AppDriver.returnResult(screen, search);
        assertEquals(java.util.Arrays.asList("得力按动中性笔 0.5mm 12支装"), products(screen));

        // The toolbar's right entry opens the favourites list.
        Activity kept = open(screen, R.id.toolbar_ll_right);
        ListView list = kept.findViewById(R.id.product_collect_lv);
        List<android.view.View> rows = rows(list);
        assertTrue(texts(rows.get(0)).contains("罗技无线鼠标 M185"));
        // A long press opens a dialog whose "删除" entry removes the favourite.
        rows.get(0).performLongClick();
        clickText(ExpressDriver.dialog(), "删除");
        assertEquals(0, ExpressDriver.call(user, "GET", "jd/collections", null).getAsJsonArray("data").size());
        // Reads the rows again: the list must drop the removed favourite as well as the backend.
        assertEquals(0, rows(list).size());
    }

    @Test
    public void theOrderListOpensAnUnpaidOrderThatIsCancelled() {
        JsonObject user = ExpressDriver.signIn("13500001405");
        // Creates an unpaid order for one unit of product 1005 directly through the backend and
        // keeps its number to compare with after cancelling.
        String no = ExpressDriver.call(user, "POST", "jd/orders", "{\"recipient_name\":\"王芳\",\"cell_phone_num\":\"13912345678\","
                + "\"province_id\":2,\"province_name\":\"上海\",\"city_id\":2813,\"city_name\":\"徐汇区\",\"county_id\":51976,"
                + "\"county_name\":\"城区\",\"address\":\"漕溪北路1号\",\"direct\":true,\"memo\":\"\",\"memo_category\":\"\","
                + "\"project_id\":\"\",\"purchases\":[{\"product_id\":1005,\"numbers\":1}]}")
                .getAsJsonObject("data").get("no").getAsString();
        // The toolbar's right icon on the purchase home opens the order list.
        Activity list = open(ExpressDriver.approvalService("采购"), R.id.toolbar_iv_right);
        android.view.View row = rows((ListView) list.findViewById(R.id.base_order_lv)).get(0);
        assertTrue(texts(row).contains("待支付"));
        // The order opens from the row's content area, not from the row itself.
        Activity detail = ExpressDriver.open(row.findViewById(R.id.jd_order_list_ll_content));
        // 119 is over 99: no freight
        assertEquals("免运费", ExpressDriver.text(detail, R.id.jd_order_detail_tv_freight));
        click(detail, R.id.jd_order_detail_tv_cancel);
        // Confirms the cancel in the latest dialog shown.
        click(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.cancel_order_tv_sure));
        assertEquals("canceled", jd().orders(user).get(0).get("state").getAsString());
        // The cancelled order is still the same order, kept with its number.
        assertEquals(no, jd().orders(user).get(0).get("no").getAsString());
    }

    @Test
    public void theFilterKeepsTheChosenBrandsWithinThePriceRange() {
        ExpressDriver.signIn("13500001406");
        Activity screen = pens();
        // Opens the filter panel with its brand grid and price range.
        click(screen, R.id.product_screen_ll_screen);
        GridView brands = screen.findViewById(R.id.product_screen_gv_brands);
        // Taps every brand cell except 晨光, choosing all the other brands.
        for (int i = 0; i < brands.getAdapter().getCount(); i++) {
            android.view.View cell = brands.getAdapter().getView(i, null, brands);
            if (!texts(cell).contains("晨光")) {
                cell.performClick();
            }
        }
        // Sets only the upper price bound to 50, so any product dearer than 50 is left out.
        ExpressDriver.type(screen, R.id.product_screen_et_price_end, "50");
        click(screen, R.id.product_screen_tv_sure);
        // 得力 and 百乐 chosen; 百乐 costs 89
        assertEquals(java.util.Arrays.asList("得力按动中性笔 0.5mm 12支装"), products(screen));
    }

    @Test
    public void buyingFromTheProductPageLeavesTheCartAlone() {
        JsonObject user = ExpressDriver.signIn("13500001407");
        // Seeds an address without a default flag or a county, and a cart line the purchase below
        // must not touch.
        ExpressDriver.call(user, "POST", "jd/addresses", "{\"name\":\"王芳\",\"cell\":\"13912345678\",\"province_id\":2,"
                + "\"province_name\":\"上海\",\"city_id\":2813,\"city_name\":\"徐汇区\",\"address\":\"漕溪北路1号\"}");
        ExpressDriver.call(user, "POST", "jd/cart", "{\"product_id\":1001,\"numbers\":1}");
        Activity screen = pens();
        GridView grid = screen.findViewById(R.id.product_screen_gv_product);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        AppDriver.settle();
        Activity detail = AppDriver.follow();
        // "Buy" on the product page goes straight to the order screen with just that product.
        Activity order = open(detail, R.id.product_detail_tv_buy);
        assertTrue(order instanceof JDOrderAcitivty);
        click(order, R.id.jd_order_tv_commit);
        assertTrue(AppDriver.follow() instanceof JDOrderDetailActivity);
        JsonObject booked = jd().orders(user).get(0);
        // The order holds one product, the one bought, not the cart's line.
        assertEquals(1, booked.getAsJsonObject("service_order").getAsJsonArray("order_products").size());
        // The cart still holds its seeded line.
        assertEquals(1, jd().cart(user).size());
    }
}
