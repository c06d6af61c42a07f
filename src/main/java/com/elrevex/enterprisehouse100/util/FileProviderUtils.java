/*
 * Builds Uris for sharing files with other apps and grants those apps access: from API 24 it uses
 * a FileProvider whose authority is the package name plus ".fileprovider", earlier a plain file
 * Uri.
 */
package com.elrevex.enterprisehouse100.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.List;

/**
 * 对外分享文件的 Uri：Android 7.0 起用 FileProvider（authority 为 包名 + ".fileprovider"）
 */
public class FileProviderUtils {

    public static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match a provider declared in the manifest and the file must lie
            // under a path it exposes, or getUriForFile throws.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * 给能处理 intent 的应用授予 uri 的权限，flag 为 Intent.FLAG_GRANT_READ_URI_PERMISSION(1) 或
     * Intent.FLAG_GRANT_WRITE_URI_PERMISSION(2)
     */
    public static void grantUriPermission(Context context, Intent intent, Uri uri, int flag) {
        intent.addFlags(flag);
        // Every package with an activity able to handle the intent is granted the permission, not
        // just the one that ends up opening it.
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : resolveInfos) {
            context.grantUriPermission(info.activityInfo.packageName, uri, flag);
        }
    }
}
