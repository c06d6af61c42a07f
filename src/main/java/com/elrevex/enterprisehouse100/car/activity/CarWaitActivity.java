/*
 * Waiting screen after a ride request: it marks the pickup point on a map, shows a waiting timer
 * and polls the order until it leaves the pending state. One Handler drives both loops.
 * MSG_UPDATE_TIME re-posts itself every second to redraw the timer from startTime.
 * MSG_RELOAD_ORDER_INFO calls loadOrder, whose result either schedules the next poll in five
 * seconds or moves to another screen. Every terminal path calls clearMessages first, so neither
 * loop keeps running. Cancelling takes an unconfirmed request and, when the server reports a fee,
 * a second confirmed one.
 */
package com.elrevex.enterprisehouse100.car.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.car.bean.CarCancel;
import com.elrevex.enterprisehouse100.car.bean.order.CarOrder;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.util.DeviceUtils;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 等待司机接单：地图显示上车点，计时，每 5 秒查询一次订单。
 * 司机接单后进入 CarProcessActivity，订单取消或超时后回到用车首页。
 * order_no 为订单号（同时呼叫时为同时呼叫单号），Latlng_from 为上车点（可不传）。
 */
public class CarWaitActivity extends BaseCarNewActivity {

    /**
     * Tags attached to the detail and cancel requests, built from the class's simple name.
     */
    public final String orderInfoTag = getClass().getSimpleName() + "_get_order_info";
    public final String cancelTag = getClass().getSimpleName() + "_cancel_order";

    static final int MSG_RELOAD_ORDER_INFO = 5;
    static final int MSG_UPDATE_TIME = 10;

