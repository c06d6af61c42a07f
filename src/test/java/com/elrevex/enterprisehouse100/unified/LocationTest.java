/*
 * Tests of the hotel booking's city detection. Opening the hotel service starts a permission
 * screen; each test answers that screen's onRequestPermissionsResult directly, returns to the
 * booking and reads its city field. setUp writes a position and city into the "tencent.location"
 * system property, and tearDown clears it so later tests start without it.
 */
package com.elrevex.enterprisehouse100.unified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.hotel.activity.HotelBookActivity;
import com.elrevex.enterprisehouse100.unified.permission.UserPermissionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One-shot location through LocationHelper, asking for the permission first, as the hotel booking locates its city. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * The three permissions answered in both tests; each grant-result array must match this array
     * in length and order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void setUp() {
        AppDriver.signOut();
        AppDriver.signIn("13600001101");
        // A granted request is expected to fill a city starting with 北京, taken from this value.
        System.setProperty("tencent.location", "39.9123,116.4113,北京市,东城区");
    }

    @After
    public void tearDown() {
        System.clearProperty("tencent.location");
    }

    private static String city(Activity book) {
        return ((TextView) book.findViewById(R.id.hotel_book_tv_city)).getText().toString();
    }

    @Test
    public void grantingThePermissionLocatesTheCityOfTheSetPosition() {
        HotelBookActivity book = (HotelBookActivity) Steps.service("酒店");
        Activity permission = AppDriver.follow();
        assertTrue(String.valueOf(permission), permission instanceof UserPermissionActivity);

        // Granting in the shadow application before the callback makes the app's own permission
        // checks see the grant as well as the result array.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        permission.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // A full grant finishes the permission screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, Steps.resultCode(permission));
        Steps.back(permission, book);
        assertTrue(city(book), city(book).startsWith("北京"));
    }

    @Test
    public void refusingThePermissionExplainsWhyAndLeavesTheCityToTheUser() {
        HotelBookActivity book = (HotelBookActivity) Steps.service("酒店");
        Activity permission = AppDriver.follow();
        permission.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // A refusal explains itself in a toast beginning "请打开定位功能".
        assertTrue(Steps.toast(), Steps.toast().startsWith("请打开定位功能"));
        Steps.back(permission, book);
        // With the permission refused, the city is not filled from the set position.
        assertTrue(city(book), !city(book).startsWith("北京"));
    }
}
