/*
 * Tests the booking screen and the screens it leads to: search results, own location, keyword
 * search, station choice and star/price choice. Each test signs in, opens the booking screen,
 * works it, and follows the started activity with AppDriver.follow(). The position comes from a
 * system property when one test sets it, and tearDown clears that property so later tests use the
 * default position again.
 */
package com.elrevex.enterprisehouse100.hotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.hotel.activity.ChooseRailwayStationActivity;
import com.elrevex.enterprisehouse100.hotel.activity.HotelBookActivity;
import com.elrevex.enterprisehouse100.hotel.activity.HotelScreenNewActivity;
import com.elrevex.enterprisehouse100.hotel.activity.HotelSearchActivity;
import com.elrevex.enterprisehouse100.hotel.activity.HotelServiceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Starting a hotel search: city from the location, dates, keyword with hot searches and stations, star and price. */
@RunWith(RobolectricTestRunner.class)
public class HotelSearchTest {

    @Before
    public void setUp() {
        // Only sign-in is shared; each test opens the booking screen itself.
        HotelDriver.start("13800007001");
    }

    @After
    public void tearDown() {
        // Clears the position set by aFixWithoutCityIsResolvedByTheGeocoder; otherwise later tests
        // would search around that point instead of Shanghai.
        System.clearProperty("tencent.location");
        HotelDriver.end();
    }

    @Test
    public void searchFromTheLocatedCityListsItsHotelsNearestFirst() {
        HotelBookActivity book = HotelDriver.openBook();
        assertEquals("上海市", HotelDriver.text(book, R.id.hotel_book_tv_city));
        // With no dates chosen, the stay is one night.
        assertEquals("共1晚", HotelDriver.text(book, R.id.hotel_book_tv_stay_time));

        HotelDriver.click(book, R.id.hotel_book_tbv_search);
        Activity list = AppDriver.follow();
        assertTrue(list instanceof HotelServiceActivity);
        assertEquals(5, HotelDriver.names(list).size());
        assertEquals("如家酒店(上海人民广场店)", HotelDriver.names(list).get(0));
        View first = HotelDriver.rows(list.findViewById(R.id.hotel_service_recycle)).get(0);
        // By default the distance is measured from the user's own position, hence 距您.
        assertTrue(AppDriver.texts(first).toString(), AppDriver.texts(first).contains("距您直线距离393m | 上海市黄浦区西藏中路100号"));
    }

    @Test
    public void myLocationShowsTheNearestLandmarkAndItsAddress() {
        HotelBookActivity book = HotelDriver.openBook();
        HotelDriver.click(book, R.id.hotel_book_rl_local);
        // The location button swaps the city label for the nearest landmark and fills in its
        // address.
        assertEquals("人民广场", HotelDriver.text(book, R.id.hotel_book_tv_city));
        assertEquals("上海市黄浦区西藏中路100号", HotelDriver.text(book, R.id.hotel_book_tv_address));
    }

    @Test
    public void aFixWithoutCityIsResolvedByTheGeocoder() {
        // The value is "latitude,longitude"; the point has no city, so the city comes from the
        // geocoder, and that city has two hotels.
        System.setProperty("tencent.location", "39.9123,116.4113");
        HotelBookActivity book = HotelDriver.openBook();
        assertEquals("北京市", HotelDriver.text(book, R.id.hotel_book_tv_city));
        HotelDriver.click(book, R.id.hotel_book_tbv_search);
        assertEquals(2, HotelDriver.names(AppDriver.follow()).size());
    }

    @Test
    public void keywordScreenOffersHotSearchesAndFindsHotelsByName() {
        HotelBookActivity book = HotelDriver.openBook();
        HotelDriver.click(book, R.id.hotel_book_rl_key);
        HotelSearchActivity search = (HotelSearchActivity) AppDriver.follow();
        List<String> texts = AppDriver.texts(search);
        assertTrue(texts.toString(), texts.contains("外滩") && texts.contains("虹桥国际机场")
                && texts.contains("黄浦区") && texts.contains("1号线"));

        // typed right after another word, the last word is still searched
        ((EditText) search.findViewById(R.id.et_hotel_search_search)).setText("上海");
        ((EditText) search.findViewById(R.id.et_hotel_search_search)).setText("全季");
        // Runs the search work still pending after the text changes, before the result list is
        // read.
        AppDriver.settle();
        ListView found = search.findViewById(R.id.lv_hotel_search);
        // Only the hotel matching the last word typed, 全季, is listed.
        assertEquals(1, found.getAdapter().getCount());
        assertTrue(AppDriver.texts(found.getAdapter().getView(0, null, found)).contains("全季酒店(上海南京东路店)"));

        HotelDriver.click(search, R.id.tv_hotel_service_go_search);
        Activity list = AppDriver.follow();
        assertEquals("[全季酒店(上海南京东路店)]", HotelDriver.names(list).toString());
    }

    @Test
    public void aSubwayStationListsTheHotelsNearItNearestFirst() {
        HotelBookActivity book = HotelDriver.openBook();
        HotelDriver.click(book, R.id.hotel_book_rl_key);
        HotelSearchActivity search = (HotelSearchActivity) AppDriver.follow();
        HotelDriver.clickText(search, "2号线");
        Activity stations = AppDriver.follow();
        assertTrue(stations instanceof ChooseRailwayStationActivity);
        HotelDriver.clickItem(stations.findViewById(R.id.classify_morelist), 2);
        assertEquals("陆家嘴", HotelDriver.resultOf(stations).getStringExtra("checkedRailway"));

        // Going back to the keyword screen with that result starts the hotel list for the station.
        HotelDriver.back(search, stations);
        Activity list = AppDriver.follow();
        assertEquals("上海陆家嘴希尔顿酒店", HotelDriver.names(list).get(0));
        View first = HotelDriver.rows(list.findViewById(R.id.hotel_service_recycle)).get(0);
        String place = AppDriver.texts(first).get(4);
        // Only the first digit of the distance is fixed, then the unit and the address.
        assertTrue(place, place.startsWith("距离陆家嘴直线4") && place.endsWith("m | 上海市浦东新区陆家嘴环路1000号"));
    }

    @Test
    public void starAndPriceChosenBeforeTheSearchFilterTheList() {
        HotelBookActivity book = HotelDriver.openBook();
        HotelDriver.click(book, R.id.hotel_book_rl_screen);
        HotelScreenNewActivity screen = (HotelScreenNewActivity) AppDriver.follow();
        HotelDriver.clickText(screen, "高档型");
        HotelDriver.clickText(screen, "豪华型");
        HotelDriver.click(screen, R.id.hotel_srceen_tv_sure);
        HotelDriver.back(book, screen);
        // The label lists 不限 and then the chosen levels, each followed by a slash.
        assertEquals("不限/高档型/豪华型/", HotelDriver.text(book, R.id.hotel_book_tv_screen));

        HotelDriver.click(book, R.id.hotel_book_tbv_search);
        Activity list = AppDriver.follow();
        assertEquals("[上海静安万豪酒店, 上海陆家嘴希尔顿酒店]", HotelDriver.names(list).toString());
    }
}
