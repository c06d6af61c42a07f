/*
 * Shows a car order that is under way: driver card, wait time, a driving route on the map, and the
 * cancel, safety, emergency-help and share actions. onCreate loads the order, and loadOrder keeps
 * polling through the handler, every 10 s after a good answer and every 2 s after an empty answer
 * or an error. Each answer refreshes the driver info and then updateOrderState, which either
 * leaves for another screen or calls requestRoute. requestRoute posts
 * MSG_SIMULATE_DRIVER_LOCATION, and its search result comes back as MSG_REQUEST_ROUTE to draw the
 * line and driver marker. The route duration and distance stored there feed the cancel prompt, and
 * clearMessages with the tag cancel in onDestroy stop the loop.
 */
package com.elrevex.enterprisehouse100.car.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.MyWebActivityKT;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.bean.Location.Location;
import com.elrevex.enterprisehouse100.car.bean.CarCancel;
import com.elrevex.enterprisehouse100.car.bean.CarDiDiCenter;
import com.elrevex.enterprisehouse100.car.bean.CarDiDiShare;
import com.elrevex.enterprisehouse100.car.bean.LatngUtil;
import com.elrevex.enterprisehouse100.car.bean.order.CarOrder;
import com.elrevex.enterprisehouse100.car.bean.order.ServiceOrder;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.dialog.ShareDialog;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.util.DeviceUtils;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.ImageOptions;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.GifView;
import com.elrevex.enterprisehouse100.view.TextBorderView;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;
import com.tencent.lbssearch.TencentSearch;
import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.param.DrivingParam;
import com.tencent.lbssearch.object.result.DrivingResultObject;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * 用车中页面
 */
public class CarProcessActivity extends BaseCarNewActivity implements View.OnClickListener {
    /**
     * Request tags: each one is attached to one kind of request, and orderInfoTag is the one
     * onDestroy cancels so a pending order poll ends with the screen.
     */
    public final String orderInfoTag = getClass().getSimpleName() + "_get_order_info";
    public final String didiCenterTag = getClass().getSimpleName() + "_didi_center";
    public final String didiShareTag = getClass().getSimpleName() + "_didi_share";

    private ToolbarHelper toolbarHelper;

    private View useTimeLayout;  //时间轴布局
    private TextView cancelView;

    private TextView didiTipView;  //滴滴提示View
    private String orderNo; //订单号
    /**
     * Written by the safety and help clicks and read later, inside the async list callback and in
     * openCenter, so it must be set before the location or request starts.
     */
    private int centerType = 1; //1 安全中心，2 紧急求助

    private CarOrder carOrder;
    /**
     * Filled only by the MSG_REQUEST_ROUTE handler; until the first route arrives the cancel
     * prompt shows 0 for the duration and "0" for the distance.
     */
    private int routeDuration; //路线预计到达时间
    private String routeDistanceText; //路线距离
    /**
     * Created on the first successful share request and reused after that.
     */
    private ShareDialog shareDialog;  //分享对话框

