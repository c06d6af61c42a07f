package com.elrevex.enterprisehouse100;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * Runs the app as a program under Robolectric (surefire skips it: the name does not end in Test):
 * starts the backend stand-in, launches the app from its launcher, lets it route itself and prints
 * the screen it reaches. With -Dapp.screenshot=file.png (and NATIVE graphics) it also saves a PNG.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    public static void main(String[] args) {
        Result r = new JUnitCore().run(RunApp.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        System.out.println("backend: " + AppDriver.backend().baseUrl());
        Activity a = AppDriver.route(AppDriver.launch());
        System.out.println("activity: " + a.getClass().getName());
        for (String text : AppDriver.texts(a)) {
            System.out.println("text: " + text);
        }
        String png = System.getProperty("app.screenshot");
        if (png != null && !png.isEmpty()) {
            View root = a.getWindow().getDecorView();
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png + " " + bmp.getWidth() + "x" + bmp.getHeight());
        }
    }
}
