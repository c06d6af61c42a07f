/*
 * Supplies the fare rows of one flight's quote list. Each row shows a vendor's cabin label, an
 * optional discount, a child fare, the seats left, a promotion badge, refund-rule text and an
 * integer price, plus two clickable views that hand the vendor back to the hosting activity.
 * Clicks check whether the host is a PlaneDetailActivity or a PlaneNewDetailActivity and call that
 * activity's method; for any other context they do nothing. setVendors swaps the list and redraws
 * at once. The three flag setters only store values, so their effect appears on the next getView.
 * The booking click checks the vendor's cabin against cabinFilter before booking.
 */
package com.elrevex.enterprisehouse100.flight.inland.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneDetailActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneNewDetailActivity;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneDetailVendorBean;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.TextBorderView;

import java.util.ArrayList;
import java.util.List;

public class PlaneQuoteAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	public List<PlaneDetailVendorBean> vendors = new ArrayList<>();
	/**
	 * When true, the discount view is always hidden and only the cabin label is shown.
	 */
	private boolean hideDiscount;
	private boolean showChildPrice;
	/**
	 * Limits which cabins can be booked; the booking click matches it by substring.
	 */
	private String cabinFilter;
	/**
	 * Written by whichever row's booking click runs last. Every click path assigns it before it is
	 * read, so no earlier value carries into a decision.
	 */
	private boolean cabinAllowed = true;
	/**
	 * Set only on the paths that refuse a booking, and read only when cabinAllowed is false.
	 */
	private String cabinTip;
	private String insurancePrice;

	public PlaneQuoteAdapter(Context context, List<PlaneDetailVendorBean> vendors) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.vendors = vendors;
	}

	/**
	 * Unlike the flag setters below, this refreshes the list immediately.
	 */
	public void setVendors(List<PlaneDetailVendorBean> vendors) {
		this.vendors = vendors;
		notifyDataSetChanged();
	}

	@Override public int getCount() {
		return vendors.size();
	}

	@Override public Object getItem(int position) {
		return vendors.get(position);
	}

	@Override public long getItemId(int position) {
		return position;
	}

	@Override public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.item_flight_quote, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		final PlaneDetailVendorBean vendor = vendors.get(position);
		// In both branches the cabin label is the vendor's price_text label when one is present,
		// and cabin_info otherwise.
		if (hideDiscount) {
			holder.discountView.setVisibility(View.GONE);
			if (vendor.price_text == null || StringUtils.isEmpty(vendor.price_text.label)) {
				holder.cabinView.setText(vendor.cabin_info);
			} else {
				holder.cabinView.setText(vendor.price_text.label);
			}
		} else {
			holder.discountView.setVisibility(View.VISIBLE);
			if (vendor.price_text == null || StringUtils.isEmpty(vendor.price_text.label)) {
				holder.cabinView.setText(vendor.cabin_info);
			} else {
				holder.cabinView.setText(vendor.price_text.label);
			}
			// A discount shows only for "经济舱" fares whose discount is below 10 and not zero. For
			// example "8.5" shows "8.5折", "7" becomes "7.0折", and "10" or "0.0" hide the view.
			if (StringUtils.isNotEmpty(vendor.discount) && "经济舱".equals(vendor.cabin_info)) {
				if (Double.valueOf(vendor.discount) >= 10 || "0".equals(vendor.discount) || "0.0".equals(vendor.discount)) {
					holder.discountView.setVisibility(View.GONE);
				} else {
					holder.discountView.setVisibility(View.VISIBLE);

					if (vendor.discount.contains(".")) {
						holder.discountView.setText(vendor.discount + "折");

					} else {
						holder.discountView.setText(vendor.discount  +".0" + "折");

					}

				}
			} else {
				holder.discountView.setVisibility(View.GONE);
			}
		}
		if (StringUtils.isNotEmpty(vendor.office_code)) {
			holder.zicaiziView.setVisibility(View.GONE);
			holder.zicaiziView.setText("+保险¥" +  insurancePrice + "起");
		} else {
			holder.zicaiziView.setVisibility(View.GONE);
		}
		// The child fare needs both the adapter flag and the vendor's support_child. A decimal
		// price is cut at the dot, so "450.5" shows "儿童票¥450"; an empty price leaves the visible
		// view blank.
		if (showChildPrice) {
			if (vendor.support_child) {
				holder.childPriceView.setVisibility(View.VISIBLE);
				if (StringUtils.isNotEmpty(vendor.child_price)) {
					String price;
					if (vendor.child_price.contains(".")) {
						price = vendor.child_price.split("\\.")[0];
					} else {
						price = vendor.child_price;
					}
					holder.childPriceView.setText("儿童票¥" + price);
				} else {
					holder.childPriceView.setText("");
				}
			} else {
				holder.childPriceView.setVisibility(View.GONE);
			}
		} else {
			holder.childPriceView.setVisibility(View.GONE);
		}
		// The seats-left text appears only when cabinCount is non-empty.
		if (StringUtils.isNotEmpty(vendor.cabinCount)) {
			holder.ticketNumView.setVisibility(View.VISIBLE);
			holder.ticketNumView.setText("剩" + vendor.cabinCount + "张");
		} else {
			holder.ticketNumView.setVisibility(View.GONE);
		}

		//特惠标签
		if (vendor.price_text != null && StringUtils.isNotEmpty(vendor.price_text.label) && "保障出行".equals(vendor.price_text.label)) {
			holder.labelView.setVisibility(View.VISIBLE);
			holder.labelView.setImageResource(R.mipmap.flight_label_inexpensive);
		} else {
			holder.labelView.setVisibility(View.GONE);
		}
		// When the vendor has no refund text, a fixed default label is shown instead.
		if (StringUtils.isNotEmpty(vendor.refund_change_text)) {
			holder.refundView.setText(vendor.refund_change_text);
		} else {
			holder.refundView.setText("行李额与退改规则");
		}
		// On a PlaneDetailActivity host this loads the rules for this vendor; on a
		// PlaneNewDetailActivity host it selects the vendor instead.
		holder.refundView.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				if (context instanceof PlaneDetailActivity) {
					((PlaneDetailActivity) context).loadRules(vendor);
				} else if (context instanceof PlaneNewDetailActivity) {
					((PlaneNewDetailActivity) context).selectVendor(vendor);
				}

			}
		});
		// Casting to int drops any fraction, e.g. 899.9 shows as ¥899.
		holder.priceView.setText("¥" + (int) vendor.ry_price);
		holder.confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
				// 检查所选舱位是否在可购买的舱位范围内
				if (StringUtils.isNotEmpty(cabinFilter)) {
					if (cabinFilter.contains("经济舱")) {
						if ("经济舱".equals(vendor.cabin_info) || vendor.cabin_info.contains("经济舱")) {
							cabinAllowed = true;
						} else {
							cabinAllowed = false;
							cabinTip = "您只能购买经济舱的机票,请重新选择";
						}
					} else if (cabinFilter.contains("商务舱")) {
						if ("经济舱".equals(vendor.cabin_info) || vendor.cabin_info.contains("经济舱") || "商务舱".equals(vendor.cabin_info) || vendor.cabin_info.contains("商务舱")) {
							cabinAllowed = true;
						} else {
							cabinAllowed = false;
							cabinTip = "您可以购买经济舱、商务舱类型的机票,请重新选择";
						}
					} else {
						cabinAllowed = true;
					}
				} else {
					cabinAllowed = true;
				}
				// Accepted fares go to requestBk or bookSingle depending on the host; refused
				// fares show cabinTip as a toast.
				if (cabinAllowed) {
					if (context instanceof PlaneDetailActivity) {
						((PlaneDetailActivity) context).requestBk(vendor);
					} else if (context instanceof PlaneNewDetailActivity) {
						((PlaneNewDetailActivity) context).bookSingle(vendor);
					}
				} else {
					ToastUtils.show(context, cabinTip, 1);
				}
			}
		});
		return view;
	}

	/**
	 * Caches the nine child views of item_flight_quote, one lookup per inflated row.
	 */
	class ViewHolder {
		private TextView priceView;
		private TextView discountView;
		private ImageView labelView;
		private TextView cabinView;
		private TextBorderView confirmButton;
		private TextView ticketNumView;
		private TextView refundView;
		private TextView childPriceView;
		private TextView zicaiziView;

		public ViewHolder(View view) {
			priceView = (TextView) view.findViewById(R.id.price);
			discountView = (TextView) view.findViewById(R.id.discount_cabin);
			labelView = (ImageView) view.findViewById(R.id.label);
			cabinView = (TextView) view.findViewById(R.id.content_cabin);
			confirmButton = (TextBorderView) view.findViewById(R.id.comfirm_button);
			ticketNumView = (TextView) view.findViewById(R.id.ticket_num);
			refundView = (TextView) view.findViewById(R.id.refund_change);
			childPriceView = (TextView) view.findViewById(R.id.child_price);
			zicaiziView = (TextView) view.findViewById(R.id.zicaizi);
		}
	}

	public void setHideDiscount(boolean hideDiscount) {
		this.hideDiscount = hideDiscount;
	}

	public void setShowChildPrice(boolean showChildPrice) {
		this.showChildPrice = showChildPrice;
	}

	public void setCabinFilter(String cabinFilter) {
		this.cabinFilter = cabinFilter;
	}
}
