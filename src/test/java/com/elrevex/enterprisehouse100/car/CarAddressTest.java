/*
 * Drives the address picker of the taxi screens through Robolectric, end to end, from the taxi
 * home screen down to the call screen it starts. Each test signs in its own cell number through
 * CarDriver.start, walks the screens with clicks and typing, and hands each screen's result back
 * to its caller with AppDriver.returnResult. It then checks what the screens show, the toasts, and
 * what the backend stores for that user. Favourites are read straight from the backend with
 * CarApi.collections, and the kinds helper turns them into a short string. Each test ends with
 * CarDriver.end, which restores the time zone that start changed.
 */
package com.elrevex.enterprisehouse100.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.car.activity.CarAddressActivity;
import com.elrevex.enterprisehouse100.car.activity.CarCallActivity;
import com.elrevex.enterprisehouse100.car.activity.CarHomeActivity;
import com.elrevex.enterprisehouse100.car.activity.CollectAddressActivity;
import com.elrevex.enterprisehouse100.car.activity.SpecificAddressActivity;
import com.elrevex.enterprisehouse100.car.bean.rule.PriceRule;
import com.elrevex.enterprisehouse100.car.city.CarCitySearchActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Picking an address: search, favourites, home and work, another city. */
@RunWith(RobolectricTestRunner.class)
public class CarAddressTest {

    @After
    public void tearDown() {
        // start moves the default time zone so that it is mid-morning now; without restoring it,
        // later tests would run in that shifted zone.
        CarDriver.end();
    }

    @Test
    public void aFavouriteFromTheSearchIsPickedFromTheFavouriteList() {
        JsonObject user = CarDriver.start("13800009201");
        CarHomeActivity home = CarDriver.openHome();
        Activity address = CarDriver.open(home, R.id.car_home_tv_address_end);
        CarDriver.type(address, R.id.select_address_et_address, "外滩");
        // rows builds each row view from the adapter and leaves out headers, so index 0 is the
        // first search result.
        View row = CarDriver.rows((AdapterView<?>) address.findViewById(R.id.select_address_lv)).get(0);
        CarDriver.click(row.findViewById(R.id.car_address_iv_collect));
        assertEquals("收藏成功", CarDriver.toast());
        // Checks the stored favourite as well as the toast, so a toast shown without a save would
        // fail here.
        assertEquals("外滩", CarDriver.cars().collections(user).get(0).get("name").getAsString());

        Activity favourites = CarDriver.open(address, R.id.toolbar_iv_right);
        assertTrue(favourites instanceof CollectAddressActivity);
        List<View> rows = CarDriver.rows((AdapterView<?>) favourites.findViewById(R.id.collect_address_lv));
        assertEquals(1, rows.size());
        CarDriver.click(rows.get(0));
        // Choosing a favourite closes the picker too: once the favourites result is delivered, the
        // picker itself is finishing.
        AppDriver.returnResult(address, favourites);
        assertTrue(address.isFinishing());
        // The picker's result reaches the home screen, which then starts the call screen; follow
        // returns the activity it started.
        AppDriver.returnResult(home, address);
        CarCallActivity call = (CarCallActivity) AppDriver.follow();
        assertEquals("外滩", call.getIntent().getStringExtra("endAddress"));
    }

