/*
 * Static helpers that read display, package, process, telephony and network details and place
 * phone calls. Most getters swallow failures and return a fallback instead of throwing: null,
 * zero, an empty string or a default version name. The call helpers all route through
 * callPhoneWithRationale, which checks CALL_PHONE through UserPermissionActivity before dialing.
 */
package com.elrevex.enterprisehouse100.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.elrevex.enterprisehouse100.unified.permission.UserPermissionActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class DeviceUtils {

    public static DisplayMetrics getDisplayMetrics2(Context context) {
        Resources resources;
        // A null context falls back to the system-wide resources instead of the app's own.
        if (context == null) {
            resources = Resources.getSystem();

        } else {
            resources = context.getResources();
        }
        return resources.getDisplayMetrics();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            // cmdline separates arguments with NUL characters. trim removes trailing ones because
            // it drops every character at or below space. null is returned if the file cannot be
            // read.
            reader = new BufferedReader(new FileReader("/proc/" + pid
                    + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    public static String getVersionName(Context context) {
        String versionName;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // Prefixes V_, so 2.3.1 becomes V_2.3.1; any failure returns V_1.0.0.
            versionName = "V_" + packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            versionName = "V_1.0.0";
        }
        return versionName;
    }

    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // Stays 0 when the package cannot be found.
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // Returns null when the telephony service is missing or READ_PHONE_STATE is not
            // granted.
            if (UserPermissionActivity.hasPermission(context, Manifest.permission.READ_PHONE_STATE))
                return tm.getDeviceId();
        }
        return null;
    }

    public static String getLocalIpAddress() {
        try {
            // Returns the first non-loopback IPv4 address in interface enumeration order, or an
            // empty string when none exists or a SocketException occurs.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public static int[] getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Index 0 holds the width and index 1 the height of the default display.
        return new int[]{wm.getDefaultDisplay().getWidth(), wm.getDefaultDisplay().getHeight()};
    }

    public static void callPhone(Context context, String phoneNumber) {
        // Uses request code 1000 and the default rationale text.
        callPhoneWithRationale(context, phoneNumber, 1000, "请同意拨打电话权限");
    }

    public static void callPhoneWithRequestCode(Context context, String phoneNumber, int requestCode) {
        callPhoneWithRationale(context, phoneNumber, requestCode, "请同意拨打电话权限");
    }

    public static void callPhoneWithRationale(Context context, final String phoneNumber, final int requestCode, String rationale) {
        // An empty number only shows a toast. With CALL_PHONE granted, the call is placed at once
        // through ACTION_CALL. Otherwise the permission is requested with requestCode and
        // rationale and nothing is dialed, so the caller has to call again after the grant.
        if (StringUtils.isEmpty(phoneNumber)) {
            ToastUtils.show(context, "号码不存在");
        } else if (UserPermissionActivity.hasPermission(context, Manifest.permission.CALL_PHONE)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            context.startActivity(intent);
        } else {
            UserPermissionActivity.requestPermission(context, requestCode,
                    new String[]{Manifest.permission.CALL_PHONE}, rationale);
        }
    }
}
