/*
 * Shows what a train order costs, split into rows, for a TrainOrderList passed in the intent
 * extras under "TrainOrderList". onCreate binds every view field first and only then fills them
 * from the order, because bindPrices writes to those fields. The rows for the old ticket, change
 * charge, seat-grab fee, coupon and service fee are shown or hidden by the order type and the
 * amounts. The close icon ends the screen.
 */
package com.elrevex.enterprisehouse100.train.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.train.bean.TrainOrderList;
import com.elrevex.enterprisehouse100.util.StringUtils;

/**
 * Title: TrainPayTipActivity
 * </p>
 * @Description:  支付费用说明
 */
public class TrainPayTipActivity extends BaseActivity implements View.OnClickListener {
    private ImageView  iv_close;//关闭
    private TextView tv_ticket_price;//车票费用
    private View rl_old_price  ,rl_welfare, rl_rob, rl_charge, rl_service_fee;//旧车票、福利券、抢票费用
    private TextView tv_old_price, tv_insurance_price,tv_insurance_name,  tv_welfare_price, tv_welfare_name,
            tv_rob_price,tv_charge_price, tv_service_fee, tv_total_price;
    private TrainOrderList trainOrderList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_pay_tip);
        // The screen needs this extra; the rest of the code reads it with no null check.
        trainOrderList = (TrainOrderList) getIntent().getExtras().get("TrainOrderList");//订单列表
        onSureClicked();
        bindPrices();
    }

    /**
     * Fills the cost rows from trainOrderList.service_order. The insurance step always reads
     * tickets.get(0), so the order must hold at least one ticket.
     */
    private void bindPrices() {
        double totalPrice = 0.0;//车票费用

        // Type 0 sums every ticket's price: tickets of 120 and 80 show "¥ " followed by 200 as
        // formatted by StringUtils.formatPrice.
        if (trainOrderList.service_order.order_type == 0) {
            for (int i = 0; i < trainOrderList.service_order.tickets.size(); i++) {
                totalPrice += trainOrderList.service_order.tickets.get(i).price;
            }
        }else if (trainOrderList.service_order.order_type == 2) {
            for (int i = 0; i < trainOrderList.service_order.tickets.size(); i++) {//抢票
                totalPrice += trainOrderList.service_order.tickets.get(i).price;
            }
            rl_rob.setVisibility(View.VISIBLE);
            tv_rob_price.setText("¥ " + (trainOrderList.service_order.tickets.size() * 30));
        }else{
            rl_old_price.setVisibility(View.VISIBLE);
            rl_charge.setVisibility(View.VISIBLE);
            tv_old_price.setText("¥ " + StringUtils.formatPrice(trainOrderList.service_order.tickets.get(0).origin_ticket.price));
            tv_charge_price.setText("¥ " + StringUtils.formatPrice(trainOrderList.service_order.change_service_charge));
            totalPrice = trainOrderList.service_order.tickets.get(0).price;
        }


        tv_ticket_price .setText("¥ " + StringUtils.formatPrice(totalPrice));//车票费用

        //保险
        if(trainOrderList.service_order.tickets.get(0).insurance == null){
            tv_insurance_name.setText("未选择保险");
            tv_insurance_price.setVisibility(View.GONE);
        }else{
            tv_insurance_name.setText(trainOrderList.service_order.tickets.get(0).insurance.insure_name);
            tv_insurance_price.setText("¥ " + StringUtils.formatPrice(trainOrderList.service_order.tickets.get(0).insurance.price) +
                    (trainOrderList.service_order.tickets.size()==1 ? "" : " X " +trainOrderList.service_order.tickets.size()));
        }

        if (trainOrderList.service_order.order_type == 1) {//退改签 不显示福利券
            rl_welfare.setVisibility(View.GONE);
        } else {
            rl_welfare.setVisibility(View.VISIBLE);
            // An empty coupon_name hides the amount and shows a placeholder name instead.
            if (StringUtils.isNotEmpty(trainOrderList.coupon_name)) {
                tv_welfare_name.setText(trainOrderList.coupon_name);//福利券名称
                tv_welfare_price.setText("¥ " + StringUtils.formatPrice(trainOrderList.coupon_amount));//福利券金额
            } else {
                tv_welfare_name.setText("未选择福利券");
                tv_welfare_price.setVisibility(View.GONE);
            }
        }

        // The service-fee row appears only when service_amount is positive; zero or a negative
        // value hides it.
        if(trainOrderList.service_amount > 0){
            rl_service_fee.setVisibility(View.VISIBLE);
            tv_service_fee .setText("¥ " + StringUtils.formatPrice(trainOrderList.service_amount));//服务费
        }else{
            rl_service_fee.setVisibility(View.GONE);
        }


        // The total is the order's own amount and is not recomputed from the rows above.
        tv_total_price.setText("¥ " + StringUtils.formatPrice(trainOrderList.amount));
    }

    /**
     * Looks up every view field and registers the close icon's listener. It must run before
     * bindPrices, which dereferences these fields.
     */
    private void onSureClicked() {
        tv_ticket_price = (TextView)findViewById(R.id.train_pay_tip_tv_ticket_price);
        rl_old_price = findViewById(R.id.train_pay_tip_rl_old_price);
        tv_old_price = (TextView)findViewById(R.id.train_pay_tip_tv_old_price);

        tv_insurance_price = (TextView)findViewById(R.id.train_pay_tip_tv_insurance_price);
        tv_insurance_name= (TextView)findViewById(R.id.train_pay_tip_tv_insurance_name);

        rl_rob = findViewById(R.id.train_pay_tip_rl_rob);
        tv_rob_price = (TextView)findViewById(R.id.train_pay_tip_tv_rob_price);

        rl_welfare = findViewById(R.id.train_pay_tip_rl_welfare);
        tv_welfare_price = (TextView)findViewById(R.id.train_pay_tip_tv_welfare_price);
        tv_welfare_name = (TextView)findViewById(R.id.train_pay_tip_tv_welfare_name);

        rl_charge = findViewById(R.id.train_pay_tip_rl_charge);
        tv_charge_price = (TextView)findViewById(R.id.train_pay_tip_tv_charge_price);

        rl_service_fee = findViewById(R.id.train_pay_tip_rl_service_fee);
        tv_service_fee = (TextView)findViewById(R.id.train_pay_tip_tv_service_fee);
        tv_total_price  = (TextView)findViewById(R.id.train_pay_tip_tv_total_price);

        iv_close = (ImageView)findViewById(R.id.train_pay_tip_iv_close);
        iv_close.setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // In this class only the close icon is given this listener; any other id falls to default
        // and does nothing.
        switch (v.getId()){
            case R.id.train_pay_tip_iv_close:
                finish();
                break;
            default:
                break;
        }
    }
}