    private String orderNo;
    private LatLng pickupLatLng;
    private CarOrder carOrder;
    private TextView timeView;
    //开始等待的时间
    private long startTime;
    private boolean markerShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_wait);
        disableSwipeBack();
        orderNo = getIntent().getStringExtra("order_no");
        if (getIntent().getExtras() != null) {
            pickupLatLng = (LatLng) getIntent().getExtras().get("Latlng_from");
        }
        // Local clock as a fallback. updateOrderState replaces it with the order's creation time
        // when that parses, so the timer counts from when the order was placed.
        startTime = System.currentTimeMillis();

        new ToolbarHelper(this).setTitle("等待应答", this);
        timeView = (TextView) findViewById(R.id.car_wait_tv_time);
        findViewById(R.id.car_wait_tv_cancel).setOnClickListener(this);

        initMap((MapView) findViewById(R.id.car_wait_mv_map));
        // The pickup from the intent is drawn only once the map has loaded. Without it,
        // updateOrderState draws the order's own pickup instead.
        tencentMap.setOnMapLoadedCallback(new TencentMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                if (pickupLatLng != null) {
                    showPickup(pickupLatLng.latitude, pickupLatLng.longitude);
                }
            }
        });

        handler.sendEmptyMessage(MSG_UPDATE_TIME);
        loadOrder();
    }

    @Override
    protected boolean isLocationRequired() {
        return false;
    }

    private void showPickup(double lat, double lng) {
        // Set first so later polls neither move the camera again nor add another marker.
        markerShown = true;
        moveToLocation(lat, lng);
        showLocationMarker(lat, lng, R.mipmap.car_icon_process_tag_start);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            case R.id.car_wait_tv_cancel:
                confirmCancel();
                break;
            default:
                break;
        }
    }

    /*加载订单详情*/
    private void loadOrder() {
        GetRequest request = RequestFactory.get(ApiUrls.taxiDetailUrl(true, orderNo)).tag(orderInfoTag);
        request.execute(new DialogCallback<ResultResponse<CarOrder>>(this) {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<CarOrder>> response) {
                carOrder = response.body().data;
                // A missing order body is treated like an error: the order is queried again in
                // five seconds.
                if (carOrder == null) {
                    handler.sendEmptyMessageDelayed(MSG_RELOAD_ORDER_INFO, 5000);
                } else {
                    updateOrderState();
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<CarOrder>> response) {
                handler.sendEmptyMessageDelayed(MSG_RELOAD_ORDER_INFO, 5000);
            }
        });
    }

    private void updateOrderState() {
        // Draws the order's pickup only while no marker has been drawn, so this happens at most
        // once across polls.
        if (!markerShown && carOrder.service_order != null) {
            showPickup(carOrder.service_order.flat, carOrder.service_order.flng);
        }
        if (StringUtils.isNotEmpty(carOrder.created_at)) {
            try {
                // On a parse failure the previous startTime is kept.
                startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(carOrder.created_at).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        String state = carOrder.state;
        // Pending re-polls in five seconds. Waiting, arrived or processing hands over to the trip
        // screen, and pending_pay or completed opens the order detail. Any other state ends the
        // wait on this screen.
        if ("pending".equals(state)) {
            //仍在叫车
            handler.sendEmptyMessageDelayed(MSG_RELOAD_ORDER_INFO, 5000);
        } else if ("waiting".equals(state) || "arrived".equals(state) || "processing".equals(state)) {
            //司机已接单
            clearMessages();
            Intent intent = new Intent(this, CarProcessActivity.class);
            // Passes the number returned with the order rather than orderNo, together with the
            // intent's pickup, which may be null.
            intent.putExtra("order_no", carOrder.no);
            intent.putExtra("Latlng_from", pickupLatLng);
            startActivity(intent);
            finish();
        } else if ("pending_pay".equals(state) || "completed".equals(state)) {
            clearMessages();
            Intent intent = new Intent(this, CarOrderDetailActivityKT.class);
            intent.putExtra("from_process", true);
            intent.putExtra("order_no", carOrder.no);
            startActivity(intent);
            finish();
        } else {
            //cancel、timeout、binvalid
            clearMessages();
            // Only the cancel state gets the 'cancelled' text; every other remaining state shows
            // the no-driver message. The timer line is replaced with the state name.
            DialogUtils.showDialog(this, "cancel".equals(state) ? "订单已取消" : "附近暂无司机接单，请稍后重新叫车");
            timeView.setText(StringUtils.isEmpty(carOrder.state_name) ? "订单已结束" : carOrder.state_name);
            findViewById(R.id.car_wait_tv_cancel).setVisibility(View.GONE);
        }
    }

    private void confirmCancel() {
        DialogUtils.showConfirmDialog(this, "取消用车", "正在为您呼叫车辆，确定取消吗？", "再等等", "确定取消",
                null, new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        dialog.dismiss();
                        // The first attempt is unconfirmed, so the server can report a fee before
                        // the cancellation is accepted.
                        requestCancel(false);
                    }
                });
    }

    private void requestCancel(final boolean confirm) {
        // device_ip and device_uuid fall back to 'unknown' when their lookups return empty. Each
        // lookup is called twice: once for the test and once for the value.
        GetRequest request = RequestFactory.get(
                ApiUrls.taxiCancelUrl(orderNo, "", confirm)).tag(cancelTag)
                .params("device_ip", StringUtils.isEmpty(DeviceUtils.getLocalIpAddress()) ? "unknown" : DeviceUtils.getLocalIpAddress())
                .params("device_uuid", StringUtils.isEmpty(DeviceUtils.getDeviceId(this)) ? "unknown" : DeviceUtils.getDeviceId(this));
        request.execute(new DialogCallback<ResultResponse<CarCancel>>(this, "取消中...") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<CarCancel>> response) {
                CarCancel cancel = response.body().data;
                // Done when there is no data, no fee, or this was already the confirmed request.
                // Otherwise the fee is shown, and accepting it repeats the request with confirm
                // true, so one cancel makes at most two requests.
                if (cancel == null || cancel.cost == 0 || confirm) {
                    onCancelSuccess();
                } else {
                    DialogUtils.showConfirmDialog(CarWaitActivity.this, "取消用车",
                            "取消需支付" + StringUtils.formatPrice(cancel.cost) + "元，确定取消吗？", "再等等", "确定取消",
                            null, new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialog, int which) {
                                    VdsAgent.onClick(this, dialog, which);
                                    dialog.dismiss();
                                    requestCancel(true);
                                }
                            });
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<CarCancel>> response) {
                ToastUtils.show(CarWaitActivity.this, response.getException().getMessage());
            }
        });
    }

    private void onCancelSuccess() {
        clearMessages();
        ToastUtils.show(this, "取消订单成功");
        // Returns to the car home screen only when no order was loaded or the order has no
        // approve_id; otherwise finish just goes back.
        if (carOrder == null || StringUtils.isEmpty(carOrder.approve_id)) {
            startActivity(new Intent(this, CarHomeActivity.class));
        }
        finish();
    }

    private void clearMessages() {
        // Removes both pending loops; each terminal path calls this so the timer and polling stop.
        handler.removeMessages(MSG_RELOAD_ORDER_INFO);
        handler.removeMessages(MSG_UPDATE_TIME);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearMessages();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so both
     * loops run on the main thread and may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages arriving while the activity is finishing or destroyed are dropped, which
            // also ends both loops because neither re-posts.
            if (isDestroyed() || isFinishing()) {
                return;
            }
            switch (msg.what) {
                case MSG_RELOAD_ORDER_INFO:
                    loadOrder();
                    break;
                case MSG_UPDATE_TIME:
                    // Clamped at zero in case the server creation time is ahead of the device
                    // clock. 125 seconds shows '已等待 02:05', and the minutes keep growing past 59
                    // because there is no hour field.
                    long seconds = Math.max(0, (System.currentTimeMillis() - startTime) / 1000);
                    timeView.setText(String.format(Locale.CHINA, "已等待 %02d:%02d", seconds / 60, seconds % 60));
                    sendEmptyMessageDelayed(MSG_UPDATE_TIME, 1000);
                    break;
                default:
                    break;
            }
        }
    };
}
