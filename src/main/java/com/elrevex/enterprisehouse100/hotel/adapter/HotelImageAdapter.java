/*
 * Shows one cell per image category: the category's first url is loaded into the cell's ImageView
 * through the app's ImageLoader, and the category name goes into the cell's TextView.
 */
package com.elrevex.enterprisehouse100.hotel.adapter;

import android.support.annotation.LayoutRes;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.hotel.bean.HotelImageBean;
import com.elrevex.enterprisehouse100.util.ImageLoader;

import java.util.List;

/**
 * 酒店详情页的图片类别，每类显示第一张图和类别名
 */
public class HotelImageAdapter extends BaseQuickAdapter<HotelImageBean.DataBean, BaseViewHolder> {

    public HotelImageAdapter(@LayoutRes int layoutResId, List<HotelImageBean.DataBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, HotelImageBean.DataBean item) {
        ImageView imageView = helper.getView(R.id.hotel_detail_image_revycle_iv);
        // Guards both a null and an empty urls list so get(0) is never called on them; in either
        // case null is passed to ImageLoader together with R.mipmap.bed.
        String url = item.getUrls() != null && item.getUrls().size() > 0 ? item.getUrls().get(0) : null;
        ImageLoader.loadImage(imageView, url, R.mipmap.bed);
        helper.setText(R.id.hotel_detail_image_revycle_tv, item.getName());
    }
}
