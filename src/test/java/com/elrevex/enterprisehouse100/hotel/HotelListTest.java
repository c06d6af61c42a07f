/*
 * Robolectric tests that drive the hotel list screen through its tab popups and check which hotel
 * names it then shows, in order. Each test signs in a user, opens the list, clicks a tab, works
 * the view returned by HotelDriver.popup() and presses its confirm view. The result is read back
 * with HotelDriver.names(list). setUp and tearDown pair start() with end() around every test.
 */
package com.elrevex.enterprisehouse100.hotel;

import com.elrevex.enterprisehouse100.AppDriver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.hotel.activity.HotelServiceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hotel list: sorting, and the brand, subway and star/price filters of its tabs. */
@RunWith(RobolectricTestRunner.class)
public class HotelListTest {

    /**
     * Opened afresh in setUp for each test; every test reads its result from this same activity.
     */
    private HotelServiceActivity list;

    @Before
    public void setUp() {
        // Signing in comes first, so the list that openList() returns is the one this cell
        // number's user sees.
        HotelDriver.start("13800007002");
        list = HotelDriver.openList();
    }

    @After
    public void tearDown() {
        HotelDriver.end();
    }

    @Test
    public void sortingByLowPricePutsTheCheapestFirst() {
        // The sort tab only opens a popup; the sort option inside it is what reorders the list.
        HotelDriver.click(list, R.id.hotel_service_rl_tab_sort);
        HotelDriver.click(HotelDriver.popup().findViewById(R.id.sv_order_dijia));
        assertEquals("[汉庭酒店(上海徐家汇店), 如家酒店(上海人民广场店), 全季酒店(上海南京东路店), 上海静安万豪酒店, 上海陆家嘴希尔顿酒店]",
                HotelDriver.names(list).toString());
    }

    @Test
    public void brandFilterKeepsTheChosenBrands() {
        HotelDriver.click(list, R.id.hotel_service_rl_tab_brand);
        View pop = HotelDriver.popup();
        GridView brands = pop.findViewById(R.id.hotel_service_gv_brands);
        // Five brands are expected in the grid before any are picked.
        assertEquals(5, brands.getAdapter().getCount());
        for (int i = 0; i < brands.getAdapter().getCount(); i++) {
            // Each item view is built through the adapter with no convertView, and the click goes
            // to that view's own listener rather than to a cell found on screen.
            View item = brands.getAdapter().getView(i, null, brands);
            String name = ((TextView) item.findViewById(R.id.hotel_option_tv_name)).getText().toString();
            // Brands are matched by their label, so the test does not depend on where they sit in
            // the grid.
            if (name.equals("希尔顿") || name.equals("万豪")) {
                item.performClick();
            }
        }
        HotelDriver.click(pop.findViewById(R.id.hotel_service_tv_brand_sure));
        // The tab title turns into the chosen brands joined by a comma, in grid order: 希尔顿 before
        // 万豪.
        assertEquals("希尔顿,万豪", HotelDriver.text(list, R.id.hotel_service_rl_tab_brand));
        assertEquals("[上海静安万豪酒店, 上海陆家嘴希尔顿酒店]", HotelDriver.names(list).toString());
    }

    @Test
    public void subwayFilterListsTheHotelsNearTheStation() {
        HotelDriver.click(list, R.id.hotel_service_rl_tab_railway);
        View pop = HotelDriver.popup();
        // The popup has two lists: subway lines in classify_mainlist, and the stations of the
        // picked line in classify_morelist.
        ListView lines = pop.findViewById(R.id.classify_mainlist);
        // 浦江线 is moved to the end of the lines
        assertEquals("13号线", lineName(lines, 8));
        assertEquals("浦江线", lineName(lines, 9));
        // Picks the second line, then its first station; together these must give 静安寺, as the tab
        // title asserts.
        HotelDriver.clickItem(lines, 1);
        HotelDriver.clickItem(pop.findViewById(R.id.classify_morelist), 0);
        HotelDriver.click(pop.findViewById(R.id.hotel_service_tv_railway_sure));
        assertEquals("静安寺", HotelDriver.text(list, R.id.hotel_service_rl_tab_railway));
        assertEquals("上海静安万豪酒店", HotelDriver.names(list).get(0));
        // The fifth text in a row holds the distance line, which names the station instead of the
        // user's position.
        String place = AppDriver.texts(HotelDriver.rows(list.findViewById(R.id.hotel_service_recycle)).get(0)).get(4);
        assertTrue(place, place.startsWith("距离静安寺直线"));
    }

    /**
     * Builds the row at that position through the adapter and returns its first text, the line's
     * name.
     */
    private static String lineName(ListView lines, int position) {
        return AppDriver.texts(lines.getAdapter().getView(position, null, lines)).get(0);
    }

    @Test
    public void priceRangeKeepsTheHotelsPricedWithinIt() {
        HotelDriver.click(list, R.id.hotel_service_rl_tab_filter);
        View pop = HotelDriver.popup();
        ((EditText) pop.findViewById(R.id.hotel_screen_et_min)).setText("400");
        ((EditText) pop.findViewById(R.id.hotel_screen_et_max)).setText("900");
        // With 400 to 900 entered, only two of the five hotels stay, and they keep their list
        // order.
        HotelDriver.click(pop.findViewById(R.id.hotel_srceen_tv_sure));
        assertEquals("[全季酒店(上海南京东路店), 上海静安万豪酒店]", HotelDriver.names(list).toString());
    }
}