    @Test
    public void homeAndWorkAreOneAddressEachAndAreCalledToInOneTap() {
        JsonObject user = CarDriver.start("13800009202");
        CarHomeActivity home = CarDriver.openHome();
        CarAddressActivity address = (CarAddressActivity) CarDriver.open(home, R.id.car_home_tv_address_end);
        // While home is unset, the whole home row opens the set-home screen; once set, the update
        // icon does that and a row tap picks it instead.
        setSpecific(address, R.id.select_address_ll_mine, "徐家汇");
        assertEquals("徐家汇", CarDriver.text(address, R.id.select_address_tv_mine_address));
        setSpecific(address, R.id.select_address_iv_com_update, "静安寺");
        assertEquals("静安寺", CarDriver.text(address, R.id.select_address_tv_com_address));
        // the work address becomes home: work is empty again and the old home a plain favourite
        setSpecific(address, R.id.select_address_iv_mine_update, "静安寺");
        assertEquals("静安寺", CarDriver.text(address, R.id.select_address_tv_mine_address));
        assertEquals("设置公司地址", CarDriver.text(address, R.id.select_address_tv_com_address));
        // Home is now 静安寺 (type 1), and the old home 徐家汇 stays as a favourite with type 0.
        assertEquals("[徐家汇:0, 静安寺:1]", kinds(user));

        // With home set, one tap on its row picks it as the destination and returns straight to
        // the home screen.
        CarDriver.click(address, R.id.select_address_ll_mine);
        AppDriver.returnResult(home, address);
        CarCallActivity call = (CarCallActivity) AppDriver.follow();
        assertEquals("静安寺", call.getIntent().getStringExtra("endAddress"));
    }

    /** Sets home or work from the address picker: search the place and tap it. */
    private static void setSpecific(Activity address, int id, String keyword) {
        // Fails early if the tap opened some other screen than the set-home-or-work one.
        Activity specific = CarDriver.open(address, id);
        assertTrue(specific instanceof SpecificAddressActivity);
        CarDriver.type(specific, R.id.select_address_et_address, keyword);
        ListView list = specific.findViewById(R.id.select_address_lv);
        // The item click goes through the list's item listener with position 0 and id 0, as a
        // user's tap does; a plain click on the row would not.
        list.performItemClick(CarDriver.rows(list).get(0), 0, 0);
        // settle runs what the tap queued, so the save has finished before the toast is read.
        AppDriver.settle();
        assertEquals("设置成功", CarDriver.toast());
        // Returning the result lets the picker refresh its home and work labels, which the callers
        // then check.
        AppDriver.returnResult(address, specific);
    }

    /**
     * Lists the user's favourites in backend order as "name:address_type", for example "[徐家汇:0,
     * 静安寺:1]".
     */
    private static String kinds(JsonObject user) {
        List<String> out = new ArrayList<>();
        for (JsonObject k : CarDriver.cars().collections(user)) {
            out.add(k.get("name").getAsString() + ":" + k.get("address_type").getAsInt());
        }
        return out.toString();
    }

    @Test
    public void favouritesAreUnsetAndDeletedFromTheirList() {
        JsonObject user = CarDriver.start("13800009203");
        CarHomeActivity home = CarDriver.openHome();
        CarAddressActivity address = (CarAddressActivity) CarDriver.open(home, R.id.car_home_tv_address_end);
        setSpecific(address, R.id.select_address_ll_com, "上海站");
        CarDriver.type(address, R.id.select_address_et_address, "外滩");
        CarDriver.click(CarDriver.rows((AdapterView<?>) address.findViewById(R.id.select_address_lv)).get(0)
                .findViewById(R.id.car_address_iv_collect));

        Activity favourites = CarDriver.open(address, R.id.toolbar_iv_right);
        List<View> rows = CarDriver.rows((AdapterView<?>) favourites.findViewById(R.id.collect_address_lv));
        // The work entry comes first in the favourites list, showing its label, name and address.
        assertEquals("[公司, 上海站, 静安区秣陵路303号]", AppDriver.texts(rows.get(0)).toString());
        rows.get(0).performLongClick();
        // The long click opens a dialog; the action is found by its text in the dialog's decor
        // view.
        CarDriver.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消设置");
        assertEquals("取消设置成功", CarDriver.toast());
        // The rows are built again because unsetting work changed the adapter's data.
        rows = CarDriver.rows((AdapterView<?>) favourites.findViewById(R.id.collect_address_lv));
        rows.get(1).performLongClick();
        CarDriver.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除");
        // Only the unset work place is left, now as a plain favourite; the 外滩 favourite is gone.
        assertEquals("[上海站:0]", kinds(user));
        favourites.onBackPressed();
        AppDriver.returnResult(address, favourites);
        // After going back, the picker shows the prompt for an unset work address again.
        assertEquals("设置公司地址", CarDriver.text(address, R.id.select_address_tv_com_address));
    }

