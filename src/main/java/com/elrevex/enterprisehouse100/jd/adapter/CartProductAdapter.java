/*
 * Binds CartProduct lines to rows of the shop-list layout for ProductCollectActivity. The picture
 * comes from ProductAdapter.imageUrl, so an empty main image falls back to the first entry of
 * image_urls. A short tap passes the row position to the activity's isLightColor, and a long press
 * passes the row's item to its showDeleteDialog. The adapter itself never changes the list.
 */
package com.elrevex.enterprisehouse100.jd.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.jd.activity.ProductCollectActivity;
import com.elrevex.enterprisehouse100.jd.bean.CartProduct;
import com.elrevex.enterprisehouse100.util.ImageOptions;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

/**
 * 收藏夹列表：每行显示商品图片、名称和价格。点击打开商品详情，长按可删除收藏。
 */
public class CartProductAdapter extends BaseAdapter {
    private ProductCollectActivity activity;
    private List<CartProduct> products;

    public CartProductAdapter(ProductCollectActivity activity, List<CartProduct> products) {
        this.activity = activity;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_lv_shop_list, parent, false);
        }
        final CartProduct item = products.get(position);
        ImageView picture = (ImageView) convertView.findViewById(R.id.shop_list_iv_pic);
        // A line with no product gets an empty url and so shows ic_default, and its name and price
        // are left blank.
        String url = item.product == null ? "" : ProductAdapter.imageUrl(item.product);
        if (StringUtils.isNotEmpty(url)) {
            ImageLoader.getInstance().displayImage(url, picture, ImageOptions.create(R.mipmap.icon_jd_default_load));
        } else {
            picture.setImageResource(R.mipmap.ic_default);
        }
        ((TextView) convertView.findViewById(R.id.shop_list_tv_name)).setText(item.product == null ? "" : item.product.name);
        ((TextView) convertView.findViewById(R.id.shop_list_tv_price)).setText(item.product == null ? "" : "¥ " + StringUtils.formatPrice(item.product.price));
        // This is hidden on every bind, so the layout's count field never shows in this list.
        convertView.findViewById(R.id.shop_list_tv_num).setVisibility(View.GONE);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A short tap passes the position index, while the long press passes the item
                // object itself.
                activity.isLightColor(position);
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                activity.showDeleteDialog(item);
                // Returning true consumes the long press, so Android does not also deliver a click
                // that would call isLightColor.
                return true;
            }
        });
        return convertView;
    }
}
