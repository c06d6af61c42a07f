/*
 * Forwards a tag and message straight to Android's info-level Log.i.
 */
package chat.icloudsoft.userwebchatlib.utils;

import android.util.Log;

public class LogUtil {
    public static void showLogI(String tag, String msg) {
        Log.i(tag, msg);
    }
}