    @Test
    public void anotherCityIsPickedAndATripBetweenCitiesIsNotForCompanyPay() {
        CarDriver.start("13800009204");
        CarHomeActivity home = CarDriver.openHome();
        Activity address = CarDriver.open(home, R.id.car_home_tv_address_end);
        Activity cities = CarDriver.open(address, R.id.select_address_tv_city);
        assertTrue(cities instanceof CarCitySearchActivity);
        CarDriver.type(cities, R.id.car_city_et_search, "hang");
        ListView list = cities.findViewById(R.id.car_city_lv);
        // The search for "hang" must narrow the city list to a single entry.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(CarDriver.rows(list).get(0), 0, 0);
        AppDriver.returnResult(address, cities);
        assertEquals("杭州市", CarDriver.text(address, R.id.select_address_tv_city));

        CarDriver.type(address, R.id.select_address_et_address, "西湖");
        // The click goes to the content area, which picks the place; the collect icon would only
        // save it as a favourite.
        CarDriver.click(CarDriver.rows((AdapterView<?>) address.findViewById(R.id.select_address_lv)).get(0)
                .findViewById(R.id.car_address_ll_content));
        AppDriver.returnResult(home, address);
        CarCallActivity call = (CarCallActivity) AppDriver.follow();
        // The destination is in the picked city and the start is not, so the call screen refuses
        // company pay but still takes 西湖 as the destination.
        assertEquals("企业不支持跨城用车，请使用个人支付", CarDriver.toast());
        assertEquals("西湖", call.getIntent().getStringExtra("endAddress"));
    }

    /** Picks the first place found for the keyword in the city that the city search finds first. */
    private static void pickIn(Activity caller, int id, String city, String keyword) {
        // Differs from CarDriver.pickAddress only in choosing the city first, so the place search
        // runs in that city.
        Activity address = CarDriver.open(caller, id);
        Activity cities = CarDriver.open(address, R.id.select_address_tv_city);
        CarDriver.type(cities, R.id.car_city_et_search, city);
        ListView list = cities.findViewById(R.id.car_city_lv);
        list.performItemClick(CarDriver.rows(list).get(0), 0, 0);
        AppDriver.returnResult(address, cities);
        CarDriver.type(address, R.id.select_address_et_address, keyword);
        CarDriver.click(CarDriver.rows((AdapterView<?>) address.findViewById(R.id.select_address_lv)).get(0)
                .findViewById(R.id.car_address_ll_content));
        AppDriver.returnResult(caller, address);
    }

    @Test
    public void aStartMovedToAnotherCityGetsThatCitysPrices() {
        CarDriver.start("13800009205");
        CarHomeActivity home = CarDriver.openHome();
        CarCallActivity first = CarDriver.callTo(home, "陆家嘴");
        // A call from the located start is priced under city id 2.
        assertEquals(2, ((PriceRule) first.getIntent().getSerializableExtra("PriceRule")).city_id);
        first.onBackPressed();
        // The start moves to another city while the destination stays in Shanghai; once both picks
        // are back, home starts the call screen.
        pickIn(home, R.id.car_home_tv_address_start, "hang", "杭州东站");
        pickIn(home, R.id.car_home_tv_address_end, "shanghai", "外滩");
        CarCallActivity call = (CarCallActivity) AppDriver.follow();
        // The price rule now has city id 5 rather than 2, so the prices follow the start's city
        // and not the destination's.
        assertEquals(5, ((PriceRule) call.getIntent().getSerializableExtra("PriceRule")).city_id);
    }
}
