/*
 * Turns a gallery result Intent into a File by resolving its Uri to a filesystem path. The path
 * comes from a query on the media data column through the content resolver of ContextHelper's
 * context, so that context must be set before either method runs.
 */
package chat.icloudsoft.userwebchatlib.utils;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.content.Intent;

import java.io.File;

/**
 * 把相册返回的 Uri 转成图片文件
 */
public class PhotoUtils {

    /**
     * Android 4.4 及以上：相册可能返回 document Uri
     */
    public static File handleImageOnKitKat(Intent data) {
        Uri uri = data.getData();
        String path = null;
        if (DocumentsContract.isDocumentUri(ContextHelper.getContext(), uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // A media document id has the form type:id; for example "image:42" makes "42" the
                // _ID looked up in external images.
                String id = docId.split(":")[1];
                path = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?", new String[]{id});
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // A downloads id is either "raw:" followed by a path, which is used as is, or a
                // plain number appended to the public downloads Uri; any other form leaves path
                // null.
                if (docId.startsWith("raw:")) {
                    path = docId.substring(4);
                } else if (docId.matches("\\d+")) {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    path = getImagePath(contentUri, null, null);
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            path = getImagePath(uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        }
        // Returns null when no branch found a path.
        return path == null ? null : new File(path);
    }

    /**
     * Android 4.4 以下：相册返回 content 或 file Uri
     */
    public static File handleImageBeforeKitKat(Intent data) {
        Uri uri = data.getData();
        if ("file".equalsIgnoreCase(uri.getScheme())) return new File(uri.getPath());
        return new File(getImagePath(uri, null, null));
    }

    private static String getImagePath(Uri uri, String selection, String[] selectionArgs) {
        String path = null;
        Cursor cursor = ContextHelper.getContext().getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, selection, selectionArgs, null);
        if (cursor != null) {
            // Only the first row's path column is read; a missing cursor or an empty result gives
            // null, and a returned cursor is closed once read.
            if (cursor.moveToFirst()) path = cursor.getString(0);
            cursor.close();
        }
        return path;
    }
}
