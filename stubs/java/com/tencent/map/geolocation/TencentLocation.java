// Stand-in for the Tencent location SDK's TencentLocation (com.tencent.map.geolocation): one location fix.
// The served SDK carries native code that does not run under Robolectric; see TencentLocationManager.
package com.tencent.map.geolocation;

public interface TencentLocation {
    double getLatitude();

    double getLongitude();

    String getNation();

    String getCity();

    String getDistrict();

    String getStreetNo();

    String getAddress();

    /** Time of the fix, in milliseconds since the epoch. */
    long getTime();
}
