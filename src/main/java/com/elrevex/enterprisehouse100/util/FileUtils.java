/*
 * Manages the app's file root and picture folder plus small file helpers. init must run first: it
 * sets ROOTPATH to the external app files directory when external storage is mounted, otherwise
 * the internal files directory, and derives pictureDir from it; createImageFile calls init itself
 * while pictureDir is still empty. Images are created, saved and listed as .jpg, and IO errors are
 * printed rather than thrown.
 */
package com.elrevex.enterprisehouse100.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 应用文件目录和文件操作
 */
public class FileUtils {

    /**
     * 应用文件根目录（以 / 结尾），init 后可用
     */
    public static String ROOTPATH = "";
    /**
     * 图片目录（以 / 结尾），init 后可用
     */
    public static String pictureDir = "";

    /**
     * 应用启动时确定根目录：有外部存储时用外部存储的应用目录，否则用内部存储
     */
    public static void init(Context context) {
        File root = isExternalStorageMounted() ? context.getExternalFilesDir(null) : null;
        // getExternalFilesDir may return null even when storage is mounted, so both cases fall
        // back to getFilesDir.
        if (root == null) {
            root = context.getFilesDir();
        }
        // Both paths end with a separator so a file name can be appended directly.
        ROOTPATH = root.getAbsolutePath() + File.separator;
        pictureDir = ROOTPATH + "picture" + File.separator;
        new File(pictureDir).mkdirs();
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 在图片目录下新建一个空的 jpg 文件，返回它的 Uri（拍照、裁剪的输出）
     */
    public static Uri createImageFile(Context context) {
        if (StringUtils.isEmpty(pictureDir)) {
            init(context);
        }
        // The name comes from the current millisecond, so it is unique only per millisecond.
        File file = new File(pictureDir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return Uri.fromFile(file);
    }

    /**
     * Uri 对应的文件路径；查不到时返回 null
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Non-file Uris are looked up through the MediaStore DATA column.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first row is read; no rows gives null, and finally closes the cursor on
            // every path.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * 保存为 dirPath + fileName + ".jpg"，目录不存在时创建
     */
    public static void saveBitmap(Bitmap bitmap, String dirPath, String fileName) {
        if (bitmap == null || fileName == null) {
            return;
        }
        // dirPath must end with a separator: "/x/picture/" plus "a" gives "/x/picture/a.jpg".
        File file = new File(dirPath + fileName + ".jpg");
        file.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting; write failures are only printed, so the
            // caller cannot tell whether the file exists.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 目录（含子目录）下所有 jpg 文件的路径
     */
    public static ArrayList<String> listJpgPaths(String dirPath) {
        ArrayList<String> paths = new ArrayList<>();
        collectJpg(new File(dirPath), paths);
        return paths;
    }

    private static void collectJpg(File dir, ArrayList<String> paths) {
        File[] files = dir.listFiles();
        // listFiles returns null for a non-directory or unreadable path, ending that branch.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collectJpg(file, paths);
            } else if (file.getName().toLowerCase().endsWith(".jpg")) {
                paths.add(file.getAbsolutePath());
            }
        }
    }

    /**
     * 删除文件或整个目录
     */
    public static void deleteRecursively(String path) {
        deleteRecursively(new File(path));
    }

    private static void deleteRecursively(File file) {
        // Children go first because File.delete removes only empty directories; a plain file
        // yields null and is deleted directly. Failed deletions are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static boolean deleteFile(String path) {
        // Returns false for a missing file or a non-empty directory.
        return new File(path).delete();
    }
}
