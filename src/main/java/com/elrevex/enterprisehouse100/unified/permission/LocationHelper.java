/*
 * Wraps the Tencent location manager so a caller gets a single location result per request through
 * LocationCallback. A locate method stores the request code and retry budget, then requestLocation
 * either serves a stored location under five minutes old or starts updates, opening
 * UserPermissionActivity when coarse location is not granted. Updates arrive in onLocationChanged.
 * A success saves the fix, reports it and stops updates. Failures count down the retries and
 * finally report the stored location with the last error code.
 */
package com.elrevex.enterprisehouse100.unified.permission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.collection.GrowingIO;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.bean.Location.Location;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

public class LocationHelper implements TencentLocationListener {
	private Context context;
	private int requestCode;
	private LocationCallback callback;

	private TencentLocationRequest locationRequest;
	private TencentLocationManager locationManager;

    //实时定位权限
	String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    //默认最大尝试次数
    private int maxRetries = 10;

    //尝试次数
    private int remainingRetries = 10;

    //是否优先使用缓存定位
    private boolean preferCache;
	/**
	 * initManagers runs first and uses the argument, because the context field is not set yet.
	 */
	public LocationHelper(Context c, LocationCallback cb){
		initManagers(c);
		context = c;
		callback = cb;
	}

	public void initManagers(Context context){
		locationRequest = TencentLocationRequest.create();
		locationRequest.setRequestLevel(4);
		// Updates are asked for every 2000 ms, so each failed update uses up one retry about every
		// two seconds.
		locationRequest.setInterval(2000);
		locationRequest.setAllowCache(true);

		locationManager = TencentLocationManager.getInstance(context);
		locationManager.setCoordinateType(1);
	}

	/**
	 * Changes the shared request object, so it affects the next requestLocationUpdates call.
	 */
	public void setRequestLevel(int level){
		locationRequest.setRequestLevel(level);
	}

	public void stopUpdates(){
		locationManager.removeUpdates(this);
	}

    /**
     * 对当前请求进行实时定位，并给出回调接口
     * @param requestCode 请求码
     * @return errorcode
     */
	public int locateForRequest(int requestCode) {
		this.requestCode = requestCode;
        // maxRetries keeps any value set by an earlier locateWithRetries, so this reset is not
        // always 10.
        remainingRetries = maxRetries;
		return requestLocation();
	}

    /**
     * 定位并设置定位尝试次数，超出最大次数后通过回调接口返回当前缓存中的定位数据
     * @param requestCode 请求码
     * @param retries 尝试次数
     * @return errorcode
     */
	public int locateWithRetries(int requestCode, int retries){
		this.requestCode = requestCode;
		// With retries of 0 or less, the first failed update already stops updates and reports the
		// stored location.
		this.maxRetries = retries;
		this.remainingRetries = maxRetries;

		return requestLocation();
	}

	/**
	 * @param requestCode 请求码
	 * @param cache --- 优先读取本地缓存
	 * @return errorcode
     */
	public int locateWithCache(int requestCode, boolean cache){
		this.requestCode = requestCode;
		this.remainingRetries = maxRetries;
		// preferCache is never reset, so later locateForRequest and locateWithRetries calls also
		// take the cache path.
		this.preferCache = cache;
		return requestLocation();
	}

	/**
	 * Returns 0, the manager's own result code, or -1 when the permission screen was opened
	 * instead.
	 */
	public int requestLocation(){
		int errorcode = 0;

		if (preferCache) {
			errorcode = locateFromCacheOrUpdate();
		} else {
			// Only coarse location is checked, although all three permissions are passed to the
			// permission screen.
			if(UserPermissionActivity.hasPermission(context, permissions[0])) {
				errorcode = locationManager.requestLocationUpdates(locationRequest, this);
			}else{
				errorcode =-1;
				requestPermission();
			}
		}
		return errorcode;
	}


	public int locateFromCacheOrUpdate(){
		int errorcode = 0;

		Location location = Location.getLocation(context);
		// A stored fix is fresh for 5*60*1000 = 300000 ms. A fix saved 4 minutes ago is returned
		// directly and no update is started.
		if (System.currentTimeMillis() - location.locTime < 5 * 60 * 1000) {
			// The callback runs synchronously here, before this method returns 0.
			callback.onLocationResult(location, errorcode);
		} else {
			if(UserPermissionActivity.hasPermission(context, permissions[0])) {
				errorcode = locationManager.requestLocationUpdates(locationRequest, this);
			}else {
				errorcode = -1;
				requestPermission();
			}
		}

		return errorcode;
	}

	private void requestPermission(){
		Intent i = new Intent(context, UserPermissionActivity.class);
		i.putExtra("permission", permissions);
		i.putExtra("explain", "请打开定位功能，示例应用需要获取您的位置信息,否则某些业务将无法使用！");
		((BaseActivity) context).startActivityForResult(i, requestCode);
	}

	@Override
	@Instrumented
	public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {
		VdsAgent.onLocationChanged(this, tencentLocation, error, reason);
        Log.i("111","error = " +error +" --- reason = " +reason);
		if (tencentLocation != null) {
            Log.i("111","location.getLongitude() = " +tencentLocation.getLongitude());
            Log.i("111","location.getLatitude() = " +tencentLocation.getLatitude());
            Log.i("111","location.getCity() = " +tencentLocation.getCity());
            Log.i("111","location.getDistrict() = " +tencentLocation.getDistrict());
            Log.i("111","location.getProvider() = " +tencentLocation.getStreetNo());

        }
		if(error == 0){
            Log.i("111"," ------  定位成功  ------ ");
            GrowingIO.getInstance().setGeoLocation(tencentLocation.getLatitude(), tencentLocation.getLongitude());
			//save this location
			Location.saveLocation(context, tencentLocation);

			//call callback
			callback.onLocationResult(Location.getLocation(tencentLocation), error);

			// Updates stop after the first success, so each request reports at most one fix.
			locationManager.removeUpdates(this);

		}else{
			// With 3 retries, the third failed update stops updates and reports the saved location
			// with that error.
			remainingRetries--;
			if(remainingRetries <= 0){
				//stop update
				locationManager.removeUpdates(this);

				//call callback
				callback.onLocationResult(Location.getLocation(context), error);

			}
		}
	}

	@Override
	public void onStatusUpdate(String s, int i, String s1) {
        // Status changes are only logged and never affect retries or callbacks.
        Log.i("111","name = " +s +" --- status = " +i +" --- desc = " +s1);
	}

	public interface LocationCallback{
		void onLocationResult(Location location, int errorcode);
	}
}
