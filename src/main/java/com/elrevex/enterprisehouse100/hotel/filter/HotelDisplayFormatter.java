/*
 * Turns hotel room, product, order and list beans into display text for the booking screens. It
 * builds plain strings joined from optional fields, cancellation wording worked out from a cancel
 * policy and the current clock, colored span text, and a book-button state. Every member is static
 * and keeps no state; the span builders resolve colors through the passed Context. buildPlanNotice
 * calls describePlanCancelPolicy, and the count from getAvailableRoomCount is the kind of value
 * setBookButtonState takes. The cancellation results read System.currentTimeMillis, so the same
 * bean can give different text at different times.
 */
package com.elrevex.enterprisehouse100.hotel.filter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.hotel.bean.HotelDetailBean;
import com.elrevex.enterprisehouse100.hotel.bean.HotelItemBean;
import com.elrevex.enterprisehouse100.hotel.bean.HotelOrderInfoBean;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.span.SpanFactory;
import com.elrevex.enterprisehouse100.util.span.ClickableTextBuilder;
import com.elrevex.enterprisehouse100.view.TextBorderView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HotelDisplayFormatter {

    /**
     * The area segment always ends with "/", and the bathroom text follows with no separator: area
     * "20" and bathroom "独立卫浴" give "面积20㎡/独立卫浴". If the area is set but the bathroom is empty,
     * the result ends in "/". If both are empty, the result is "".
     */
    @NonNull
    public static String describeRoomArea(HotelDetailBean.DataBean.RoomsBean mRoom) {
        StringBuilder build = new StringBuilder();
        if (StringUtils.isNotEmpty(mRoom.getArea())) {
            // The ㎡ unit is added only when the value lacks it, so "20" and "20㎡" both give
            // "面积20㎡/".
            if (mRoom.getArea().contains("㎡")) {
                build.append("面积" + mRoom.getArea() + "/");
            } else {
                build.append("面积" + mRoom.getArea() + "㎡" + "/");
            }
        }
        if (StringUtils.isNotEmpty(mRoom.getBathroom())) {
            build.append("" + mRoom.getBathroom());
        }
        return build.toString();
    }
    /**
     * Uses the same area rule as describeRoomArea, but joins segments with " | " and adds a floor
     * segment. Each segment keeps its own trailing separator, so area "20" and floor "5" with no
     * bathroom give "面积20㎡ | 楼层5层 | ".
     */
    @NonNull
    public static String describeRoomSummary(HotelDetailBean.DataBean.RoomsBean mRoom) {
        StringBuilder build = new StringBuilder();
        if (StringUtils.isNotEmpty(mRoom.getArea())) {
            if (mRoom.getArea().contains("㎡")) {
                build.append("面积" + mRoom.getArea() + " | ");
            } else {
                build.append("面积" + mRoom.getArea() + "㎡" + " | ");
            }
        }
        if (StringUtils.isNotEmpty(mRoom.getFloor())) {
            // "层" is appended only when the floor value does not already contain it.
            if (mRoom.getFloor().contains("层")) {
                build.append("楼层" + mRoom.getFloor() + " | ");
            } else {
                build.append("楼层" + mRoom.getFloor() + "层" + " | ");
            }
        }
        if (StringUtils.isNotEmpty(mRoom.getBathroom())) {
            build.append(mRoom.getBathroom() + " ");
        }
        return build.toString();
    }


    /**
     * Meal, then bed type, each followed by two spaces. Any non-empty result therefore ends in
     * whitespace, and a bean with neither field gives "".
     */
    @NonNull
    public static String describeMealAndBed(HotelDetailBean.DataBean.RoomsBean.ProductsBean mProduct) {
        StringBuilder build = new StringBuilder();
        if (StringUtils.isNotEmpty(mProduct.getMeal())) {
            build.append(mProduct.getMeal() + "  ");
        }
        if (StringUtils.isNotEmpty(mProduct.getBed_type())) {
            build.append(mProduct.getBed_type() + "  ");
        }
        return build.toString();
    }

    /**
     * Builds the same text as describeMealAndBed, with wifi appended as a third segment in the
     * order meal, bed, wifi.
     */
    @NonNull
    public static String describeMealBedWifi(HotelDetailBean.DataBean.RoomsBean.ProductsBean mProduct) {
        StringBuilder build = new StringBuilder();
        if (StringUtils.isNotEmpty(mProduct.getMeal())) {
            build.append(mProduct.getMeal() + "  ");
        }
        if (StringUtils.isNotEmpty(mProduct.getBed_type())) {
            build.append(mProduct.getBed_type() + "  ");
        }
        if (StringUtils.isNotEmpty(mProduct.getWifi())) {
            build.append(mProduct.getWifi() + "  ");
        }
        return build.toString();
    }

    public static String describeNetwork(HotelDetailBean.DataBean.RoomsBean.ProductsBean mProduct) {
        // Each part carries a label. The wifi and broadband parts end in "/" but the window part
        // does not, so a product with only wifi "免费" gives "wifi:免费/".
        StringBuilder build = new StringBuilder();
        if (StringUtils.isNotEmpty(mProduct.getWifi())) {
            build.append("wifi:" + mProduct.getWifi() + "/");
        }
        if (StringUtils.isNotEmpty(mProduct.getBroadnet())) {
            build.append("有线宽带：" + mProduct.getBroadnet() + "/");
        }
        if (StringUtils.isNotEmpty(mProduct.getWindow())) {
            build.append("窗户：" + mProduct.getWindow());
        }

        return build.toString();
    }

    public static String describeProductFeatures(HotelDetailBean.DataBean.RoomsBean.ProductsBean mProduct) {
        // Non-empty parts are gathered in a list first and then joined, each followed by one
        // space, so a full result ends in a space.
        StringBuffer build = new StringBuffer();
        List<String> mListDescribe = new ArrayList<>();
        if (StringUtils.isNotEmpty(mProduct.getMeal())) {
            mListDescribe.add(mProduct.getMeal());
        }
        List<HotelDetailBean.DataBean.RoomsBean.ProductsBean.BedTypesBean> bedList = mProduct.getBed_types();
        // Bed names are joined with "/", and only the last index gets no separator; "大床" and "双床"
        // give "大床/双床". Names that are empty are skipped.
        if (bedList != null && bedList.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < bedList.size(); i++) {
                HotelDetailBean.DataBean.RoomsBean.ProductsBean.BedTypesBean bedBean = bedList.get(i);
                if (i == bedList.size() - 1) {
                    if (StringUtils.isNotEmpty(bedBean.getName())) {
                        builder.append(bedBean.getName());
                    }
                } else {
                    if (StringUtils.isNotEmpty(bedBean.getName())) {
                        builder.append(bedBean.getName() + "/");
                    }
                }
            }
            mListDescribe.add(builder.toString());
        }
        if (StringUtils.isNotEmpty(mProduct.getWifi())) {
            // The wifi value is followed by the literal "wifi" and the capacity is wrapped as
            // "最多N人". Meal "含早", bed "大床", wifi "免费" and capacity "2" give "含早 大床 免费wifi 最多2人 ".
            mListDescribe.add(mProduct.getWifi() + "wifi");
        }
        if (StringUtils.isNotEmpty(mProduct.getWindow())) {
            mListDescribe.add(mProduct.getWindow());
        }
        if (StringUtils.isNotEmpty(mProduct.getCapacity())) {
            mListDescribe.add("最多" + mProduct.getCapacity() + "人");
        }
        for (int j = 0; j < mListDescribe.size(); j++) {
            build.append(mListDescribe.get(j) + " ");
        }

        return build.toString();
    }

    public static String describeCancelStatus(HotelDetailBean.DataBean.RoomsBean.ProductsBean mProduct) {
        // A disallowed policy gives 不可取消, and an allowed policy with no time limit gives 可以取消. A
        // time limit that parses as "yyyy-MM-dd HH:mm" is compared with now: once it has passed
        // the result is 不可取消. The bean must carry a cancel policy because it is read without a
        // null check.
        HotelDetailBean.DataBean.RoomsBean.ProductsBean.CancelPolicyBean mCancelPolicyToOrder = mProduct.getCancel_policy();
        String cancelStatus = "";
        if (mCancelPolicyToOrder.isAllowed()) {
            if (mCancelPolicyToOrder.getTime_limit() == null || mCancelPolicyToOrder.getTime_limit().equals("")) {
                cancelStatus = "可以取消";
            } else {
                Date date = DateUtils.parseDate(mCancelPolicyToOrder.getTime_limit(), "yyyy-MM-dd HH:mm");
                // The test uses strict ">", so a current time equal to the limit still counts as
                // cancellable.
                long nowDate = System.currentTimeMillis();
                if (date != null) {
                    if (nowDate > date.getTime()) {
                        cancelStatus = "不可取消";
                    } else {
                        cancelStatus = "可以取消";
                    }
                } else {
                    // This branch runs only when a time limit is present but parseDate returned
                    // null. Here the penalty type decides the result, and it must be non-null.
                    // "FULL_NIGHT_PRICE" gives 不可取消; any other value gives 可以取消.
                    if (mCancelPolicyToOrder.getPenalty_type().equals("FULL_NIGHT_PRICE")) {
                        cancelStatus = "不可取消";
                    } else {
                        cancelStatus = "可以取消";
                    }

                }

            }
        } else {
            cancelStatus = "不可取消";
        }
        return cancelStatus;
    }

    public static String describeOrderCancelStatus(HotelOrderInfoBean.DataBean.ServiceOrderBean.CancelPolicyBean cancelPolicy) {
        // Applies the same decision as describeCancelStatus to the order bean's cancel policy.
        // Equal policy fields give the same label on both screens.
        String cancelStatus = "";
        if (cancelPolicy.isAllowed()) {
            // 免费取消说明
            if (cancelPolicy.getTime_limit() == null || cancelPolicy.getTime_limit().equals("")) {
                cancelStatus = "可以取消";
            } else {
                // 限时取消说明
                Date date = DateUtils.parseDate(cancelPolicy.getTime_limit(), "yyyy-MM-dd HH:mm");
                long nowDate = System.currentTimeMillis();
                if (date != null) {
                    if (nowDate > date.getTime()) {
                        cancelStatus = "不可取消";
                    } else {
                        cancelStatus = "可以取消";
                    }
                } else {
                    if (cancelPolicy.getPenalty_type().equals("FULL_NIGHT_PRICE")) {
                        cancelStatus = "不可取消";
                    } else {
                        cancelStatus = "可以取消";
                    }

                }
            }

        } else {
            // 全额扣费说明
            cancelStatus = "不可取消";
        }
        return cancelStatus;
    }


    public static String describeOrderCancelFee(HotelOrderInfoBean.DataBean.ServiceOrderBean.CancelPolicyBean cancelPolicy) {
        // Follows the same branches as describeOrderCancelStatus but returns sentences. No limit
        // gives "免费取消". A future limit gives the limited-time sentence with the raw limit string
        // embedded. Every other path gives the full-charge paid-cancellation sentence.
        String cancelStatus = "";
        if (cancelPolicy.isAllowed()) {
            // 免费取消说明
            if (cancelPolicy.getTime_limit() == null || cancelPolicy.getTime_limit().equals("")) {
                cancelStatus = "免费取消";
            } else {
                // 限时取消说明
                Date date = DateUtils.parseDate(cancelPolicy.getTime_limit(), "yyyy-MM-dd HH:mm");
                long nowDate = System.currentTimeMillis();
                if (date != null) {
                    if (nowDate > date.getTime()) {
                        cancelStatus = "付费取消：由于预订人自身原因要求变更或取消订单，将扣收全额预付款。";
                    } else {
                        cancelStatus = "限时取消：" + cancelPolicy.getTime_limit() + "前，可免费取消。之后由于预订人自身原因要求变更或取消订单，将扣收全额预付款。";
                    }

                } else {
                    // Both arms yield the same sentence, so for an unparseable limit the penalty
                    // type does not change the result.
                    if (cancelPolicy.getPenalty_type().equals("FULL_NIGHT_PRICE")) {
                        cancelStatus = "付费取消：由于预订人自身原因要求变更或取消订单，将扣收全额预付款。";
                    } else {
                        cancelStatus = "付费取消：由于预订人自身原因要求变更或取消订单，将扣收全额预付款。";
                    }

                }
            }

        } else {
            // 全额扣费说明
            cancelStatus = "付费取消：由于预订人自身原因要求变更或取消订单，将扣收全额预付款。";
        }
        return cancelStatus;
    }

    public static String describePlanCancelPolicy(List<HotelDetailBean.DataBean.RoomsBean.ProductsBean.PlansBean> mRatePlans) {
        // Only the first plan is read. A null or empty list gives "", and any other list gives the
        // same texts as describeOrderCancelFee for that plan's policy.
        String cancelStatus = "";
        if (mRatePlans != null && mRatePlans.size() >= 1) {
            HotelDetailBean.DataBean.RoomsBean.ProductsBean.PlansBean mPlan = mRatePlans.get(0);
            if (mPlan.getCancel_policy().isAllowed()) {
                if (mPlan.getCancel_policy().getTime_limit() == null || mPlan.getCancel_policy().getTime_limit().equals("")) {
                    cancelStatus = "免费取消";
                } else {
                    // 限时取消说明
                    Date date = DateUtils.parseDate(mPlan.getCancel_policy().getTime_limit(), "yyyy-MM-dd HH:mm");
                    long nowDate = System.currentTimeMillis();
                    if (date != null) {
                        if (nowDate > date.getTime()) {
                            cancelStatus = "付费取消：由于预订人自身原因要求变更或取消订单，将扣收全额预付款。";
                        } else {
                            cancelStatus = "限时取消：" + mPlan.getCancel_policy().getTime_limit() + "前，可免费取消。之后由于预订人自身原因要求变更或取消订单，将扣收全额预付款。";
                        }

                    } else {
                        if (mPlan.getCancel_policy().getPenalty_type().equals("FULL_NIGHT_PRICE")) {
                            cancelStatus = "付费取消：由于预订人自身原因要求变更或取消订单，将扣收全额预付款。";
                        } else {
                            cancelStatus = "付费取消：由于预订人自身原因要求变更或取消订单，将扣收全额预付款。";
                        }

                    }
                }

            } else {

                // 全额扣费说明
                cancelStatus = "付费取消：由于预订人自身原因要求变更或取消订单，将扣收全额预付款。";
            }
        }

        return cancelStatus;
    }

    public static SpannableStringBuilder buildPlanNotice(Context context, List<HotelDetailBean.DataBean.RoomsBean.ProductsBean.PlansBean> mRatePlans) {
        // "免费取消" has exactly four characters, so the length test fails: all of it is red and the
        // tail is empty. For the paid sentence, "付费取消" is red and the gray tail runs from the
        // colon up to the final "。". The "> 4" test keeps substring(4, length - 1) from getting an
        // end below its start. An empty policy text gives "1." followed by two empty spans.
        String cancelStatus = describePlanCancelPolicy(mRatePlans);
        // First four characters highlighted, rest without the trailing punctuation
        return new ClickableTextBuilder.SpanBuilder()
                .append(SpanFactory.colorSpan("1.", ContextCompat.getColor(context, R.color.text_minor_dark_gray)))
                .append(SpanFactory.colorSpan(cancelStatus.length() > 4 ? cancelStatus.substring(0, 4) : cancelStatus, ContextCompat.getColor(context, R.color.text_red)))
                .append(SpanFactory.colorSpan(cancelStatus.length() > 4 ? cancelStatus.substring(4, cancelStatus.length() - 1) : "", ContextCompat.getColor(context, R.color.text_minor_dark_gray)))
                .build();
    }

    public static SpannableStringBuilder buildCheckInNotice(Context context, HotelDetailBean.DataBean.RoomsBean.ProductsBean mProduct) {
        // Products that are not timely get an extra item 2 about rooms that need supplier
        // confirmation, which pushes the invoice note to item 3. substring(0, 5) keeps the hour
        // and minute of an arrival time such as "14:00:00", so the value needs at least five
        // characters. The checkout time "12:00" is a fixed literal, not a bean field.
        if (!mProduct.isTimely()) {
            return new ClickableTextBuilder.SpanBuilder()
                    .append(SpanFactory.colorSpan("1." + "该酒店的入住时间为:", ContextCompat.getColor(context, R.color.text_minor_dark_gray)))
                    .append(SpanFactory.colorSpan(mProduct.getArrival_start_time().substring(0, 5), ContextCompat.getColor(context, R.color.text_red)))
                    .append(SpanFactory.colorSpan(",退房标准结算时间为", ContextCompat.getColor(context, R.color.text_minor_dark_gray)))
                    .append(SpanFactory.colorSpan("12:00", ContextCompat.getColor(context, R.color.text_red)))
                    .append(SpanFactory.colorSpan(",如提前入住或推迟离店，均须酌情加收一定的费用。", ContextCompat.getColor(context, R.color.text_minor_dark_gray)))
                    .append(SpanFactory.colorSpan("\n" + "2.该房为申请房：预订后需要供应商再次确认能否订房成功，确认时间一旦超过2小时，平台将自动取消该订单并退款，取消后建议您预订其他酒店", ContextCompat.getColor(context, R.color.text_minor_dark_gray)))
                    .append(SpanFactory.colorSpan("\n" + "3.个人支付订单，可在订单完成后申请开具增值税电子普通发票", ContextCompat.getColor(context, R.color.text_minor_dark_gray)))
                    .build();
        } else {
            // Gives the same first item as the other branch, but with no confirmation notice, so
            // the invoice note is item 2.
            return new ClickableTextBuilder.SpanBuilder()
                    .append(SpanFactory.colorSpan("1." + "该酒店的入住时间为:", ContextCompat.getColor(context, R.color.text_minor_dark_gray)))
                    .append(SpanFactory.colorSpan(mProduct.getArrival_start_time().substring(0, 5), ContextCompat.getColor(context, R.color.text_red)))
                    .append(SpanFactory.colorSpan(",退房标准结算时间为", ContextCompat.getColor(context, R.color.text_minor_dark_gray)))
                    .append(SpanFactory.colorSpan("12:00", ContextCompat.getColor(context, R.color.text_red)))
                    .append(SpanFactory.colorSpan(",如提前入住或推迟离店，均须酌情加收一定的费用。", ContextCompat.getColor(context, R.color.text_minor_dark_gray)))
                    .append(SpanFactory.colorSpan("\n" + "2.个人支付订单，可在订单完成后申请开具增值税电子普通发票", ContextCompat.getColor(context, R.color.text_minor_dark_gray)))
                    .build();

        }
    }

    /**
     * The name is red and the price is gray, joined with no separator, so any spacing must already
     * be in the arguments.
     */
    public static SpannableStringBuilder buildTwoColorText(Context context, String name, String price) {
        return new ClickableTextBuilder.SpanBuilder()
                .append(SpanFactory.colorSpan(name, ContextCompat.getColor(context, R.color.text_red)))
                .append(SpanFactory.colorSpan(price, ContextCompat.getColor(context, R.color.text_minor_dark_gray)))
                .build();
    }

    /**
     * A product that cannot be booked returns 0 whatever its getMinRoomNums value, which makes
     * setBookButtonState show the full-house state. Otherwise the value passes through unchanged,
     * even if it is negative.
     */
    public static int getAvailableRoomCount(HotelDetailBean.DataBean.RoomsBean.ProductsBean mProduct) {
        if (!mProduct.isCan_book()) {
            return 0;
        }
        return mProduct.getMinRoomNums();
    }

    public static void setBookButtonState(TextBorderView tvRoomOpera, int _nums) {
        // Only a count of exactly zero disables the button. The three other branches set identical
        // values, so counts such as 3, -1 and 12 all give the enabled red "订" button.
        if (_nums == 0) {
            tvRoomOpera.setEnabled(false);
            tvRoomOpera.setBackgroundColor(ContextCompat.getColor(tvRoomOpera.getContext(), R.color.gray));
            tvRoomOpera.setText("满房");
        } else if (_nums < 10 && _nums > 0) {
            tvRoomOpera.setEnabled(true);
            tvRoomOpera.setBackgroundColor(ContextCompat.getColor(tvRoomOpera.getContext(), R.color.text_red));
            tvRoomOpera.setText("订");
        } else if (_nums < 0) {
            tvRoomOpera.setEnabled(true);
            tvRoomOpera.setBackgroundColor(ContextCompat.getColor(tvRoomOpera.getContext(), R.color.text_red));
            tvRoomOpera.setText("订");
        } else {
            tvRoomOpera.setEnabled(true);
            tvRoomOpera.setBackgroundColor(ContextCompat.getColor(tvRoomOpera.getContext(), R.color.text_red));
            tvRoomOpera.setText("订");
        }
    }

    /**
     * Null or blank input is returned unchanged. "0.0" becomes "<50m". A "0.x" value keeps at most
     * three fractional digits, read as metres: "0.123456" gives "123m" and "0.5" gives "500m". Any
     * other decimal keeps two fractional digits, in km: "1.2345" gives "1.23km". A whole number
     * gets "km" appended: "3" gives "3km".
     */
    public static String formatDistance(String recommendedDistance) {
        if (StringUtils.isNotBlank(recommendedDistance)) {
            // This check comes before the split because "0.0" would otherwise be padded to "000m".
            if ("0.0".equals(recommendedDistance)) {
                recommendedDistance = "<50m";
            } else if (recommendedDistance.contains(".")) {
                // split takes a regex, so the dot is escaped. Trailing empty strings are dropped,
                // so "5." yields one element and is returned unchanged.
                String[] stringArray = recommendedDistance.split("\\.");
                if (stringArray.length > 1) {
                    if (stringArray[0].equals("0")) {
                        if (stringArray[1].length() <= 3) {
                            // Padding with "00" and cutting to three digits turns the fraction
                            // into metres. "0.5" gives "500m", and "0.05" gives "050m" with its
                            // leading zero kept.
                            recommendedDistance = (stringArray[1] + "00").substring(0, 3) + "m";
                        } else {
                            recommendedDistance = stringArray[1].substring(0, 3) + "m";
                        }

                    } else {
                        // Extra digits are cut off, not rounded: "2.999" gives "2.99km", and "2.5"
                        // keeps its one digit as "2.5km".
                        recommendedDistance = stringArray[0] + "." + (stringArray[1].length() <= 2 ? stringArray[1] : stringArray[1].substring(0, 2)) + "km";
                    }

                }
            } else {
                // Any text with no dot gets "km", whether or not it is numeric.
                recommendedDistance = recommendedDistance + "km";
            }

        }
        return recommendedDistance;
    }

    public static String getStarLevelName(HotelItemBean.DataBean hotel) {
        // Stars 3, 4 and 5 map to 舒适型, 高档型 and 豪华型. Stars 1, 2 and any other value, such as 0 or
        // 6, fall back to 经济型.
        return hotel.getStar() == 1 ? "经济型" : hotel.getStar() == 2 ? "经济型" : hotel.getStar() == 3 ? "舒适型" : hotel.getStar() == 4 ? "高档型" : hotel.getStar() == 5 ? "豪华型" : "经济型";
    }


}
