/*
 * Binds Product items to cells showing a picture, the name, and the price formatted with a "¥ "
 * prefix. The static imageUrl method picks the picture address and is also used by
 * CartProductAdapter, so both lists fall back the same way: main image, then the image list, then
 * ic_default.
 */
package com.elrevex.enterprisehouse100.jd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.jd.bean.Product;
import com.elrevex.enterprisehouse100.util.ImageOptions;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

/**
 * 商品列表格子：图片、名称和价格
 */
public class ProductAdapter extends BaseAdapter {
    private Context context;
    private List<Product> products;

    public ProductAdapter(Context context, List<Product> products) {
        this.context = context;
        this.products = products;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_jd_product, parent, false);
        }
        Product product = products.get(position);
        ImageView picture = (ImageView) convertView.findViewById(R.id.jd_product_iv_pic);
        // An empty result from imageUrl shows ic_default instead of starting a load.
        String url = imageUrl(product);
        if (StringUtils.isNotEmpty(url)) {
            ImageLoader.getInstance().displayImage(url, picture, ImageOptions.create(R.mipmap.icon_jd_default_load));
        } else {
            picture.setImageResource(R.mipmap.ic_default);
        }
        ((TextView) convertView.findViewById(R.id.jd_product_tv_name)).setText(product.name);
        ((TextView) convertView.findViewById(R.id.jd_product_tv_price)).setText("¥ " + StringUtils.formatPrice(product.price));
        return convertView;
    }

    /**
     * 主图为空时取图片列表的第一张
     */
    static String imageUrl(Product product) {
        // The order of choice is image_url if not empty, otherwise the first entry of image_urls,
        // otherwise an empty string. For example, an empty image_url with image_urls [a, b] gives
        // a.
        if (StringUtils.isNotEmpty(product.image_url)) {
            return product.image_url;
        }
        // Only the first entry is considered. If it is empty, the caller receives that empty value
        // and shows ic_default.
        if (product.image_urls != null && product.image_urls.size() > 0) {
            return product.image_urls.get(0);
        }
        return "";
    }
}
