/*
 * Keeps the chat's settings in static fields: init stores the application context in ContextHelper
 * along with the service addresses, and the getters let a value saved in the Constant.Sp_Name_Ucc
 * preferences override them.
 */
package chat.icloudsoft.userwebchatlib.utils;

import android.content.Context;

/**
 * 在线客服的初始化和应用信息
 */
public class AppUtil {
    private static String wsUrl;
    private static String uploadUrl;

    /**
     * @param wsUrl       客服消息服务地址
     * @param downloadUrl 附件下载地址（上传的回复即是下载地址，不用）
     * @param uploadUrl   附件上传地址
     */
    public static void init(Context context, String wsUrl, String downloadUrl, String uploadUrl) {
        // The application context is stored, so the static field does not hold a calling activity.
        ContextHelper.context = context.getApplicationContext();
        AppUtil.wsUrl = wsUrl;
        AppUtil.uploadUrl = uploadUrl;
    }

    /**
     * @param colorRes 状态栏等使用的颜色资源 id
     */
    public static void initThemeColor(int colorRes) {
        ContextHelper.themeColor = colorRes;
    }

    /**
     * 客服消息服务地址；设置（Constant.Sp_Name_Ucc 中的 "wsUrl"）可以改指别的服务
     */
    public static String getWsUrl() {
        return setting("wsUrl", wsUrl);
    }

    /**
     * 附件上传地址；设置中的 "uploadUrl" 可以改指别的服务
     */
    public static String getUploadUrl() {
        return setting("uploadUrl", uploadUrl);
    }

    private static String setting(String key, String given) {
        // getString returns the init value when the key is absent; init must come first because
        // the context comes from it.
        return ContextHelper.getContext().getSharedPreferences(Constant.Sp_Name_Ucc, Context.MODE_PRIVATE).getString(key, given);
    }

    /**
     * 应用包名
     */
    public static String getAppPageName(Context context) {
        return context.getPackageName();
    }

    /**
     * 屏幕高度（像素）
     */
    public static int getHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
