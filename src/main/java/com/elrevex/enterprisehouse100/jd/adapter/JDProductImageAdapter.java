/*
 * Binds CartProduct items to thumbnails through BaseQuickAdapter, which inflates the given layout
 * for each item and calls convert. Only jd_detail_image_iv is filled, loaded from
 * product.image_url with options built from icon_jd_default_load.
 */
package com.elrevex.enterprisehouse100.jd.adapter;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.jd.bean.CartProduct;
import com.elrevex.enterprisehouse100.util.ImageOptions;

import java.util.List;

/**
 * 多商品订单的横向缩略图
 */
public class JDProductImageAdapter extends BaseQuickAdapter<CartProduct, BaseViewHolder> {

    public JDProductImageAdapter(int layoutResId, List<CartProduct> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, CartProduct item) {
        ImageView picture = helper.getView(R.id.jd_detail_image_iv);
        ImageLoader.getInstance().displayImage(item.product.image_url, picture, ImageOptions.create(R.mipmap.icon_jd_default_load));
    }
}
