package chat.icloudsoft.userwebchatlib.utils;

import android.content.Context;

/**
 * 在线客服的初始化和应用信息
 */
public class AppUtil {
    private static String wsUrl;

    /**
     * @param wsUrl       客服消息服务地址
     * @param downloadUrl 附件下载地址（会话只收发文字，不用）
     * @param uploadUrl   附件上传地址（同上）
     */
    public static void init(Context context, String wsUrl, String downloadUrl, String uploadUrl) {
        ContextHelper.context = context.getApplicationContext();
        AppUtil.wsUrl = wsUrl;
    }

    /**
     * @param colorRes 状态栏等使用的颜色资源 id
     */
    public static void initThemeColor(int colorRes) {
        ContextHelper.themeColor = colorRes;
    }

    public static String getWsUrl() {
        return wsUrl;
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
