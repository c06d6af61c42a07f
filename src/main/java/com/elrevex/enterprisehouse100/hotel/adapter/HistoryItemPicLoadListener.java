/*
 * Image-loader callback tied to one ImageView and one history entry; only completion is
 * overridden, so a failed or cancelled load leaves the view's tag as it was.
 */
package com.elrevex.enterprisehouse100.hotel.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.elrevex.enterprisehouse100.hotel.bean.HotelHistoryInfo;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 浏览历史图片加载完成后，把地址记在 ImageView 的 tag 上，复用时同一张图不再加载
 */
final class HistoryItemPicLoadListener extends SimpleImageLoadingListener {
    private final ImageView pic;
    private final HotelHistoryInfo item;

    HistoryItemPicLoadListener(ImageView pic, HotelHistoryInfo item) {
        this.pic = pic;
        this.item = item;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Stores the entry's image_url rather than the imageUri the loader reports, so the tag
        // matches the bean's own field exactly.
        pic.setTag(item.image_url);
    }
}
