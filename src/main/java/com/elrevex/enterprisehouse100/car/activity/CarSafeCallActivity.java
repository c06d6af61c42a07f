/*
 * Emergency-help screen. onCreate reads the optional order extra and fills the trip line and a car
 * summary built by getCarText. When there is no order, or it has no service_order, it hides both
 * the trip block and the SMS button instead. onClick then dials 110, opens the emergency-contact
 * list, or opens the SMS app with a prefilled trip message. Because the SMS button is hidden
 * without an order, the SMS branch only runs when order and its service_order were present.
 */
package com.elrevex.enterprisehouse100.car.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.car.bean.order.CarOrder;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

/**
 * 紧急求助：显示当前行程和车辆信息，拨打 110，或用短信把行程发给紧急联系人。
 * extra "order" 为当前订单（可为空）。
 */
public class CarSafeCallActivity extends BaseActivity {

    private CarOrder order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_safe_call);
        // Extras can be absent when the screen is opened without an order. In that case order
        // stays null and the else branch below hides the views that depend on it.
        if (getIntent().getExtras() != null) {
            order = (CarOrder) getIntent().getExtras().get("order");
        }
        new ToolbarHelper(this).setTitle("紧急求助", this);
        findViewById(R.id.car_safe_call_tv_police).setOnClickListener(this);
        findViewById(R.id.car_safe_call_tv_sms).setOnClickListener(this);
        findViewById(R.id.car_safe_call_rl_contact).setOnClickListener(this);

        TextView tripView = (TextView) findViewById(R.id.car_safe_call_tv_trip);
        TextView carView = (TextView) findViewById(R.id.car_safe_call_tv_car);
        if (order != null && order.service_order != null) {
            tripView.setText(order.service_order.from + " - " + order.service_order.to);
            carView.setText(getCarText());
        } else {
            findViewById(R.id.car_safe_call_ll_trip).setVisibility(View.GONE);
            findViewById(R.id.car_safe_call_tv_sms).setVisibility(View.GONE);
        }
    }

    /**
     * 车牌、颜色、车型和司机，空的项不写
     */
    private String getCarText() {
        // Empty fields are skipped. The card is followed by a space and the driver part starts
        // with one, so card P, colour white, type sedan and driver D give 'P whitesedan 司机D'. When
        // only the card is set, trim drops the trailing space.
        StringBuilder builder = new StringBuilder();
        if (StringUtils.isNotEmpty(order.service_order.driver_card)) {
            builder.append(order.service_order.driver_card).append(" ");
        }
        if (StringUtils.isNotEmpty(order.service_order.driver_car_color)) {
            builder.append(order.service_order.driver_car_color);
        }
        if (StringUtils.isNotEmpty(order.service_order.driver_car_type)) {
            builder.append(order.service_order.driver_car_type);
        }
        if (StringUtils.isNotEmpty(order.service_order.driver_name)) {
            builder.append(" 司机").append(order.service_order.driver_name);
        }
        return builder.toString().trim();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            case R.id.car_safe_call_tv_police:
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:110")));
                break;
            case R.id.car_safe_call_rl_contact:
                startActivity(new Intent(this, CarSafeContactActivity.class));
                break;
            case R.id.car_safe_call_tv_sms:
                // A smsto URI with no number opens the messaging app with the recipient left
                // blank, and the sms_body extra prefills the route, car summary and order number.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                intent.putExtra("sms_body", "我正在乘车，行程：" + order.service_order.from + " - "
                        + order.service_order.to + "，车辆：" + getCarText() + "，订单号：" + order.no);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
