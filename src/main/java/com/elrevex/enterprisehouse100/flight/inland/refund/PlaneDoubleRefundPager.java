/*
 * Builds the refund and change rules page for a booking with up to two legs, filling one block of
 * text views per leg from the inherited firstTgqBean and secondTgqBean. createView inflates the
 * layout and binds every view. It then fills the first leg with its first two refund points, its
 * first two change points, the sign text and the rule text. The second leg's block is filled and
 * shown only when secondTgqBean is present, and hidden otherwise. Prices go through formatPrice,
 * which turns a negative amount into a not-allowed label.
 */
package com.elrevex.enterprisehouse100.flight.inland.refund;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneBkTgqBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

public class PlaneDoubleRefundPager extends BasePager {


    /**
     * Only hands the context and bean to BasePager; no views exist until createView runs.
     */
    public PlaneDoubleRefundPager(Context context, PlaneBkTgqBean planeBkTgqBean) {
        super(context, planeBkTgqBean);
    }

    /**
     * The first* views describe the first leg and the second* views the second leg. Each leg has a
     * refund time and price before and after a point, a change time and price before and after a
     * point, the sign text, and the long rule text.
     */
    private TextView firstBeforeTimeText;
    private TextView firstRefundPriceText;
    private TextView firstLaterTimeText;
    private TextView firstRefundText;
    private TextView firstCabinBeforeTimeText;
    private TextView firstCabinRefundPriceText;
    private TextView firstCabinLaterTimeText;
    private TextView firstCabinRefundText;
    private TextView firstRefundChangeText;
    private TextView firstContextText;

    private TextView secondBeforeTimeText;
    private TextView secondRefundPriceText;
    private TextView secondLaterTimeText;
    private TextView secondRefundText;
    private TextView secondCabinBeforeTimeText;
    private TextView secondCabinRefundPriceText;
    private TextView secondCabinLaterTimeText;
    private TextView secondCabinRefundText;
    private TextView secondRefundChangeText;
    private TextView secondContextText;

    private LinearLayout planeBackLayout;


