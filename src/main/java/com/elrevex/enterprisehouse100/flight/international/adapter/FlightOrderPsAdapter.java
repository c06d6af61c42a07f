/*
 * Renders the passengers of an existing flight order as rows of item_plane_orderpay_passenger and
 * routes refund actions from those rows to the hosting activity. Each row shows the upper-cased
 * surname and first name, the certificate type and a masked certificate number. It then picks its
 * refund controls from order_status: a single action button, a three-button confirm layout, or
 * nothing. The single button's action is chosen at click time from the label it shows, so the
 * labels set in getView and the switch cases must stay identical. isDouble selects the activity
 * type the context is cast to for every action, and each action receives the passenger bean at the
 * row's position.
 */
package com.elrevex.enterprisehouse100.flight.international.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightDoubleInfoActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightInfoActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightListUtils;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderPsBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

public class FlightOrderPsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private List<FlightOrderPsBean> orderPsList;
    /**
     * Chooses between the two activity types in all four click handlers. The context must be an
     * instance of the chosen one, or the cast throws ClassCastException.
     */
    private boolean isDouble;

    public FlightOrderPsAdapter (Context context, List<FlightOrderPsBean> orderPsList, boolean isDouble) {
        this.context = context;
        this.isDouble = isDouble;
        this.orderPsList = orderPsList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return orderPsList.size();
    }

    @Override
    public Object getItem(int position) {
        return orderPsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FlightOrderPsViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_plane_orderpay_passenger, null);
            viewHolder = new FlightOrderPsViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FlightOrderPsViewHolder) convertView.getTag();
        }

        FlightOrderPsBean bean = orderPsList.get(position);
        // lasts_name, first_name and card_num must be non-null, since toUpperCase and length throw
        // NullPointerException on null.
        viewHolder.nameText.setText(bean.lasts_name.toUpperCase() + " " + bean.first_name.toUpperCase());
        viewHolder.idTypeText.setText(FlightListUtils.getCardTypeName(bean.cardType));
        // Numbers shorter than five characters are shown whole. Longer ones go through
        // StringUtils.mask with 1 and the length minus 5, so an 18-character number becomes
        // mask(no, 1, 13).
        if (bean.card_num.length() < 5) {
            viewHolder.numberText.setText(bean.card_num);
        } else {
            viewHolder.numberText.setText(StringUtils.mask(bean.card_num, 1, bean.card_num.length() - 5));
        }

        // Reset to visible first because a recycled row may still have it hidden from the fallback
        // branch below.
        viewHolder.refundLayout.setVisibility(View.VISIBLE);
        // Seven statuses share the single button and each gets one of three labels below. SUCCESS
        // and CANCEL get the refund label, REFUNDED, REFUNDING, TICKETREFUNDING and
        // REFUNDCONFIRMED get the details label, and PENDING gets the cancel-refund label.
        if ("SUCCESS".equals(bean.order_status) || "REFUNDED".equals(bean.order_status)
                || "PENDING".equals(bean.order_status)|| "TICKETREFUNDING".equals(bean.order_status)
                || "REFUNDING".equals(bean.order_status)|| "REFUNDCONFIRMED".equals(bean.order_status)
                || "CANCEL".equals(bean.order_status)) {
            viewHolder.singleButton.setVisibility(View.VISIBLE);
            viewHolder.threeButtonLayout.setVisibility(View.GONE);
            if ("SUCCESS".equals(bean.order_status)||"CANCEL".equals(bean.order_status))
                viewHolder.singleButton.setText("退票");
            if ("REFUNDED".equals(bean.order_status)||"REFUNDING".equals(bean.order_status)||"TICKETREFUNDING".equals(bean.order_status)||"REFUNDCONFIRMED".equals(bean.order_status))
                viewHolder.singleButton.setText("查看详情");
            if ("PENDING".equals(bean.order_status)) {
                viewHolder.singleButton.setText("取消退票");
            }
        } else if ("WAITUSERCONFIRM".equals(bean.order_status)) {
            viewHolder.singleButton.setVisibility(View.GONE);
            viewHolder.threeButtonLayout.setVisibility(View.VISIBLE);
        } else {
            // Any other status, null included since the literal is the receiver of equals, hides
            // the whole refund area.
            viewHolder.refundLayout.setVisibility(View.GONE);
            viewHolder.singleButton.setVisibility(View.GONE);
            viewHolder.threeButtonLayout.setVisibility(View.GONE);
        }
        // The refund icon depends only on REFUNDED, whichever buttons were chosen above.
        if ("REFUNDED".equals(bean.order_status)) {
            viewHolder.refundIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.refundIcon.setVisibility(View.GONE);
        }
        // Final copy so the anonymous listener can read the holder's button text when clicked.
        final FlightOrderPsViewHolder viewHolder1 = viewHolder;
        viewHolder.singleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The switch reads the label the button shows at click time; text matching none of
                // the three cases falls to default and does nothing.
                switch (viewHolder1.singleButton.getText().toString()) {
                    case "退票":
                        if (isDouble) {
                            ((FlightDoubleInfoActivity)context).startRefund(orderPsList.get(position));
                        } else {
                            ((FlightInfoActivity)context).openRefund(orderPsList.get(position));
                        }
                        break;
                    case "查看详情":
                        if (isDouble) {
                            ((FlightDoubleInfoActivity)context).startRefundInfo(orderPsList.get(position));
                        } else {
                            ((FlightInfoActivity)context).openRefundInfo(orderPsList.get(position));
                        }
                        break;
                    case "取消退票":
                        if (isDouble) {
                            ((FlightDoubleInfoActivity)context).cancelRefund(orderPsList.get(position));
                        } else {
                            ((FlightInfoActivity)context).onCancelRefund(orderPsList.get(position));
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // The three-button layout's handlers follow: view details, cancel refund and confirm
        // refund, each mapped by isDouble to the matching method of the chosen activity.
        viewHolder.checkInfoText.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (isDouble) {
                    ((FlightDoubleInfoActivity)context).startRefundInfo(orderPsList.get(position));
                } else {
                    ((FlightInfoActivity)context).openRefundInfo(orderPsList.get(position));
                }
            }
        });

        viewHolder.cancelRefundText.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (isDouble) {
                    ((FlightDoubleInfoActivity)context).cancelRefund(orderPsList.get(position));
                }else {
                    ((FlightInfoActivity)context).onCancelRefund(orderPsList.get(position));
                }

            }
        });

        // Confirming is reachable only from the three-button layout, which is shown only for
        // WAITUSERCONFIRM.
        viewHolder.affirmRefundText.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (isDouble) {
                    ((FlightDoubleInfoActivity)context).confirmRefund(orderPsList.get(position));
                }else {
                    ((FlightInfoActivity)context).onConfirmRefund(orderPsList.get(position));
                }

            }
        });

        return convertView;
    }

    /**
     * Holds the ten child views of one inflated row so rebinding skips the findViewById lookups.
     */
    class FlightOrderPsViewHolder {
        private RelativeLayout refundLayout;
        private TextView nameText;
        private TextView numberText;
        private TextView idTypeText;
        private TextView singleButton;
        private LinearLayout threeButtonLayout;
        private TextView checkInfoText;
        private TextView cancelRefundText;
        private TextView affirmRefundText;
        private TextView refundIcon;

        public FlightOrderPsViewHolder(View v) {
            refundLayout = v.findViewById(R.id.refund_layout);
            nameText = v.findViewById(R.id.name);
            numberText = v.findViewById(R.id.number);
            idTypeText = v.findViewById(R.id.id_type);
            singleButton = v.findViewById(R.id.single_button);
            threeButtonLayout = v.findViewById(R.id.three_button);
            checkInfoText = v.findViewById(R.id.check_info);
            cancelRefundText = v.findViewById(R.id.cancel_refund);
            affirmRefundText = v.findViewById(R.id.affirm_refund);
            refundIcon = v.findViewById(R.id.refund_icon);
        }
    }
}
