/*
 * Binds the cabin fares offered on one flight, each a PlaneDetailVendorBean, to rows showing a
 * label flag, discount, cabin, promotion tag icons, remaining seats, a refund-and-change link and
 * the price. In full mode every element is styled per vendor; in simple mode the flag and cabin
 * are hidden and the discount slot carries the label or cabin text instead. The link passes the
 * vendor to PlaneNewDetailActivity.selectVendor, and the confirm button checks the vendor's cabin
 * against cabinFilter before calling bookSingle or showing a toast.
 */
package com.elrevex.enterprisehouse100.flight.inland.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneNewDetailActivity;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneDetailVendorBean;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.TextBorderView;

import java.util.ArrayList;
import java.util.List;

/**
 * 航班舱位价格列表适配器
 */

public class PlaneDetailPriceAdapter extends BaseAdapter{

    private LayoutInflater inflater;
    private Context ct;
    /**
     * Replaced wholesale by setVendors; the constructor stores the caller's list as is, so
     * getCount needs it to be non-null.
     */
    public List<PlaneDetailVendorBean> vendors = new ArrayList<>();
    private String statusText;
    private boolean simpleMode;
    private boolean flagEnabled;
    private String cabinFilter;
    /**
     * Shared by all rows but rewritten on every confirm click before it is read, so each click
     * decides from its own vendor only.
     */
    private boolean canBuy = true;
    /**
     * Toast text for a refused click; it is set only in the branches that clear canBuy.
     */
    private String cabinMessage;

    public void setVendors(List<PlaneDetailVendorBean> vendors) {
        this.vendors = vendors;
        notifyDataSetChanged();
    }

    public PlaneDetailPriceAdapter(Context context, List<PlaneDetailVendorBean> vendors){
        ct = context;
        inflater = LayoutInflater.from(ct);
        this.vendors = vendors;
    }

    @Override
    public int getCount() {
        return vendors.size();
    }