    /*记数器、纬度、经度*/
    int counter = 0;
    double[] lats = new double[]{31.247401, 31.254707, 31.263108, 31.267950, 31.273563, 31.278037, 31.281705, 31.286510, 31.289223, 31.293074, 31.294743, 31.298978};
    double[] lngs = new double[]{121.455716, 121.463728, 121.460166, 121.457934, 121.454244, 121.452484, 121.451883, 121.451626, 121.450939, 121.451540, 121.458385, 121.457548};
    private LatLng pickupLatLng; //上车地点坐标


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_process);
        disableSwipeBack();
        // The order number from the intent is the first value used; updateDriverInfo later
        // replaces it with the loaded order's own number.
        orderNo = getIntent().getStringExtra("order_no");

        // Pickup point passed in by the caller. It is only used to centre the map once it has
        // loaded, and may be null.
        pickupLatLng = (LatLng) getIntent().getExtras().get("Latlng_from");

        // Sets up views, listeners and the map before the first request, because the order
        // callbacks write into these views.
        onResetClicked();
        // The loading dialog is hidden in loadOrder's onFinish, which runs after success or error.
        showLoadingDialog();
        loadOrder();
    }

    @Override
    protected boolean isLocationRequired() {
        // Returns false. Location is asked for here only through locateWithRetries, when an order
        // with source "didi" opens the safety or help page.
        return false;
    }

    /**
     * 初始化视图
     */
    private void onResetClicked() {
        // The toolbar starts with an empty title; updateDriverInfo sets it to the order's state
        // name.
        toolbarHelper = new ToolbarHelper(this);
        toolbarHelper.setTitle("", this);
        didiTipView = (TextView) findViewById(R.id.car_process_tv_didi_tip);
        useTimeLayout = findViewById(R.id.car_process_rl_use_time); //时间轴
        cancelView = (TextView) findViewById(R.id.car_process_tv_cancle);
        //取消用车
        cancelView.setOnClickListener(this);
        //安全中心
        findViewById(R.id.car_process_tv_safe).setOnClickListener(this);
        //紧急求助
        findViewById(R.id.car_process_tv_police).setOnClickListener(this);
        //我要分享
        findViewById(R.id.car_process_tv_share).setOnClickListener(this);


        MapView mapView = (MapView) findViewById(R.id.car_process_mv_map);
        initMap(mapView);

        // The camera moves only after the map reports it has loaded, so a move requested earlier
        // is not lost.
        tencentMap.setOnMapLoadedCallback(new TencentMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                if (pickupLatLng != null) {
                    moveToLocation(pickupLatLng.latitude, pickupLatLng.longitude);
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Every action except the toolbar back button reads carOrder, so taps are ignored until
        // the first order load has filled it.
        if (v.getId() != com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left && carOrder == null) {
            return;
        }


        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left://返回
                finish();
                break;
            // The phone button gets this listener only in updateDriverInfo, after an order has
            // loaded.
            case R.id.car_process_iv_drive_phone:
                if (StringUtils.isNotEmpty(carOrder.service_order.driver_phone)) {
                    Intent phoneIntent = new Intent();
                    phoneIntent.setAction(Intent.ACTION_DIAL);
                    Uri data = Uri.parse("" + carOrder.service_order.driver_phone);
                    phoneIntent.setData(data);
                    startActivity(phoneIntent);
                } else {
                    ToastUtils.show(this, "");
                }
                break;
            case R.id.car_process_tv_cancle:  //取消用车
                cancelOrder(false);
                break;

            case R.id.car_process_tv_police: //紧急求助
                // The type is stored first because the location and network steps that follow are
                // async and read it later.
                centerType = 2;
                // For source "didi" a location is obtained first, and onLocationResult goes on to
                // fetch the provider's page list. Other sources open the local fallback page at
                // once.
                if ("didi".equals(carOrder.service_order.source)) {
                    permissionManager.locateWithRetries(100, 5);
                } else {
                    openCenter(null);
                }
                break;
            case R.id.car_process_tv_safe:  //安全中心
                centerType = 1;
                if ("didi".equals(carOrder.service_order.source)) {
                    permissionManager.locateWithRetries(100, 5);
                } else {
                    openCenter(null);
                }
                break;
            case R.id.car_process_tv_share:  //我要分享
                showShareDialog(); //展示对话框
                break;

        }


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When a result for request code 100 comes back OK, location is retried the same way the
        // safety and help clicks start it.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            permissionManager.locateWithRetries(100, 5);
        }
    }

    @Override
    public void onLocationResult(Location lastLocation, int state) {
        super.onLocationResult(lastLocation, state);
        // A state of 0 stores the new fix. Otherwise the coordinates from an earlier call stay in
        // use, because these fields persist.
        if (state == 0) {
            userLatitude = lastLocation.Latitude;
            userLongitude = lastLocation.Longitude;
        }

        // Both coordinates must be positive to count as a fix. Zero, the starting value, sends the
        // user to the local fallback page after a toast.
        if (userLatitude > 0 && userLongitude > 0) {
            releaseVelocityTracker();
        } else {
            ToastUtils.show(this, "");
            openCenter(null);
        }
    }


    private double userLatitude; //用户纬度
    private double userLongitude; //用户经度


    /**
     * 请求滴滴安全中心、紧急求助信息
     */
    private void releaseVelocityTracker() {
        GetRequest request = RequestFactory.get(
                ApiUrls.taxiSafetyConvoyUrl(orderNo, userLatitude, userLongitude)
        ).tag(didiCenterTag);
        request.execute(new DialogCallback<ResultResponse<List<CarDiDiCenter>>>(this) {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<List<CarDiDiCenter>>> response) {
                List<CarDiDiCenter> centerList = response.body().data;
                CarDiDiCenter center = null;
                // A null list or no matching entry leaves center null, so openCenter falls back to
                // the local page. An HTTP error only shows the exception message and opens
                // nothing.
                if (centerList != null) {
                    for (int i = 0; i < centerList.size(); i++) {
                        if ((centerType == 1 && "safety_center".equals(centerList.get(i).type))
                                || (centerType == 2 && "emergency_help".equals(centerList.get(i).type))) {
                            center = centerList.get(i);
                            break;
                        }
                    }
                }
                openCenter(center);
            }

            @Override
            public void onError(HttpResponse<ResultResponse<List<CarDiDiCenter>>> response) {
                ToastUtils.show(CarProcessActivity.this, response.getException().getMessage());
            }
        });
    }

    /**
     * A non-null center opens its url in the web activity with its name as the title. A null
     * center opens CarSafeActivity for type 1, or CarSafeCallActivity with the current order for
     * type 2.
     */
    private void openCenter(CarDiDiCenter center) {
        if (center != null) {
            startActivity(new Intent(this, MyWebActivityKT.class)
                    .putExtra("isDidi", true)
                    .putExtra("hasTitle", true)
                    .putExtra("order_no", orderNo)
                    .putExtra("title", center.name)
                    .putExtra("url", center.url));
        } else {
            if (centerType == 1) {
                startActivity(new Intent(this, CarSafeActivity.class));
            } else {
                startActivity(
                        new Intent(this, CarSafeCallActivity.class)
                                .putExtra("order", carOrder)
                );
            }

        }
    }

    /**
     * Asks the server for the trip share link every time it is called, then shows the dialog with
     * that link.
     */
    private void showShareDialog() {
        GetRequest request = RequestFactory.get(
                ApiUrls.taxiTripShareUrl(orderNo)
        ).tag(didiShareTag);
        request.execute(new DialogCallback<ResultResponse<CarDiDiShare>>(this) {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<CarDiDiShare>> response) {
                CarDiDiShare diDiShare = response.body().data;
                // The first call builds the dialog with the url only. Later calls reuse the same
                // dialog and pass the url with a fixed title and description.
                if (shareDialog == null) {
                    shareDialog = new ShareDialog(CarProcessActivity.this, diDiShare.share_url);
                } else {
                    shareDialog.setShareData(diDiShare.share_url, "我正在使用企业管家用车", "快速，低价，多供应商服务，让你轻松叫到车");
                }
                shareDialog.show();
            }

            @Override
            public void onError(HttpResponse<ResultResponse<CarDiDiShare>> response) {
                ToastUtils.show(CarProcessActivity.this, response.getException().getMessage());
            }
        });
    }

    /**
     * Two-step cancel. With confirm false, the user first sees the current route distance and
     * duration, and agreeing sends requestCancel with confirm false. If the server answers with a
     * fee, a second prompt shows it, and agreeing calls this method with confirm true, which skips
     * the first prompt and sends the cancel request again with confirm true.
     */
    private void cancelOrder(final boolean confirm) {
        if (!confirm) {
            DialogUtils.showConfirmDialog(this, R.mipmap.car_wait_icon_cancle_tip_1,
                    ""
                            + (StringUtils.isEmpty(routeDistanceText) ? "0" : routeDistanceText)
                            + ""
                            + routeDuration
                            + "分钟后可到达，建议您在等等",
                    "", "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            requestCancel("", confirm);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );
        } else {
            requestCancel("", confirm);
        }
    }

    /**
     * The device IP and device id go with the request, with "unknown" when either helper returns
     * an empty value. The request is tagged with the activity itself.
     */
    private void requestCancel(String cancelReason, final boolean confirm) {
        GetRequest request = RequestFactory.get(
                ApiUrls.taxiCancelUrl(orderNo, cancelReason, confirm)
        ).tag(this)
                .params("device_ip", StringUtils.isEmpty(DeviceUtils.getLocalIpAddress()) ? "unknown" : DeviceUtils.getLocalIpAddress())
                .params("device_uuid", StringUtils.isEmpty(DeviceUtils.getDeviceId(this)) ? "unknown" : DeviceUtils.getDeviceId(this));
        request.execute(new DialogCallback<ResultResponse<CarCancel>>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<CarCancel>> response) {
                // A missing result or a cost of 0 counts as cancelled. So does any answer to a
                // confirmed request. Only a fee on an unconfirmed request leads to the fee prompt.
                if (response.body().data == null || (response.body().data != null && response.body().data.cost == 0)) {
                    onCancelSuccess();
                } else if (confirm) {
                    onCancelSuccess();
                } else {
                    DialogUtils.showConfirmDialog(CarProcessActivity.this, "" + StringUtils.formatPrice(response.body().data.cost) + "", "", "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            cancelOrder(true);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<CarCancel>> response) {
                ToastUtils.show(CarProcessActivity.this, response.getException().getMessage());
            }
        });
    }

    /*取消成功*/
    private void onCancelSuccess() {
        // Orders with source "taxi" or "dida" get the warning about the cancel limit; all others
        // get the plain success toast.
        if (carOrder != null && ("taxi".equals(carOrder.service_order.source) || "dida".equals(carOrder.service_order.source))) {
            ToastUtils.show(this, "如近期取消次数超过3次，将禁用出租车服务24小时");
        } else {
            ToastUtils.show(this, "取消订单成功");
        }
        // An order with an empty approve_id returns to the car home screen. In both cases this
        // activity finishes.
        if (StringUtils.isEmpty(carOrder.approve_id)) {
            startActivity(new Intent(this, CarHomeActivity.class));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the queued messages ends the reload and route loop, which would otherwise keep
        // running on this handler.
        clearMessages();  //清除信息
        RequestFactory.getInstance().cancelTag(orderInfoTag);


    }

    /**
     * Message codes for the handler: reload the order, run the route search, and deliver the route
     * search result.
     */
    static final int MSG_RELOAD_ORDER_INFO = 5;
    static final int MSG_SIMULATE_DRIVER_LOCATION = 10;
    static final int MSG_REQUEST_ROUTE = 30;

    /*清除所有待发的消息*/
    private void clearMessages() {
        // Also removes messages with code 0, which none of the code above posts.
        handler.removeMessages(0);
        handler.removeMessages(MSG_RELOAD_ORDER_INFO);
        handler.removeMessages(MSG_SIMULATE_DRIVER_LOCATION);
        handler.removeMessages(MSG_REQUEST_ROUTE);

    }

    /*加载订单详情*/
    private void loadOrder() {
        // The order detail request carries the order number and a true flag, and uses orderInfoTag
        // so onDestroy can cancel it.
        GetRequest request = RequestFactory.get(
                ApiUrls.taxiDetailUrl(true, orderNo)
        ).tag(orderInfoTag); //网络请求
        request.execute(new DialogCallback<ResultResponse<CarOrder>>(this) {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<CarOrder>> response) {
                carOrder = response.body().data;
                // A null order is retried after 2 s. A loaded order refreshes the screen and then
                // schedules the next poll 10 s later, so the poll repeats until messages are
                // cleared or the activity is finishing.
                if (carOrder == null) {
                    handler.sendEmptyMessageDelayed(MSG_RELOAD_ORDER_INFO, 2000);
                } else {
                    updateDriverInfo();
                    updateOrderState();
                    handler.sendEmptyMessageDelayed(MSG_RELOAD_ORDER_INFO, 10000);
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<CarOrder>> response) {
                handler.sendEmptyMessageDelayed(MSG_RELOAD_ORDER_INFO, 2000);
            }

            @Override
            public void onFinish() {
                hideWaitDialog();
            }
        });

    }


    /**
     * Last non-zero driver position seen, kept so a later poll with zero coordinates can reuse it.
     */
    private double lastDriverLatitude;
    private double lastDriverLongitude;

    private void updateDriverInfo() {
        // Picks the driver position in order: fresh non-zero coordinates, then the last stored
        // ones, then the pickup point. The pickup fallback also shows a toast and removes any
        // route line drawn before.
        if (carOrder.service_order.dlat != 0 && carOrder.service_order.dlng != 0) {
            lastDriverLatitude = carOrder.service_order.dlat;
            lastDriverLongitude = carOrder.service_order.dlng;
        } else if (lastDriverLatitude != 0 && lastDriverLongitude != 0) {
            carOrder.service_order.dlat = lastDriverLatitude;
            carOrder.service_order.dlng = lastDriverLongitude;
        } else {
            carOrder.service_order.dlat = carOrder.service_order.flat;
            carOrder.service_order.dlng = carOrder.service_order.flng;

            ToastUtils.show(this, "司机坐标突然失踪，正为你努力找寻");

            if (routeLine != null) {
                routeLine.remove();
            }
        }
        // Centres the camera 0.00085 degrees of latitude south of the driver rather than on the
        // exact point.
        moveToLocation(carOrder.service_order.dlat - 0.00085, carOrder.service_order.dlng);
        orderNo = carOrder.no;
        toolbarHelper.titleView.setText(carOrder.state_name);

        // The share button is made visible only for orders with source "didi", and nothing here
        // hides it again.
        if ("didi".equals(carOrder.service_order.source)) {
            findViewById(R.id.car_process_tv_share)
                    .setVisibility(View.VISIBLE);
        }

        ImageView driverHeadView = (ImageView) findViewById(R.id.car_process_iv_drive_head);
        TextView driverNameView = (TextView) findViewById(R.id.car_process_tv_drive_name);
        TextBorderView driverCardView = (TextBorderView) findViewById(R.id.car_process_tv_driver_card);
        TextView driverTypeView = (TextView) findViewById(R.id.car_process_tv_drive_type);
        TextView driverPointView = (TextView) findViewById(R.id.car_process_tv_drive_point);
        TextView driverCountView = (TextView) findViewById(R.id.car_process_tv_drive_count);
        ImageView driverPhoneView = (ImageView) findViewById(R.id.car_process_iv_drive_phone);

        if (StringUtils.isNotEmpty(carOrder.service_order.driver_avatar)) {
            ImageLoader.getInstance().displayImage(carOrder.service_order.driver_avatar,
                    driverHeadView, ImageOptions.create(R.mipmap.car_proccess_icon_driver_head,
                            R.mipmap.car_proccess_icon_driver_head));
        }
        if (StringUtils.isNotEmpty(carOrder.service_order.driver_name)) {
            driverNameView.setText(carOrder.service_order.driver_name);
        }
        if (StringUtils.isNotEmpty(carOrder.service_order.driver_card)) {
            driverCardView.setText(carOrder.service_order.driver_card);
        }
        // Colour and model are joined with two spaces, and either part is left out when empty. For
        // example, colour "white" and type "sedan" give "white  sedan".
        StringBuffer carTypeString = new StringBuffer();
        if (StringUtils.isNotEmpty(carOrder.service_order.driver_car_color)) {
            carTypeString.append(carOrder.service_order.driver_car_color + "  ");
        }
        if (StringUtils.isNotEmpty(carOrder.service_order.driver_car_type)) {
            carTypeString.append(carOrder.service_order.driver_car_type);
        }
        driverTypeView.setText(carTypeString.toString());
        driverPointView.setText(StringUtils.formatLevel(carOrder.service_order.driver_level));
        if (StringUtils.isEmpty(carOrder.service_order.driver_order_count)) {
            driverCountView.setText("");
        } else {
            driverCountView.setText(carOrder.service_order.driver_order_count + "");
        }
        // The phone listener is attached on each poll; onClick dials only when a driver phone is
        // present.
        driverPhoneView.setOnClickListener(this);

        updateWaitTime();
    }

    /*更新等待时间*/
    private void updateWaitTime() {
        TextView timeView = (TextView) findViewById(R.id.car_process_tv_wait_time_minute);
        TextView timeUnitView = (TextView) findViewById(R.id.car_process_tv_wait_time_minute_unit);
        TextView timeViewSecond = (TextView) findViewById(R.id.car_process_tv_wait_time_second);
        TextView pointView = (TextView) findViewById(R.id.car_process_tv_wait_time_point);

        // Fills the wait-time block only while the point view is still empty and the time diff is
        // non-zero. After the first fill, later polls skip this as long as that text stays
        // non-empty.
        if (!StringUtils.isNotEmpty(pointView.getText().toString()) && carOrder.service_order.order_and_strive_time_diff != 0) {
            // The diff is treated as seconds: it is multiplied by 1000 for the millisecond helper,
            // while getSecondsPart takes it unchanged. A diff of 125 passes 125000 to the minute
            // helper.
            int timeMinute = DateUtils.getMinutesFromMillis(
                    (long) (carOrder.service_order.order_and_strive_time_diff * 1000), false);
            // When there are no whole minutes, the unit label is hidden as well as the number.
            if (timeMinute == 0) {
                timeUnitView.setVisibility(View.GONE);
                timeView.setText("");
            } else {
                timeUnitView.setVisibility(View.VISIBLE);
                timeView.setText("" + timeMinute);
            }
            int timeSecond = DateUtils.getSecondsPart(carOrder.service_order.order_and_strive_time_diff, false);
            timeViewSecond.setText(timeSecond == 0 ? "" : "" + timeSecond);
            pointView.setText(ServiceOrder.getRandom(carOrder.service_order.order_and_strive_time_diff));

            GifView gifView = (GifView) findViewById(R.id.car_process_gv_rockets);
            gifView.setMovieResource(R.drawable.car_process_icon_rockets);

            useTimeLayout.setVisibility(View.VISIBLE);
        }
    }

    //更新订单状态
    private boolean waitingTipShown = false;

    /**
     * Turns the order state into screen behaviour. Ended or invalid states leave for home, the
     * wait screen or the detail screen and finish. The states waiting, arrived and processing stay
     * here and refresh the route.
     */
    private void updateOrderState() {
        if ("didi".equals(carOrder.service_order.source) && didiTipView.getVisibility() == View.GONE) {
            didiTipView.setVisibility(View.VISIBLE);
        }

        // For a cancelled or timed-out order the queued messages are cleared first. The dialog's
        // button then goes home and finishes.
        if ("cancel".equals(carOrder.state)
                || "timeout".equals(carOrder.state)) {  //订单取消
            clearMessages();
            DialogUtils.showDialog(this, -1, "", "", false, false,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(CarProcessActivity.this, CarHomeActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
        } else if ("binvalid".equals(carOrder.state)) {
            startActivity(new Intent(this, CarHomeActivity.class));
            finish();
        } else if ("pending".equals(carOrder.state)) {  //叫车排队
            Intent intent = new Intent(this, CarWaitActivity.class);
            if (StringUtils.isEmpty(carOrder.service_order.call_together_no)) {
                intent.putExtra("order_no", carOrder.no);
            } else {
                intent.putExtra("order_no", carOrder.service_order.call_together_no);
            }
            startActivity(intent);
            finish();
        } else if ("pending_pay".equals(carOrder.state) || "completed".equals(carOrder.state)) {
            Intent intent = new Intent(this, CarOrderDetailActivityKT.class);
            intent.putExtra("from_process", true);
            intent.putExtra("order_no", orderNo);
            startActivity(intent);
            finish();
        } else if ("waiting".equals(carOrder.state)) {
            // The flag shows the driver-coming toast only on the first poll in the waiting state,
            // even though the route is refreshed on every poll.
            if (!waitingTipShown) {
                waitingTipShown = true;
                ToastUtils.show(this, "司机正在赶来，已为您预估接驾路线");
            }
            cancelView.setVisibility(View.VISIBLE);
            requestRoute();  //路径规划
        } else if ("arrived".equals(carOrder.state)) {
            cancelView.setVisibility(View.VISIBLE);
            requestRoute();  //路径规划

        } else if ("processing".equals(carOrder.state)) {//行程中
            // While the trip is in progress, cancel is no longer offered and the wait-time layout
            // is hidden.
            cancelView.setVisibility(View.GONE);
            findViewById(R.id.car_process_rl_use_time).setVisibility(View.GONE);
            requestRoute();  //路径规划
        }
    }

    //发送请求 路径规划
    private TencentSearch tencentSearch;
    private DrivingParam drivingParam;

    /**
     * Builds the search client and parameters once and reuses them, updating only the endpoints
     * each poll. The start is the driver position; the end is the destination (tlat/tlng) while
     * processing, and the pickup point (flat/flng) otherwise. Coordinates are narrowed to float
     * for the search Location.
     */
    private void requestRoute() {
        if (tencentSearch == null) {
            tencentSearch = new TencentSearch(this);
        }

        if (drivingParam == null) {
            drivingParam = new DrivingParam();
        }

        drivingParam.from(new com.tencent.lbssearch.object.Location((float) carOrder.service_order.dlat, (float) carOrder.service_order.dlng));

        if ("processing".equals(carOrder.state)) {
            drivingParam.to(new com.tencent.lbssearch.object.Location((float) carOrder.service_order.tlat, (float) carOrder.service_order.tlng));
        } else {
            drivingParam.to(new com.tencent.lbssearch.object.Location((float) carOrder.service_order.flat, (float) carOrder.service_order.flng));
        }

        drawEndpointMarker();

        // The search itself runs from the handler, through MSG_SIMULATE_DRIVER_LOCATION and
        // routeRunnable.
        handler.sendEmptyMessage(MSG_SIMULATE_DRIVER_LOCATION);
    }

    /**
     * Starts the async driving search. A non-null success result is handed back as
     * MSG_REQUEST_ROUTE, so drawing goes through handleMessage's lifecycle check.
     */
    private Runnable routeRunnable = new Runnable() {
        @Override
        public void run() {
            tencentSearch.getDirection(drivingParam, new HttpResponseListener() {
                @Override
                public void onSuccess(int i, BaseObject baseObject) {
                    if (baseObject != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = MSG_REQUEST_ROUTE;
                        msg.obj = baseObject;
                        handler.sendMessage(msg);
                    }
                }

                @Override
                public void onFailure(int i, String s, Throwable throwable) {

                }
            });
        }
    };


    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Drops every message once the activity is destroyed or finishing, so late polls or
            // route results never touch a closed screen.
            if (isDestroyed() || isFinishing() || getFragmentManager().isDestroyed()) {
                return;
            }

            switch (msg.what) {
                case MSG_REQUEST_ROUTE: {
                    DrivingResultObject resultObject = (DrivingResultObject) msg.obj;
                    if (resultObject != null && resultObject.result != null) {
                        // Only the first route is used, both for the line and for the duration and
                        // distance kept for the cancel prompt.
                        List<DrivingResultObject.Route> routes = resultObject.result.routes;
                        if (routes != null && routes.size() > 0) {
                            drawRoutePolyline(routes.get(0).polyline);
                            DrivingResultObject.Route route = resultObject.result.routes.get(0);

                            routeDuration = (int) route.duration;
                            // Distance is divided by 1000 for the kilometre label and formatted
                            // with 1 as the second argument. For example, 2345 becomes 2.345
                            // before formatting.
                            routeDistanceText = StringUtils.formatPrice(route.distance / 1000.0F, 1);
                            showDriverMarker("" + routeDistanceText + "公里\n预计行驶" + routeDuration + "", routes.get(0).polyline);
                        }
                    }
                }

                break;
                case MSG_SIMULATE_DRIVER_LOCATION:
                    routeRunnable.run();
                    break;
                case MSG_RELOAD_ORDER_INFO:
                    loadOrder();
                    break;
            }

        }
    };

    /*绘制行驶路径*/
    private void drawRoutePolyline(List<com.tencent.lbssearch.object.Location> polyline) {
        // Turns the search SDK's Location points into map LatLng points; a null or empty polyline
        // draws nothing.
        if (polyline != null && polyline.size() > 0) {
            List<LatLng> latLngList = new ArrayList<>();
            for (int i = 0; i < polyline.size(); i++) {
                latLngList.add(new LatLng(polyline.get(i).lat, polyline.get(i).lng));
            }
            showRoute(latLngList);
        }
    }

    private View driverMarkerView;

    /*起点或终点标志*/
    private void drawEndpointMarker() {
        // The marker is the destination while the trip is in progress, otherwise the pickup point,
        // matching the route end chosen in requestRoute.
        if ("processing".equals(carOrder.state)) {
            showCarMarker(carOrder.service_order.tlat, carOrder.service_order.tlng, R.mipmap.car_icon_process_tag_end);
        } else {
            showCarMarker(carOrder.service_order.flat, carOrder.service_order.flng, R.mipmap.car_icon_process_tag_start);
        }
    }

    private void showDriverMarker(String message, List<com.tencent.lbssearch.object.Location> polyline) {
        // A new marker view is inflated on every route result, carrying the distance and time
        // text.
        driverMarkerView = LayoutInflater.from(CarProcessActivity.this).inflate(R.layout.layout_driver_location_view, null);
        ((TextView) driverMarkerView.findViewById(R.id.car_process_tv_driver_marker)).setText(message);
        ImageView carIcon = (ImageView) driverMarkerView.findViewById(R.id.car_process_iv_driver_car);

        // The car icon is rotated by getAngle1 from the first two route points; with fewer than
        // two points it stays at 0.
        if (polyline != null && polyline.size() > 1) {
            double current = LatngUtil.getAngle1(polyline.get(0).lat, polyline.get(0).lng, polyline.get(1).lat, polyline.get(1).lng);
            carIcon.setRotation((float) current);
        } else {
            carIcon.setRotation(0);
        }
        // The marker goes at the driver position chosen in updateDriverInfo, which is also the
        // route's starting point.
        showLocationMarkerView(carOrder.service_order.dlat, carOrder.service_order.dlng, driverMarkerView);
    }
}
