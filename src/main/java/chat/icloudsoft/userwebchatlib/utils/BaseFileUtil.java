/*
 * Gives the path of a named folder in the app's private files directory, creating it first if
 * missing.
 */
package chat.icloudsoft.userwebchatlib.utils;

import android.content.Context;

import java.io.File;

public class BaseFileUtil {
    /**
     * 应用文件目录下的 folderName 目录，不存在时创建
     *
     * @return 目录路径
     */
    public static String createFolderName(Context context, String folderName) {
        File folder = new File(context.getFilesDir(), folderName);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath();
    }
}
