/*
 * Builds universal-image-loader display options: init stores shared caching settings in
 * baseOptions, and create copies them into each new option set before adding the placeholders, so
 * init must run before create for caching to apply.
 */
package com.elrevex.enterprisehouse100.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * universal-image-loader 的显示配置
 */
public class ImageOptions {

    private static DisplayImageOptions baseOptions;

    /**
     * 应用启动时设置公共配置（内存和磁盘缓存）
     */
    public static void init(Context context) {
        baseOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * 加载中、url 为空和加载失败都显示 imageRes（0 表示不显示）
     */
    public static DisplayImageOptions create(int imageRes) {
        return create(imageRes, imageRes);
    }

    /**
     * 加载中和 url 为空时显示 loadingRes，加载失败显示 failRes（0 表示不显示）
     */
    public static DisplayImageOptions create(int loadingRes, int failRes) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // Without init the result has no memory or disk caching, only placeholders.
        if (baseOptions != null) {
            builder.cloneFrom(baseOptions);
        }
        return builder.showImageOnLoading(loadingRes)
                .showImageForEmptyUri(loadingRes)
                .showImageOnFail(failRes)
                .build();
    }
}
