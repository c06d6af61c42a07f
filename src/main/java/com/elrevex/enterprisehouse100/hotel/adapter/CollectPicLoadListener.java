/*
 * Image-load listener that, once a load completes, tags the ImageView with the collected hotel's
 * image_url.
 */
package com.elrevex.enterprisehouse100.hotel.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.elrevex.enterprisehouse100.hotel.bean.HotelCollect;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 收藏列表图片加载完成后，把地址记在 ImageView 的 tag 上，复用时同一张图不再加载
 */
final class CollectPicLoadListener extends SimpleImageLoadingListener {
    private final ImageView pic;
    private final HotelCollect item;

    CollectPicLoadListener(ImageView pic, HotelCollect item) {
        this.pic = pic;
        this.item = item;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Stores the item's own URL, not the imageUri passed in; a failed or cancelled load leaves
        // the tag as it was, so the image is requested again on the next bind.
        pic.setTag(item.hotel.image_url);
    }
}
