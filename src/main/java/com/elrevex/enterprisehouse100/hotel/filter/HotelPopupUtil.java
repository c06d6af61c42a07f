/*
 * Builds the hotel module's pop-ups: two price-breakdown popups anchored above a view, a
 * full-width room-detail dialog, and a phone-call helper that checks the call permission first.
 * Both price popups follow the same steps. They inflate a layout, cap the list height, fill in the
 * totals, and measure the content so it can sit above the anchor. They then dim the activity
 * through setWindowAlpha and restore full opacity in the dismiss listener. After each popup or
 * dialog is shown, VdsAgent is told about it for analytics.
 */
package com.elrevex.enterprisehouse100.hotel.filter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.hotel.activity.HotelDetailActivity;
import com.elrevex.enterprisehouse100.hotel.adapter.HotelPriceListAdapter;
import com.elrevex.enterprisehouse100.hotel.bean.HotelDetailBean;
import com.elrevex.enterprisehouse100.hotel.bean.HotelOrderInfoBean;
import com.elrevex.enterprisehouse100.hotel.bean.HotelPriceInfoBean;
import com.elrevex.enterprisehouse100.util.DeviceUtils;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.DensityUtil;
import com.elrevex.enterprisehouse100.view.TextBorderView;

import java.util.List;

/**
 * 酒店弹框工具类
 */

public class HotelPopupUtil {

