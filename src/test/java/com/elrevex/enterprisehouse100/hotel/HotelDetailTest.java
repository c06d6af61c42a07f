/*
 * Opens the detail screen of the first listed hotel for set stay dates and checks what it shows.
 * That covers per-room prices with weekend and breakfast surcharges, the filter checkboxes that
 * narrow rates, the photo screens, the map's station list and the favourite toggle. The rooms
 * helper flattens the room list into one string per room, so a whole result is compared in a
 * single assert. tearDown restores the time zone through end.
 */
package com.elrevex.enterprisehouse100.hotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.hotel.activity.HotelDetailActivity;
import com.elrevex.enterprisehouse100.hotel.activity.HotelImageActivity;
import com.elrevex.enterprisehouse100.hotel.activity.HotelLocaltionActivity;
import com.elrevex.enterprisehouse100.hotel.activity.HotelRoomImageActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** A hotel's detail: rooms and prices for the stay, the room filter, photos, map position and favourite. */
@RunWith(RobolectricTestRunner.class)
public class HotelDetailTest {

    private JsonObject user;

    @Before
    public void setUp() {
        // The user is kept so the favourite test can ask the backend for this user's favourites.
        user = HotelDriver.start("13800007003");
    }

    @After
    public void tearDown() {
        HotelDriver.end();
    }

    /** Each room shown: its name, price from, and its rates (name, meal, price). */
    static List<String> rooms(HotelDetailActivity detail) {
        List<String> out = new ArrayList<>();
        // HotelDriver.rows measures and lays out the recycler at a fixed width before reading its
        // children, so the rows exist off screen.
        RecyclerView rooms = detail.findViewById(R.id.hotel_detail_recycle_room);
        for (View row : HotelDriver.rows(rooms)) {
            // Each room string is its name and shown price, then each rate's name and price run
            // together, e.g. "标准价¥309".
            StringBuilder room = new StringBuilder(AppDriver.texts(row.findViewById(R.id.tv_hotel_room_name)).get(0))
                    .append(" ").append(AppDriver.texts(row.findViewById(R.id.hotel_room_tv_amount)).get(0));
            for (View rate : HotelDriver.rows(row.findViewById(R.id.hotel_room_type_lv))) {
                room.append(" ").append(AppDriver.texts(rate.findViewById(R.id.hotel_room_type_tv_name)).get(0))
                        .append(AppDriver.texts(rate.findViewById(R.id.hotel_room_type_tv_price)).get(0));
            }
            out.add(room.toString());
        }
        return out;
    }

    @Test
    public void roomsArePricedForEachNightOfTheStay() {
        LocalDate friday = HotelDriver.nextFriday();
        // Three nights from Friday: Friday, Saturday and Sunday.
        HotelDetailActivity detail = HotelDriver.openDetail(friday, friday.plusDays(3));
        assertEquals("如家酒店(上海人民广场店)", HotelDriver.text(detail, R.id.hotel_detail_tv_name));
        // Fri and Sat nights cost 50 more, breakfast 40 more; the rate shows the first night
        assertEquals("[标准大床房 309 标准价¥309 含早价¥349, 标准双床房 329 标准价¥329 含早价¥369]",
                rooms(detail).toString());
    }

    @Test
    public void roomFilterKeepsTheRatesWithTheChosenFeatures() {
        LocalDate monday = HotelDriver.nextMonday();
        HotelDetailActivity detail = HotelDriver.openDetail(monday, monday.plusDays(1));
        ((CheckBox) detail.findViewById(R.id.cb_hotel_detail_zaocan)).setChecked(true);
        AppDriver.settle();
        // On a weekday the breakfast rate is 309 − 50 + 40 = 299 for the first room and 329 − 50 +
        // 40 = 319 for the twin room. Only the breakfast rates stay.
        assertEquals("[标准大床房 299.0 含早价¥299, 标准双床房 319.0 含早价¥319]", rooms(detail).toString());
        ((CheckBox) detail.findViewById(R.id.cb_hotel_detail_shaungchuang)).setChecked(true);
        AppDriver.settle();
        // Filters combine: breakfast plus twin beds leaves only the twin room's breakfast rate.
        assertEquals("[标准双床房 319.0 含早价¥319]", rooms(detail).toString());
        // breakfast rates cannot be cancelled: nothing is left, and the filter's empty view shows
        ((CheckBox) detail.findViewById(R.id.cb_hotel_detail_quxiao)).setChecked(true);
        AppDriver.settle();
        assertEquals(0, rooms(detail).size());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.hotel_detail_filter_emptyview).getVisibility());
    }

    @Test
    public void photosAreShownByCategory() {
        HotelDetailActivity detail = HotelDriver.openDetail(LocalDate.now(), LocalDate.now().plusDays(1));
        HotelDriver.click(detail, R.id.hotel_detail_image_more);
        Activity images = AppDriver.follow();
        assertTrue(images instanceof HotelImageActivity);
        // Tab labels carry photo counts. The all tab fills the grid with four photos, and choosing
        // the rooms tab narrows it to two.
        assertEquals("[全部(4), 外观(2), 客房(2)]", AppDriver.texts(images.findViewById(R.id.hotel_image_ll_tabs)).toString());
        GridView grid = images.findViewById(R.id.hotel_image_grid);
        assertEquals(4, grid.getAdapter().getCount());
        HotelDriver.clickText(images, "客房(2)");
        assertEquals(2, grid.getAdapter().getCount());

        // The first room row's photo count opens that room's own photo screen, which holds one
        // photo.
        View room = HotelDriver.rows(detail.findViewById(R.id.hotel_detail_recycle_room)).get(0);
        HotelDriver.click(room.findViewById(R.id.hotel_image_num));
        Activity roomImages = AppDriver.follow();
        assertTrue(roomImages instanceof HotelRoomImageActivity);
        assertEquals(1, ((GridView) roomImages.findViewById(R.id.hotel_room_image_grid)).getAdapter().getCount());
    }

    @Test
    public void mapShowsTheStationsNearTheHotelNearestFirst() {
        HotelDetailActivity detail = HotelDriver.openDetail(LocalDate.now(), LocalDate.now().plusDays(1));
        HotelDriver.click(detail, R.id.hotel_detail_ll_map);
        Activity map = AppDriver.follow();
        assertTrue(map instanceof HotelLocaltionActivity);
        List<String> stations = new ArrayList<>();
        for (View row : HotelDriver.rows(map.findViewById(R.id.recycle_hotel_map))) {
            stations.add(AppDriver.texts(row.findViewById(R.id.hotel_map_item_name)).get(0));
        }
        // Two stations are listed, the nearer one first.
        assertEquals("[上海站, 上海虹桥站]", stations.toString());
    }

    @Test
    public void favouriteIsSavedAndRemoved() {
        HotelDetailActivity detail = HotelDriver.openDetail(LocalDate.now(), LocalDate.now().plusDays(1));
        // The toolbar's favourite icon toggles the favourite. The toast says it was added, and the
        // backend then lists hotel 101 for this user.
        HotelDriver.click(detail, R.id.toolbar_iv_fav);
        assertEquals("添加收藏成功！", HotelDriver.toast());
        assertTrue(HotelDriver.hotels().favourites(user).contains(101));
        // A second tap removes it, with the removal toast, leaving the user's favourites empty.
        HotelDriver.click(detail, R.id.toolbar_iv_fav);
        assertEquals("取消收藏成功！", HotelDriver.toast());
        assertTrue(HotelDriver.hotels().favourites(user).isEmpty());
    }
}
