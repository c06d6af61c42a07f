/*
 * Receives connectivity broadcasts, reads the mobile and Wi-Fi network state, and reports to one
 * static listener: unconnecting when neither is connected, connecting when either is. All receiver
 * instances share that listener, which is set through getConnectChangeListener and removed with
 * setCleanConnectChangeListener.
 */
package chat.icloudsoft.userwebchatlib.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络连接接收器 - broadcast
 * */
public class ConnectionChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnectionChangeReceiver";

    /**
     * Static, so it outlives any receiver instance and holds its listener until cleared.
     */
    private static ConnectChangeListener mConnectChangeListener;


    /**
     * 网络连接判断<br>
     * @param _context<br>
     * @param _intent<br>
     */
    @Override
    public void onReceive(Context _context, Intent _intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );

        NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI );

        // Nothing is reported unless mobile or Wi-Fi info is available; a missing one counts as not connected.
        if (mobNetInfo != null || wifiNetInfo != null){
            // With mobile disconnected and Wi-Fi connected this test is false and connecting is
            // reported; only when both are null or disconnected is unconnecting reported.
            if( (mobNetInfo == null || !mobNetInfo.isConnected()) && (wifiNetInfo == null || !wifiNetInfo.isConnected())){
                // Without a listener the broadcast is ignored, including the log line.
                if (mConnectChangeListener != null){
                    mConnectChangeListener.unconnecting();
                    LogUtil.showLogI(TAG, "网络连接有问题");
                }
            }else{
                if (mConnectChangeListener != null){
                    mConnectChangeListener.connecting();
                    LogUtil.showLogI(TAG, "网络连接正常");
                }
            }
        }
    }

    public static void getConnectChangeListener (ConnectChangeListener mConnectChangeListener){
        ConnectionChangeReceiver.mConnectChangeListener = mConnectChangeListener;
    }

    public static void setCleanConnectChangeListener(){
        mConnectChangeListener = null;
    }

    public interface ConnectChangeListener{
        void connecting();

        void unconnecting();
    }
}
