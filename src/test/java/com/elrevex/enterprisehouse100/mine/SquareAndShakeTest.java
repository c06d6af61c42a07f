/*
 * Drives the app's second main tab, which loads a services web page for the signed-in user, and
 * the shake-to-screenshot flow. Each test starts signed out. The tab test signs in by phone number
 * and checks the URL the WebView last loaded against the test backend's base URL. The shake test
 * feeds one accelerometer event to the ShakeManager instance and follows the screenshot dialog
 * into the share chooser.
 */
package com.elrevex.enterprisehouse100.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.net.Uri;
import android.webkit.WebView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.dialog.ScreenShotDialog;
import com.elrevex.enterprisehouse100.util.ShakeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import backend.Backend;

/** The "Square" tab's web page, and shaking the phone for a screenshot to share. */
@RunWith(RobolectricTestRunner.class)
public class SquareAndShakeTest {

    /**
     * Test backend handle, read in setUp; its base URL is the prefix of the page the tab must
     * load.
     */
    private Backend backend;

    @Before
    public void setUp() {
        // Starting signed out lets each test pick its own user or, in the guest test, stay signed
        // out.
        AppDriver.signOut();
        backend = AppDriver.backend();
    }

    @Test
    public void squareLoadsTheServicesPageForTheUser() throws Exception {
        AppDriver.signIn("13700000701");
        Activity main = Screens.tab(1);
        String url = shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
        // The query carries the signed-in phone and a display name ending in that phone's last
        // four digits, 0701.
        assertEquals(backend.baseUrl() + "front/bb_services?phone=13700000701&name=用户0701", url);
        assertTrue(Screens.page(url).contains("全部服务"));
    }

    @Test
    public void signedOutSquareShowsNoServices() {
        AppDriver.route(AppDriver.launch());
        assertTrue(AppDriver.texts(Screens.tab(1)).contains("暂无服务"));
    }

    @Test
    public void shakeShowsTheScreenshotToShare() {
        Activity main = Screens.mineTab("13700000702");
        // the accelerometer reports a hard shake
        ShakeManager.getInstance(main).onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{30f, 0f, 9.8f}).build());
        // Lets the work queued by the sensor event run before the dialog is checked.
        AppDriver.settle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ScreenShotDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Screens.dialogClick(R.id.dialog_screen_tv_left);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, and the picture's URI sits in
        // that inner intent's EXTRA_STREAM.
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString().contains("screenshot"));
        // the receiving app reads the picture through the app's file provider, with a read grant
        assertEquals("content", stream.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