    @Override
    public View createView() {
        View view = inflater.inflate(R.layout.layout_plane_double_refund_pager, null);

        firstBeforeTimeText = (TextView) view.findViewById(R.id.first_before_time);
        firstRefundPriceText = (TextView) view.findViewById(R.id.first_refund_price);
        firstLaterTimeText = (TextView) view.findViewById(R.id.first_later_time);
        firstRefundText = (TextView) view.findViewById(R.id.first_refund);
        firstCabinBeforeTimeText = (TextView) view.findViewById(R.id.first_cabin_before_time);
        firstCabinRefundPriceText = (TextView) view.findViewById(R.id.first_cabin_refund_price);
        firstCabinLaterTimeText = (TextView) view.findViewById(R.id.first_cabin_later_time);
        firstCabinRefundText = (TextView) view.findViewById(R.id.first_cabin_refund);
        firstRefundChangeText = (TextView) view.findViewById(R.id.frist_refund_change);
        firstContextText = (TextView) view.findViewById(R.id.frist_context);
        secondBeforeTimeText = (TextView) view.findViewById(R.id.second_before_time);
        secondRefundPriceText = (TextView) view.findViewById(R.id.second_refund_price);
        secondLaterTimeText = (TextView) view.findViewById(R.id.second_later_time);
        secondRefundText = (TextView) view.findViewById(R.id.second_refund);
        secondCabinBeforeTimeText = (TextView) view.findViewById(R.id.second_cabin_before_time);
        secondCabinRefundPriceText = (TextView) view.findViewById(R.id.second_cabin_refund_price);
        secondCabinLaterTimeText = (TextView) view.findViewById(R.id.second_cabin_later_time);
        secondCabinRefundText = (TextView) view.findViewById(R.id.second_cabin_refund);
        secondRefundChangeText = (TextView) view.findViewById(R.id.second_refund_change);
        secondContextText = (TextView) view.findViewById(R.id.second_context);
        planeBackLayout = (LinearLayout) view.findViewById(R.id.plane_back_layout);

        // When firstTgqBean is null nothing is filled, so every text view keeps whatever the
        // layout sets.
        if (firstTgqBean != null) {

            // Only indexes 0 and 1 are read, so a list of three entries shows two points. With a
            // single entry, only the "before" views are filled and the "later" views keep their
            // layout text.
            if (firstTgqBean.refundPointCharges != null && firstTgqBean.refundPointCharges.size() > 0) {
                for (int i = 0; i < firstTgqBean.refundPointCharges.size(); i++) {
                    if (i == 0) {
                        firstBeforeTimeText.setText(StringUtils.isEmpty(firstTgqBean.refundPointCharges.get(0).Text) ? "" : firstTgqBean.refundPointCharges.get(0).Text);
                        // Type 1 makes a negative price show the refund-not-allowed label.
                        firstRefundPriceText.setText(formatPrice(Double.valueOf(firstTgqBean.refundPointCharges.get(0).Price).doubleValue(), 1));
                    }
                    if (i == 1) {
                        firstLaterTimeText.setText(StringUtils.isEmpty(firstTgqBean.refundPointCharges.get(1).Text) ? "" : firstTgqBean.refundPointCharges.get(1).Text);
                        firstRefundText.setText(formatPrice(Double.valueOf(firstTgqBean.refundPointCharges.get(1).Price).doubleValue(), 1));
                    }

                }
            }
            if (firstTgqBean.changePointCharges != null && firstTgqBean.changePointCharges.size() > 0) {
                for (int j = 0; j < firstTgqBean.changePointCharges.size(); j++) {
                    if (j == 0) {
                        firstCabinBeforeTimeText.setText(StringUtils.isEmpty(firstTgqBean.changePointCharges.get(0).Text) ? "" : firstTgqBean.changePointCharges.get(0).Text);
                        // Type 2 makes a negative price show the change-not-allowed label.
                        firstCabinRefundPriceText.setText(formatPrice(Double.valueOf(firstTgqBean.changePointCharges.get(0).Price).doubleValue(), 2));
                    }
                    if (firstTgqBean.changePointCharges.size() > 1) {
                        if (j == 1) {
                            firstCabinLaterTimeText.setText(StringUtils.isEmpty(firstTgqBean.changePointCharges.get(1).Text) ? "" : firstTgqBean.changePointCharges.get(1).Text);
                            firstCabinRefundText.setText(formatPrice(Double.valueOf(firstTgqBean.changePointCharges.get(1).Price).doubleValue(), 2));
                        }
                    }

                }
            }

            // tgqText is dereferenced next, so it must be non-null whenever firstTgqBean is set.
            firstRefundChangeText.setText(firstTgqBean.signText);
            String firstReplace = firstTgqBean.tgqText;
            // Each HTML line break becomes a blank line plus four spaces, matching the indent
            // added before the first paragraph. Example: "A<br />B" becomes "    A\n\n    B".
            if (firstReplace.contains("<br />")) {
                firstReplace = firstReplace.replace("<br />", "\n\n" + "    ");
            }

            // Appends a fixed note that actual fees follow the final price, then a blank line and
            // a notice that refunds return to the original payment account within three to five
            // working days.
            firstContextText.setText("    " +
                    firstReplace + "(实际费用以最终价格为准)" + "\r\n\r\n" + "退款到账时间:当退款成功后,所退款项将在3-5个工作日原路退还到您的支付账户中。");
            // The second leg is handled only inside the first-leg branch, so a second bean without
            // a first is never shown.
            if (secondTgqBean != null) {
                planeBackLayout.setVisibility(View.VISIBLE);
                // This if has no braces, so it governs only the for loop. It uses the same index 0
                // and 1 mapping as the first leg.
                if (secondTgqBean.refundPointCharges != null && secondTgqBean.refundPointCharges.size() > 0)
                    for (int i = 0; i < secondTgqBean.refundPointCharges.size(); i++) {
                        if (i == 0) {
                            secondBeforeTimeText.setText(StringUtils.isEmpty(secondTgqBean.refundPointCharges.get(0).Text) ? "" : secondTgqBean.refundPointCharges.get(0).Text);
                            secondRefundPriceText.setText(formatPrice(Double.valueOf(secondTgqBean.refundPointCharges.get(0).Price).doubleValue(), 1));
                        }
                        if (i == 1) {
                            secondLaterTimeText.setText(StringUtils.isEmpty(secondTgqBean.refundPointCharges.get(1).Text) ? "" : secondTgqBean.refundPointCharges.get(1).Text);
                            secondRefundText.setText(formatPrice(Double.valueOf(secondTgqBean.refundPointCharges.get(1).Price).doubleValue(), 1));
                        }

                    }
                if (secondTgqBean.changePointCharges != null && secondTgqBean.changePointCharges.size() > 0) {
                    for (int j = 0; j < secondTgqBean.changePointCharges.size(); j++) {
                        if (j == 0) {
                            secondCabinBeforeTimeText.setText(StringUtils.isEmpty(secondTgqBean.changePointCharges.get(0).Text) ? "" : secondTgqBean.changePointCharges.get(0).Text);
                            secondCabinRefundPriceText.setText(formatPrice(Double.valueOf(secondTgqBean.changePointCharges.get(0).Price).doubleValue(), 2));
                        }
                        if (j == 1) {
                            secondCabinLaterTimeText.setText(StringUtils.isEmpty(secondTgqBean.changePointCharges.get(1).Text) ? "" : secondTgqBean.changePointCharges.get(1).Text);
                            secondCabinRefundText.setText(formatPrice(Double.valueOf(secondTgqBean.changePointCharges.get(1).Price).doubleValue(), 2));
                        }

                    }
                }
                secondRefundChangeText.setText(secondTgqBean.signText);
                // As with the first leg, tgqText must be non-null here.
                String secondReplace = secondTgqBean.tgqText;
                if (secondReplace.contains("<br />")) {
                    secondReplace = secondReplace.replace("<br />", "\n\n" + "    ");
                }

                secondContextText.setText("    " +
                        secondReplace + "(实际费用以最终价格为准)" + "\r\n\r\n" + "退款到账时间:当退款成功后,所退款项将在3-5个工作日原路退还到您的支付账户中。");

            } else {
                // With no second bean, the whole second-leg block is removed from the layout.
                planeBackLayout.setVisibility(View.GONE);
            }

        }
        return view;
    }

    // ticketType 1: refund, otherwise change; a negative price means not allowed
    private String formatPrice(double price, int ticketType) {
        // Zero, positive and NaN prices (since !(NaN < 0) is true) print with Java's double
        // formatting. For example, 80 shows as ¥80.0/人. For -1, type 1 returns the
        // refund-not-allowed text and any other type returns the change-not-allowed text.
        if (!(price < 0)) {
            return "¥" + price + "/人";
        } else {
            if (ticketType == 1) {
                return "不可退";
            } else {
                return "不可签转";
            }

        }
    }
}
