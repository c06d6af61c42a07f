/*
 * Binds a list of cart products to the rows of an order-detail list, and reuses row views through
 * a ViewHolder stored in each row's tag. getView picks a product image URL, then fills in the
 * name, price, quantity and one status label, and attaches a click listener to the row. Row clicks
 * reach the hosting activity through handleItemClick. The adapter keeps the list reference it was
 * given, so changes the caller makes to that list appear once the view is refreshed.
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
import com.elrevex.enterprisehouse100.jd.activity.JDOrderDetailActivity;
import com.elrevex.enterprisehouse100.jd.bean.CartProduct;
import com.elrevex.enterprisehouse100.util.ImageOptions;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CartProductAdapter2 extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * The constructor replaces this empty list, so getCount and getItem always read the list that
	 * was passed in.
	 */
	private List<CartProduct> products = new ArrayList<>();
	private int layoutType;

	public CartProductAdapter2(Context context, List<CartProduct> products , int layoutType) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.products = products;
		this.layoutType = layoutType;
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
		// The row position is also the item id, so an id changes whenever the list is reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A row is inflated only when no recycled view is offered; otherwise the holder kept in
		// the tag saves repeating the findViewById lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_lv_shop_list, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		CartProduct product = products.get(position);
		String url = "";
		// A non-empty image_url is used as it is; if it is empty, the first entry of image_urls is
		// used; if neither exists, url stays empty and the default icon is shown.
		if (product != null && product.product != null && StringUtils.isEmpty(product.product.image_url)) {
			if (product.product.image_urls != null && product.product.image_urls.size() > 0) {
				url = product.product.image_urls.get(0);
			}
		}
		else if (product != null && product.product != null && StringUtils.isNotEmpty(product.product.image_url)) {
			url = product.product.image_url;
		}
		if (StringUtils.isNotEmpty(url)) {
			ImageLoader.getInstance().displayImage(url, viewHolder.picture, ImageOptions.create(R.mipmap.icon_jd_default_load));
		} else {
			viewHolder.picture.setImageResource(R.mipmap.ic_default);
		}
		if (product.product != null) {
			viewHolder.nameView.setText(product.product.name);
			viewHolder.priceView.setText("¥ " + StringUtils.formatPrice(product.product.price));
		} else {
			viewHolder.nameView.setText("");
			viewHolder.priceView.setText("");
		}
		viewHolder.numView.setText("X " + product.numbers);
		// Each flag overwrites the label, so the last set flag wins: returned beats refused, and
		// refused beats Stock. Rows are recycled, so the check below must hide the label when no
		// flag is set, or an earlier row's label would stay visible.
		if (product.Stock) {
			viewHolder.stateView.setVisibility(View.VISIBLE);
			viewHolder.stateView.setText("无货");
		}
		if (product.refused) {
			viewHolder.stateView.setVisibility(View.VISIBLE);
			viewHolder.stateView.setText("拒签");
		}
		if (product.returned) {
			viewHolder.stateView.setVisibility(View.VISIBLE);
			viewHolder.stateView.setText("退货");
		}
		if (!product.returned && !product.refused && !product.Stock) {
			viewHolder.stateView.setVisibility(View.GONE);
		}
		// Each bind creates a new listener holding the current position, so a recycled row reports
		// its new position and not its old one.
		convertView.setOnClickListener(new OrderProductClickListener(this,position));
		return convertView;
	}
	/**
	 * The adapter's context must be a JDOrderDetailActivity; any other context makes this cast
	 * throw ClassCastException.
	 */
	final void handleItemClick(int position, View v) {
		((JDOrderDetailActivity) context).onProductItemClick(position);
	}

	class ViewHolder {
		private ImageView picture;
		private TextView nameView;
		private TextView priceView;
		private TextView stateView;
		private TextView numView;

		public ViewHolder(final View convertView) {
			picture = (ImageView) convertView.findViewById(R.id.shop_list_iv_pic);
			nameView = (TextView) convertView.findViewById(R.id.shop_list_tv_name);
			priceView = (TextView) convertView.findViewById(R.id.shop_list_tv_price);
			stateView = (TextView) convertView.findViewById(R.id.shop_list_iv_state);
			numView = (TextView) convertView.findViewById(R.id.shop_list_tv_num);
		}
	}
}