    /**
     * 显示价格明细弹框
     *
     * @param daijinjuanAmout 代金券金额
     */
    public static void showPricePopup(final Activity activity, View view, HotelPriceInfoBean roomInfoBean,
                                      List<HotelOrderInfoBean.DataBean.ServiceOrderBean.OrderItemsBean> items, double daijinjuanAmout) {
        // The popup is made as wide as the default display, and its height wraps the measured
        // content.
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // 窗口的宽度
        int windowsWidth = wm.getDefaultDisplay().getWidth();
        // 利用layoutInflater获得View
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root is inflated with a null parent because the PopupWindow supplies its own
        // container and size.
        View view1 = layoutInflater.inflate(R.layout.dialog_hotel_info_layout, null);
        // Focusable plus a non-null background lets the back key and outside touches close the
        // popup.
        final PopupWindow popupWindow = new PopupWindow(view1, windowsWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        // 可按回退键
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        // 关联ListView
        ListView lv = (ListView) view1.findViewById(R.id.hotel_price_lv);
        TextView hotelWelfare = (TextView) view1.findViewById(R.id.hotel_welfare);
        TextView totalPrice = (TextView) view1.findViewById(R.id.total_price);
        TextView hotelDaijinjuan = (TextView)view1.findViewById(R.id.hotel_daijinjuan);
        RelativeLayout hotelDaijinjuanRl = (RelativeLayout)view1.findViewById(R.id.hotel_daijinjuan_rl);
        // 关弹窗
        ImageView price_close = (ImageView) view1.findViewById(R.id.hotel_price_close);
        price_close.setOnClickListener(v -> popupWindow.dismiss());

        // 数据
        HotelPriceListAdapter adapter = new HotelPriceListAdapter(activity, items, roomInfoBean.getRoom_nums() + "");
        ViewGroup.LayoutParams params = lv.getLayoutParams();
        // Eight or more items fix the list at 240dp (8 rows of 30dp), so a long list scrolls
        // inside the popup. For example, 12 items show 8 rows, while 5 items wrap to their own
        // height.
        if (adapter.getCount() >= 8) {
            params.height = DensityUtil.dip2px(activity, 30f * 8);
        } else {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // 设置适配器
        lv.setAdapter(adapter);
        // The welfare amount is shown as a deduction and is subtracted again in the total below.
        hotelWelfare.setText("- ¥" + roomInfoBean.getWelfare_price());
        Log.e("HotelPopUtil", "daijinjuanAmout:" + daijinjuanAmout);
        // The voucher row appears only when the amount is not exactly 0. A value of 0.0 hides it,
        // and any other value, even a negative one, shows it.
        if (daijinjuanAmout == 0) {
            hotelDaijinjuanRl.setVisibility(View.GONE);
        } else {
            hotelDaijinjuanRl.setVisibility(View.VISIBLE);
            hotelDaijinjuan.setText("- ¥" + StringUtils.formatPrice(daijinjuanAmout));
        }

        // The total is rooms × unit price − welfare − voucher. For example, 2 × 300 − 20 − 50 =
        // 530. Because daijinjuanAmout is a double, the result prints as "¥530.0".
        totalPrice.setText("¥" + (roomInfoBean.getRoom_nums() * roomInfoBean.getTotal_price() - roomInfoBean.getWelfare_price() - daijinjuanAmout));

        int height1 = view.getMeasuredHeight();
        // The content is measured with UNSPECIFIED specs before it is shown, so its natural height
        // is known for placing the popup.
        view1.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int height = view1.getMeasuredHeight();
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        // 设置屏幕透明度，1为完全不透明，0为完全透明。
        setWindowAlpha(activity, 0.5f);
        // 设置显示隐藏监听
        popupWindow.setOnDismissListener(() -> {
            // 当popWindow消失的时候把背景透明度调回来
            setWindowAlpha(activity, 1f);
        });
        // x is the anchor's horizontal centre, and y is the anchor's top minus the popup height,
        // so the popup's bottom edge meets the anchor's top. For example, an anchor at (0, 1800)
        // that is 1080 wide, with a popup 600 high, gives (540, 1200).
        int i = location[0] + view.getWidth() / 2;
        int j = location[1] - height;
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, i, j);
        // GrowingIO 统计
        if (VdsAgent.isRightClass("android/widget/PopupWindow", "showAtLocation", "(Landroid/view/View;III)V",
                "android/widget/PopupWindow")) {
            // Called only when VdsAgent confirms the class and signature, and it passes the same
            // coordinates used for the real show call.
            VdsAgent.showAtLocation(popupWindow, view, Gravity.NO_GRAVITY, i, j);
        }
    }

    /**
     * 酒店明细价格框
     * 显示价格弹窗
     */
    public static void showOrderPricePopup(final Activity activity, View view, HotelPriceInfoBean roomInfoBean, List<HotelOrderInfoBean.DataBean.ServiceOrderBean.OrderItemsBean> items) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // 窗口的宽度
        int windowsWidth = wm.getDefaultDisplay().getWidth();

        // 利用layoutInflater获得View
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view1 = layoutInflater.inflate(R.layout.dialog_hotel_info_layout_order, null);
        // Same construction as showPricePopup but with the order layout, which has no welfare or
        // voucher rows.
        final PopupWindow popupWindow = new PopupWindow(view1, windowsWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        // 可按回退键
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // 关联ListView
        ListView lv = (ListView) view1.findViewById(R.id.hotel_price_lv);
        TextView totalPrice = (TextView) view1.findViewById(R.id.total_price);
        // 关弹窗
        ImageView price_close = (ImageView) view1.findViewById(R.id.hotel_price_close);
        price_close.setOnClickListener(v -> popupWindow.dismiss());

        // 数据
        HotelPriceListAdapter adapter = new HotelPriceListAdapter(activity, items, roomInfoBean.getRoom_nums() + "");
        ViewGroup.LayoutParams params = lv.getLayoutParams();
        // Same 8-row cap as in showPricePopup: 8 or more items fix the list at 240dp.
        if (adapter.getCount() >= 8) {
            params.height = DensityUtil.dip2px(activity, 30f * 8);
        } else {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // 设置适配器
        lv.setAdapter(adapter);
        // The welfare price is still subtracted even though it is not displayed here. For example,
        // 2 × 300 − 20 gives 580, with no voucher term.
        totalPrice.setText("¥" + (roomInfoBean.getRoom_nums() * roomInfoBean.getTotal_price() - roomInfoBean.getWelfare_price()));

        int height1 = view.getMeasuredHeight();
        view1.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int height = view1.getMeasuredHeight();
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        // 设置屏幕透明度，1为完全不透明，0为完全透明。
        setWindowAlpha(activity, 0.5f);
        // 设置显示隐藏监听
        popupWindow.setOnDismissListener(() -> {
            // 当popWindow消失的时候把背景透明度调回来
            setWindowAlpha(activity, 1f);
        });
        // Same placement rule as showPricePopup: centred horizontally on the anchor, with the
        // popup's bottom at the anchor's top.
        int i = location[0] + view.getWidth() / 2;
        int j = location[1] - height;
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, i, j);
        // GrowingIO 统计
        if (VdsAgent.isRightClass("android/widget/PopupWindow", "showAtLocation", "(Landroid/view/View;III)V",
                "android/widget/PopupWindow")) {
            VdsAgent.showAtLocation(popupWindow, view, Gravity.NO_GRAVITY, i, j);
        }

    }

    public static void setWindowAlpha(Activity activity, float alpha) {
        // Changes the opacity of the whole activity window. The price popups call this with 0.5
        // before showing and with 1 from their dismiss listeners, so every popup must pair the two
        // calls or the screen stays dimmed.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        // The dim-behind flag is added on every call and is never cleared here, even when alpha is
        // restored to 1.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(lp);
    }

    /**
     * 打电话
     */
    public static void callHotelPhone(Activity activity) {
            // There are three outcomes: a settings redirect, a runtime permission request with
            // request code 1 (answered in the activity's onRequestPermissionsResult), or an
            // immediate call. Only the granted branch dials from within this method.
            int hasCallPhonePermission = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CALL_PHONE);
            if (hasCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
                //判断是否需要显示权限描述界面
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.CALL_PHONE)) {
                    //提示用户授予权限
                    ToastUtils.show(activity, "拨打电话请授权");

                    // When a rationale is due, the app's system detail settings page is opened
                    // instead of requesting again, so the user can grant the permission there.
                    Intent localIntent = new Intent();
                    //直接跳到系统设置权限来界面
                    localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    localIntent.setData(Uri.fromParts("package", DeviceUtils.getPackageName(activity), null));
                    activity.startActivity(localIntent);
                } else {
                    //请求授予权限
                    ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.CALL_PHONE}, 1);
                }
            } else {
                //拨打电话
                DeviceUtils.callPhone(activity, "400 000 0000");
            }
    }

    /**
     * 显示房间详情
     */
    public static void showRoomTypeDialog(final Context context, HotelDetailBean.DataBean.RoomsBean roomsBean, final HotelDetailBean.DataBean.RoomsBean.ProductsBean productsBean, boolean isHiddenButton) {
        // Width is set to match the parent (-1) and height to wrap content (-2), with the
        // FullScreenDialog style.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.FullScreenDialog);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setLayout(-1, -2);

        View view = View.inflate(context, R.layout.dialog_hotel_room_type, null);
        TextView hotel_room_floor = (TextView) view.findViewById(R.id.hotel_room_floor);
        TextView hotel_room_order_rule = (TextView) view.findViewById(R.id.hotel_room_order_rule);
        LinearLayout ll_yudingxuzhi = (LinearLayout)view.findViewById(R.id.ll_yudingxuzhi);
        TextView hotel_room_envir = (TextView) view.findViewById(R.id.hotel_room_envir);// 房间面积
        TextView hotel_room_bedtype = (TextView) view.findViewById(R.id.hotel_room_bedtype);// 床型
        TextView hotel_room_breakfast = (TextView) view.findViewById(R.id.hotel_room_breakfast);// 早餐
        TextView hotel_room_facility = (TextView) view.findViewById(R.id.hotel_room_facility);// 房间设施
        TextView hotel_room_cancel_rule = (TextView) view.findViewById(R.id.hotel_room_cancel_rule);// 取消规则
        TextView hotel_room_amount = (TextView) view.findViewById(R.id.hotel_room_amount);// 房间金额
        TextView hotel_room_msg_txt = (TextView) view.findViewById(R.id.hotel_room_msg_txt);// 房间预定
        ImageView hotel_room_img = (ImageView) view.findViewById(R.id.hotel_room_img);// 房间图片

        ImageView hotel_room_back = (ImageView) view.findViewById(R.id.hotel_room_back);// 酒店详细
        TextBorderView hotel_room_order_btn = (TextBorderView) view.findViewById(R.id.hotel_room_order_btn);// 在线预定

        hotel_room_floor.setText(roomsBean.getFloor());

        // A non-timely (application) room always shows the notice section with the fixed
        // confirmation text. If a booking notice exists, it is listed first as item 1.
        if (!productsBean.isTimely()) {
            ll_yudingxuzhi.setVisibility(View.VISIBLE);
            if (!StringUtils.isEmpty(productsBean.getBooking_notice())) {
                hotel_room_order_rule.setText("1." + productsBean.getBooking_notice()+"\n2.该房为申请房：预订后需要供应商再次确认能否订房成功，确认时间一旦超过2小时，平台将自动取消该订单并退款，取消后建议您预订其他酒店");
            } else {
                hotel_room_order_rule.setText("该房为申请房：预订后需要供应商再次确认能否订房成功，确认时间一旦超过2小时，平台将自动取消该订单并退款，取消后建议您预订其他酒店");
            }
        } else {
            // A timely room shows the section only when a booking notice is present, and shows
            // that notice on its own.
            if (StringUtils.isEmpty(productsBean.getBooking_notice())) {
                ll_yudingxuzhi.setVisibility(View.GONE);
            } else {
                ll_yudingxuzhi.setVisibility(View.VISIBLE);
                hotel_room_order_rule.setText(productsBean.getBooking_notice());
            }
        }


        hotel_room_envir.setText(HotelDisplayFormatter.describeRoomArea(roomsBean));

        // Bed, meal, price, cancellation, network and the book button's state are all derived from
        // the product through HotelDisplayFormatter. When productsBean is null, these views keep
        // their layout defaults.
        if (productsBean != null) {
            hotel_room_bedtype.setText(productsBean.getBed_type());
            hotel_room_breakfast.setText(productsBean.getMeal());
            hotel_room_amount.setText(productsBean.getPrice() + "");
            hotel_room_cancel_rule.setText(HotelDisplayFormatter.describePlanCancelPolicy(productsBean.getPlans()));
            hotel_room_msg_txt.setText(HotelDisplayFormatter.describeMealAndBed(productsBean) + HotelDisplayFormatter.describeCancelStatus(productsBean) + " 立即确认");
            hotel_room_facility.setText(HotelDisplayFormatter.describeNetwork(productsBean));

            // The book button's enabled look follows the available room count computed from the
            // product.
            HotelDisplayFormatter.setBookButtonState(hotel_room_order_btn, HotelDisplayFormatter.getAvailableRoomCount(productsBean));
        }

        hotel_room_back.setOnClickListener(v -> dialog.dismiss());

        // isHiddenButton only removes the button. Its click listener is still attached below.
        if (isHiddenButton) {
            hotel_room_order_btn.setVisibility(View.GONE);
        } else {
            hotel_room_order_btn.setVisibility(View.VISIBLE);
        }
        // Tapping book requires the context to be a HotelDetailActivity, because of the cast. The
        // dialog closes after bookRoom is called.
        hotel_room_order_btn.setOnClickListener(v -> {
            ((HotelDetailActivity) context).bookRoom(roomsBean, productsBean);
            dialog.dismiss();
        });
        dialog.show();
        // GrowingIO 统计
        boolean tracked = false;
        // The tracked flag stops checking after the first matching VdsAgent class, so at most one
        // tracking call is made per show.
        if (VdsAgent.isRightClass("android/app/AlertDialog", "show", "()V", "android/app/Dialog")) {
            VdsAgent.showDialog(dialog);
            tracked = true;
        }
        if (!tracked && VdsAgent.isRightClass("android/app/AlertDialog", "show", "()V", "android/widget/Toast")) {
            VdsAgent.showToast((Toast) (Object) dialog);
            tracked = true;
        }
        if (!tracked && VdsAgent.isRightClass("android/app/AlertDialog", "show", "()V", "android/app/TimePickerDialog")) {
            VdsAgent.showDialog((TimePickerDialog) dialog);
            tracked = true;
        }
        if (!tracked && VdsAgent.isRightClass("android/app/AlertDialog", "show", "()V", "android/widget/PopupMenu")) {
            VdsAgent.showPopupMenu((PopupMenu) (Object) dialog);
        }

        // Because the dialog is not cancelable, back presses and outside taps are ignored, and
        // only the back image or the book button closes it.
        dialog.setCancelable(false);
        // The inflated layout is set after show(), replacing the AlertDialog's default content, so
        // the custom view is what appears.
        dialog.setContentView(view);
    }


}
