/*
 * Watches the accelerometer and, when the device is shaken hard enough, draws the current
 * activity's window into a bitmap, saves it under the cache directory and passes the file path to
 * one listener. A single process-wide instance, built from the application context, holds the
 * sensor manager, the listener and the time of the last accepted shake. Events arrive only between
 * start, which registers the instance with the sensor service, and stop, which unregisters it.
 * Each event runs the threshold and interval check, then the screenshot, then the callback, in
 * that order.
 */
package com.elrevex.enterprisehouse100.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;

import com.elrevex.enterprisehouse100.app.ActivityStack;

import java.io.File;

/**
 * 摇一摇：加速度超过阈值时截取当前页面，把截图路径交给监听
 */
public class ShakeManager implements SensorEventListener {

    public interface OnShakeListener {
        void onShake(String imagePath);
    }

    /**
     * 去掉重力后的加速度阈值（m/s²）
     */
    private static final float SHAKE_THRESHOLD = 15f;
    /**
     * 两次摇动的最短间隔
     */
    private static final long SHAKE_INTERVAL = 2000;

    /**
     * Created on the first getInstance call and kept for the life of the process; later calls
     * ignore their context argument.
     */
    private static ShakeManager instance;

    private final Context context;
    private final SensorManager sensorManager;
    private OnShakeListener listener;
    /**
     * Starts at 0, so the first strong shake always passes the interval check.
     */
    private long lastShakeTime;

    private ShakeManager(Context context) {
        // The application context is kept instead of the caller's, so the singleton does not hold
        // on to an activity.
        this.context = context.getApplicationContext();
        this.sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
    }

    public static synchronized ShakeManager getInstance(Context context) {
        if (instance == null) {
            instance = new ShakeManager(context);
        }
        return instance;
    }

    public void setListener(OnShakeListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (sensorManager == null) {
            return;
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Magnitude of the acceleration vector minus standard gravity, so a device at rest gives
        // about 0; for example a reading of magnitude 25 gives about 15.19, which passes the 15
        // threshold.
        double acceleration = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        long now = System.currentTimeMillis();
        // A second spike 1500 ms after an accepted one is ignored because the gap must exceed 2000
        // ms.
        if (acceleration > SHAKE_THRESHOLD && now - lastShakeTime > SHAKE_INTERVAL) {
            lastShakeTime = now;
            // The shake is consumed and its time recorded even if the screenshot fails, so no
            // retry happens within the next 2000 ms.
            String imagePath = screenshot(ActivityStack.getInstance().currentActivity());
            if (listener != null && imagePath != null) {
                listener.onShake(imagePath);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * 截取当前页面保存到缓存目录，返回文件路径；失败返回 null
     */
    private String screenshot(Activity activity) {
        if (activity == null) {
            return null;
        }
        View view = activity.getWindow().getDecorView();
        // A window not yet laid out has zero size, and Bitmap.createBitmap rejects a zero width or
        // height.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        // RGB_565 uses two bytes per pixel and has no alpha channel.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
        view.draw(new Canvas(bitmap));
        File dir = new File(context.getCacheDir(), "screenshot");
        String fileName = "shot_" + System.currentTimeMillis();
        FileUtils.saveBitmap(bitmap, dir.getAbsolutePath() + File.separator, fileName);
        // The bitmap is recycled right after saving and must not be used again.
        bitmap.recycle();
        // The path is built from the same directory and name given to saveBitmap, with ".jpg"
        // appended.
        return new File(dir, fileName + ".jpg").getAbsolutePath();
    }
}
