// Stand-in for the Tencent location SDK's TencentLocationManager (com.tencent.map.geolocation). The served
// SDK needs native code that does not run under Robolectric, so this one answers each request with a fixed
// location: the system property "tencent.location" ("latitude,longitude[,city[,district]]"), or the centre
// of Shanghai. The fix is delivered once per request, on the main thread, unless the listener is removed
// before.
package com.tencent.map.geolocation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TencentLocationManager {
    private static TencentLocationManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<TencentLocationListener> listeners = new ArrayList<>();
    private int coordinateType;

    public static synchronized TencentLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TencentLocationManager();
        }
        return instance;
    }

    /**
     * The coordinate type is kept but never read, so every fix comes in the same coordinates. The
     * SDK instead returns locations in the coordinate system chosen here.
     */
    public void setCoordinateType(int coordinateType) {
        this.coordinateType = coordinateType;
    }

    /** Returns 0: the request is accepted. */
    public int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onLocationChanged(FixedLocation.fromSetting(), 0, "success");
                }
            }
        });
        // In this stub the result is never an error code, whatever the request or the listener.
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        listeners.remove(listener);
    }

    private static class FixedLocation implements TencentLocation {
        private double latitude = 31.230416;
        private double longitude = 121.473701;
        private String city = "上海市";
        private String district = "黄浦区";
        private final long time = System.currentTimeMillis();

        static FixedLocation fromSetting() {
            FixedLocation location = new FixedLocation();
            String setting = System.getProperty("tencent.location");
            if (setting != null && setting.trim().length() > 0) {
                String[] parts = setting.split(",");
                location.latitude = Double.parseDouble(parts[0].trim());
                location.longitude = Double.parseDouble(parts[1].trim());
                location.city = parts.length > 2 ? parts[2].trim() : "";
                location.district = parts.length > 3 ? parts[3].trim() : "";
            }
            return location;
        }

        @Override
        public double getLatitude() {
            return latitude;
        }

        @Override
        public double getLongitude() {
            return longitude;
        }

        @Override
        public String getNation() {
            return "中国";
        }

        @Override
        public String getCity() {
            return city;
        }

        @Override
        public String getDistrict() {
            return district;
        }

        @Override
        public String getStreetNo() {
            return "";
        }

        @Override
        public String getAddress() {
            return city + district;
        }

        @Override
        public long getTime() {
            return time;
        }
    }
}
