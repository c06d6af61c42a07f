/*
 * Small text helpers: a check for null or zero length, and a readable byte size.
 */
package chat.icloudsoft.userwebchatlib.utils;

import java.util.Locale;

public class TextUtil {
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * 文件大小文本，如 512B、1.5KB、2.3MB
     */
    public static String getSizeSting(long size) {
        if (size < 1024) return size + "B";
        // Sizes get one decimal; for example, 1536 gives "1.5KB" and 1572864 gives "1.5MB".
        if (size < 1024 * 1024) return String.format(Locale.CHINA, "%.1fKB", size / 1024.0);
        return String.format(Locale.CHINA, "%.1fMB", size / (1024.0 * 1024));
    }
}