    @Override
    public Object getItem(int position) {
        return vendors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PriceViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_flight_detail_price, null);
            viewHolder = new PriceViewHolder(convertView);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (PriceViewHolder) convertView.getTag();
        }

        final PlaneDetailVendorBean vendor = vendors.get(position);

        // simpleMode is read at bind time, so a change through setSimpleMode shows only once rows
        // rebind.
        if (!simpleMode) {

            viewHolder.flagView.setVisibility(View.VISIBLE);
            viewHolder.cabinView.setVisibility(View.VISIBLE);

            if (StringUtils.isNotEmpty(vendor.price_text.label)) {
                viewHolder.flagView.setVisibility(View.VISIBLE);
                viewHolder.flagView.setText(vendor.price_text.label);

                // A label containing 直营 is padded with a space on each side and drawn with the
                // blue outline and blue text; one containing 自营 gets the flight_flag_bg background
                // with white text; if both occur, the first test wins.
                if (vendor.price_text.label.contains("直营")) {
                    viewHolder.flagView.setText(" " + vendor.price_text.label + " ");
                    viewHolder.flagView.setBackground(ContextCompat.getDrawable(ct, R.drawable.shape_cancel_blue));
                    viewHolder.flagView.setTextColor(ContextCompat.getColor(ct, R.color.blue));
                }else if (vendor.price_text.label.contains("自营")) {
                    viewHolder.flagView.setBackground(ContextCompat.getDrawable(ct, R.drawable.flight_flag_bg));
                    viewHolder.flagView.setTextColor(ContextCompat.getColor(ct, R.color.white));
                }else {
                    // Other labels get the background and text colors captured from the freshly
                    // inflated row, undoing blue or white styling a recycled row carried over from
                    // an earlier vendor.
                    viewHolder.flagView.setBackground(viewHolder.flagBackground);
                    viewHolder.flagView.setTextColor(viewHolder.flagTextColors);
                }
            }else {
                viewHolder.flagView.setVisibility(View.GONE);
            }
            if (StringUtils.isNotEmpty(vendor.discount)) {
                // discount must parse as a number, since Double.valueOf throws otherwise. Values
                // of 10 or more and the exact strings "0" and "0.0" hide both the discount and its
                // divider; "8.5" shows as 8.5折, and a whole "8" gets ".0" appended to read 8.0折.
                if (Double.valueOf(vendor.discount) >= 10 || "0".equals(vendor.discount) || "0.0".equals(vendor.discount)) {
                    viewHolder.discountView.setVisibility(View.GONE);
                    viewHolder.dividerView.setVisibility(View.GONE);
                }else {
                    viewHolder.discountView.setVisibility(View.VISIBLE);
                    viewHolder.dividerView.setVisibility(View.VISIBLE);
                    if (vendor.discount.contains(".")) {
                        viewHolder.discountView.setText(vendor.discount + "折");
                    }else {
                        viewHolder.discountView.setText(vendor.discount + ".0折");
                    }
                }
            }else {
                viewHolder.dividerView.setVisibility(View.GONE);
                viewHolder.discountView.setVisibility(View.GONE);
            }
            if (StringUtils.isNotEmpty(vendor.cabin_info)) {
                viewHolder.cabinView.setVisibility(View.VISIBLE);
                viewHolder.cabinView.setText(vendor.cabin_info);
            }else {
                viewHolder.cabinView.setVisibility(View.GONE);
            }

        }else {
            // In simple mode the discount view doubles as the label slot, preferring
            // price_text.label and falling back to cabin_info.
            viewHolder.flagView.setVisibility(View.GONE);
            viewHolder.cabinView.setVisibility(View.GONE);
            if (StringUtils.isNotEmpty(vendor.price_text.label)) {
                viewHolder.discountView.setText(vendor.price_text.label);
            }else {
                viewHolder.discountView.setText(vendor.cabin_info);
            }
        }

        // Null or empty tag lists hide the strip; otherwise it is rebuilt from scratch.
        if (vendor.price_text.tags != null && vendor.price_text.tags.size() > 0) {
            viewHolder.labelLayout.setVisibility(View.VISIBLE);
            // Clearing first stops a recycled row from keeping the previous vendor's icons beside
            // the new ones.
            viewHolder.labelLayout.removeAllViews();
            for (int i = 0; i < vendor.price_text.tags.size(); i++) {
                ImageView view = new ImageView(ct);
                // The view is added before its layout params are read because the parent
                // LinearLayout assigns LinearLayout.LayoutParams during addView, which the cast
                // below relies on; before that getLayoutParams returns null.
                viewHolder.labelLayout.addView(view);
                // A tag other than the three known texts still adds an ImageView with no image,
                // which only takes up its right margin.
                if ("出行优选".equals(vendor.price_text.tags.get(i))) {
                    view.setImageResource(R.mipmap.chuxingyouxuan);
                }else if ("低价特惠".equals(vendor.price_text.tags.get(i))) {
                    view.setImageResource(R.mipmap.dijiatehui);
                }else if ("优先出票".equals(vendor.price_text.tags.get(i))) {
                    view.setImageResource(R.mipmap.youxianchupiao);
                }
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                // Margins are in pixels, so the 16 is not scaled by screen density.
                params.setMargins(0, 0, 16, 0);
                view.setLayoutParams(params);
            }
        }else {
            viewHolder.labelLayout.setVisibility(View.GONE);
        }

        if (StringUtils.isNotEmpty(vendor.cabinCount)) {
            viewHolder.ticketNumView.setVisibility(View.VISIBLE);
            viewHolder.ticketNumView.setText("剩" + vendor.cabinCount + "张");
        }else {
            viewHolder.ticketNumView.setVisibility(View.GONE);
        }
        if (StringUtils.isNotEmpty(vendor.refund_change_text)) {
            viewHolder.refundChangeView.setText(vendor.refund_change_text);
        }else {
            viewHolder.refundChangeView.setText("行李额与退改规则");
        }
        // Both the refund link and the confirm button cast the context to PlaneNewDetailActivity,
        // so this adapter must be hosted by that activity.
        viewHolder.refundChangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                ((PlaneNewDetailActivity) ct).selectVendor(vendor);
            }
        });

        viewHolder.priceView.setText("¥" + (int)vendor.ry_price);

        viewHolder.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The filter is read at tap time, not bind time, so setCabinFilter takes effect
                // without a redraw; an empty filter allows every cabin.
                if (StringUtils.isNotEmpty(cabinFilter)) {
                    // The economy test runs first, so a filter mentioning both 经济舱 and 商务舱 is
                    // treated as economy-only, e.g. a 商务舱 cabin is then refused with the economy
                    // message.
                    if (cabinFilter.contains("经济舱")) {
                        if ("经济舱".equals(vendor.cabin_info) || vendor.cabin_info.contains("经济舱")) {
                            canBuy = true;
                        }else {
                            canBuy = false;
                            cabinMessage = "您只能购买经济舱的机票,请重新选择";
                        }
                    }else if (cabinFilter.contains("商务舱")) {
                        if ("经济舱".equals(vendor.cabin_info) || vendor.cabin_info.contains("经济舱")) {
                            canBuy = true;
                        }else if ("商务舱".equals(vendor.cabin_info) || vendor.cabin_info.contains("商务舱")) {
                            canBuy = true;
                        }else {
                            canBuy = false;
                            cabinMessage = "您可以购买经济舱、商务舱类型的机票,请重新选择";
                        }
                    }else {
                        canBuy = true;
                    }
                }else {
                    canBuy = true;
                }
                if (canBuy) {
                    ((PlaneNewDetailActivity) ct).bookSingle(vendor);
                }else {
                    // cabinMessage here is always the one just set by this click, since canBuy is
                    // false only in branches that also set the message.
                    ToastUtils.show(ct, cabinMessage, 1);
                }
            }
        });
        return convertView;
    }

    /**
     * Caches the row's views plus the flag's original background and text colors, read once at
     * inflation before any vendor styling, so later binds can restore them.
     */
    class PriceViewHolder{

        private TextView priceView;
        private TextView discountView;
        private TextView flagView;
        private LinearLayout labelLayout;
        private TextView refundChangeView;
        private TextBorderView confirmButton;
        private TextView ticketNumView;
        private ImageView dividerView;
        private TextView cabinView;
        private Drawable flagBackground;
        private ColorStateList flagTextColors;

        public PriceViewHolder(View convertView) {
            priceView = (TextView) convertView.findViewById(R.id.price);
            discountView = (TextView) convertView.findViewById(R.id.discount);
            flagView = (TextView) convertView.findViewById(R.id.flag);
            labelLayout = (LinearLayout) convertView.findViewById(R.id.label_layout);
            refundChangeView = (TextView) convertView.findViewById(R.id.refund_change);
            confirmButton = (TextBorderView) convertView.findViewById(R.id.comfirm_button);
            ticketNumView = (TextView) convertView.findViewById(R.id.ticket_num);
            dividerView = (ImageView) convertView.findViewById(R.id.fengexian);
            cabinView = (TextView) convertView.findViewById(R.id.cabin);
            flagBackground = flagView.getBackground();
            flagTextColors = flagView.getTextColors();
        }
    }

    public void setStatusText(String status){
        statusText = status;
        notifyDataSetChanged();
    }

    /**
     * Does not notify; rows pick up the mode the next time they are bound, so callers set it
     * before the list is filled or call notifyDataSetChanged afterwards.
     */
    public void setSimpleMode(boolean isSimple){
        this.simpleMode = isSimple;
    }

    public void setFlagEnabled(boolean flag){
        flagEnabled = flag;
    }

    /**
     * Consulted only inside the confirm click listener, so no redraw is needed.
     */
    public void setCabinFilter(String cabin){
        this.cabinFilter = cabin;
    }
}
