/*
 * Decodes images at a reduced size and writes bitmaps back out as JPEG files.
 */
package chat.icloudsoft.userwebchatlib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片压缩和保存
 */
public class ScaleBitmapUtil {
    private static final int MAX_WIDTH = 480;
    private static final int MAX_HEIGHT = 800;

    /**
     * 按 480x800 缩小读入图片
     */
    public static Bitmap getSmallBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the width and height, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // The sample size doubles while halving again would still leave width ≥ 480 or height ≥
        // 800; for example, 3000x4000 stops at 4, giving about 750x1000.
        while (options.outWidth / (sampleSize * 2) >= MAX_WIDTH || options.outHeight / (sampleSize * 2) >= MAX_HEIGHT) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static void saveFile(Bitmap bitmap, String fileName, String dir) throws IOException {
        saveFile(bitmap, new File(dir, fileName));
    }

    /**
     * 以 JPEG（质量 80）写入 file
     */
    public static void saveFile(Bitmap bitmap, File file) throws IOException {
        // try-with-resources closes the stream even if compress throws, and an existing file is
        // overwritten.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
        }
    }
}
