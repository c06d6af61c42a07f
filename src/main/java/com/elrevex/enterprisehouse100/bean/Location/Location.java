/*
 * Caches the latest location fix in the EnterPrise_Location preferences file. saveLocation first
 * converts a TencentLocation through getLocation(TencentLocation), then writes every field, with
 * latitude and longitude stored as strings. getLocation(Context) reads them back into a new
 * instance, parsing the numbers and defaulting to zero and empty strings. The two getLocation
 * overloads differ only by argument type: one builds from the SDK object, the other from storage.
 */
package com.elrevex.enterprisehouse100.bean.Location;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrevex.enterprisehouse100.http.BaseBean;
import com.tencent.map.geolocation.TencentLocation;

/**
 * 最近一次定位结果，保存在本地
 */
public class Location extends BaseBean {
    public double Latitude;
    public double Longitude;
    public String Nation;
    public String City;
    public String Address;
    /**
     * 定位时间（毫秒），没有定位过时为 0
     */
    public long locTime;

    /**
     * 保存定位结果
     */
    public static void saveLocation(Context context, TencentLocation tencentLocation) {
        Location location = getLocation(tencentLocation);
        // SharedPreferences has no double setter, so the coordinates go in as text. commit writes
        // synchronously, so a getLocation right after this call sees the new values.
        context.getSharedPreferences("EnterPrise_Location", Context.MODE_PRIVATE).edit()
                .putString("Latitude", String.valueOf(location.Latitude))
                .putString("Longitude", String.valueOf(location.Longitude))
                .putString("Nation", location.Nation)
                .putString("City", location.City)
                .putString("Address", location.Address)
                .putLong("LocTime", location.locTime)
                .commit();
    }

    /**
     * 读取保存的定位结果，从不返回 null；没有定位过时经纬度为 0
     */
    public static Location getLocation(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("EnterPrise_Location", Context.MODE_PRIVATE);
        Location location = new Location();
        // Coordinates come back through Double.parseDouble because saveLocation stored them as
        // String.valueOf text; for example 31.23 round-trips through "31.23".
        location.Latitude = Double.parseDouble(preferences.getString("Latitude", "0"));
        location.Longitude = Double.parseDouble(preferences.getString("Longitude", "0"));
        location.Nation = preferences.getString("Nation", "");
        location.City = preferences.getString("City", "");
        location.Address = preferences.getString("Address", "");
        location.locTime = preferences.getLong("LocTime", 0);
        return location;
    }

    /**
     * 由定位 SDK 的结果生成
     */
    public static Location getLocation(TencentLocation tencentLocation) {
        // Fields are copied straight from the SDK object, so a null tencentLocation throws here.
        Location location = new Location();
        location.Latitude = tencentLocation.getLatitude();
        location.Longitude = tencentLocation.getLongitude();
        location.Nation = tencentLocation.getNation();
        location.City = tencentLocation.getCity();
        location.Address = tencentLocation.getAddress();
        location.locTime = tencentLocation.getTime();
        return location;
    }
}
