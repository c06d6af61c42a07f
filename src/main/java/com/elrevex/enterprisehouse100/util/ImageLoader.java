/*
 * Wraps universal-image-loader: init configures the library singleton once, and every loadImage
 * call runs init before displaying with placeholder options from ImageOptions, so loading works
 * even without a startup call. setImmerse, unrelated to images, draws the activity under a
 * transparent status bar.
 */
package com.elrevex.enterprisehouse100.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 图片加载（universal-image-loader）的初始化和常用加载方法，以及沉浸式状态栏
 */
public class ImageLoader {

    /**
     * 初始化 universal-image-loader，已初始化时不再重复
     */
    public static void init(Context context) {
        // The library class shares this class's simple name, hence the fully qualified references.
        com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        if (!loader.isInited()) {
            // Three loading threads; denyCacheImageMultipleSizesInMemory keeps one decoded size
            // per image in memory.
            loader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .threadPoolSize(3)
                    .denyCacheImageMultipleSizesInMemory()
                    .build());
        }
    }

    public static void loadImage(ImageView imageView, String url) {
        init(imageView.getContext());
        // create(0) shows no placeholder for loading, an empty url or failure.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, imageView, ImageOptions.create(0));
    }

    /**
     * 加载中和加载失败（以及 url 为空时）都显示 defaultRes
     */
    public static void loadImage(ImageView imageView, String url, int defaultRes) {
        loadImage(imageView, url, defaultRes, defaultRes);
    }

    public static void loadImage(ImageView imageView, String url, int loadingRes, int failRes) {
        init(imageView.getContext());
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, imageView, ImageOptions.create(loadingRes, failRes));
    }

    /**
     * 沉浸式：内容延伸到透明的状态栏下
     */
    public static void setImmerse(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The translucent flag is cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added so
            // setStatusBarColor takes effect; the layout flags put content beneath the status bar,
            // so layouts must pad for it. Below Lollipop nothing changes.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }
}
