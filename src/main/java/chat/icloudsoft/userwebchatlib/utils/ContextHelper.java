package chat.icloudsoft.userwebchatlib.utils;

import android.content.Context;

/**
 * 在线客服使用的应用 Context 和主题色，由 AppUtil.init / initThemeColor 设置
 */
public class ContextHelper {
    static Context context;
    static Integer themeColor;

    public static Context getContext() {
        return context;
    }

    /**
     * @return 主题色的颜色资源 id，未设置时为 null
     */
    public static Integer getThemeColor() {
        return themeColor;
    }
}
