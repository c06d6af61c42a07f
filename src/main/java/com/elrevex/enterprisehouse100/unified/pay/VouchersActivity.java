/*
 * Shows the travel-policy limit price and the voucher amount from the HotelComRule passed in the
 * "HotelComRule" extra, and buys that voucher for the order in the "no" extra. onCreate reads both
 * extras and wires the buy button. onClick sends the toolbar back icon to finish and the buy
 * button to buyVoucher, which posts to the purchase URL built from orderNo. Only a successful
 * response closes the screen with RESULT_OK; an error keeps the user on the page with a toast, so
 * the purchase can be tried again.
 */
package com.elrevex.enterprisehouse100.unified.pay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.hotel.bean.HotelComRule;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

/**
 * 购买酒店代金券：订单超出差标时，购买 coupon_amount 的代金券抵扣超出部分。
 * 购买成功后返回 RESULT_OK，extra "result" 为 true。
 */
public class VouchersActivity extends BaseActivity {

    /**
     * Order number from the "no" extra, set in onCreate and read only when building the purchase
     * URL, so buyVoucher relies on onCreate having run first.
     */
    private String orderNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vouchers);
        new ToolbarHelper(this).setTitle("购买代金券", this);
        orderNo = getIntent().getStringExtra("no");
        // The caller must pass this rule, since both prices shown below are read from it.
        HotelComRule rule = (HotelComRule) getIntent().getSerializableExtra("HotelComRule");
        ((TextView) findViewById(R.id.vouchers_tv_limit)).setText("差标限价 ¥ " + StringUtils.formatPrice(rule.limit_price));
        ((TextView) findViewById(R.id.vouchers_tv_amount)).setText("¥ " + StringUtils.formatPrice(rule.coupon_amount));
        // Only the buy button is registered here; the back icon id is also handled in onClick,
        // with this activity handed to ToolbarHelper as its listener.
        findViewById(R.id.vouchers_tv_buy).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_iv_left:
                finish();
                break;
            case R.id.vouchers_tv_buy:
                buyVoucher();
                break;
            default:
                break;
        }
    }

    private void buyVoucher() {
        RequestFactory.post(ApiUrls.hotelCashCouponBuyUrl(orderNo))
                .tag(getClass().getSimpleName() + "_buy_voucher")
                .execute(new DialogCallback<ResultResponse<Object>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<Object>> response) {
                        // The caller sees RESULT_OK with "result" true only after the server
                        // accepted the purchase; backing out gives no result.
                        setResult(RESULT_OK, new Intent().putExtra("result", true));
                        finish();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<Object>> response) {
                        // On failure the activity stays open and shows the error message, so the
                        // user can tap buy again.
                        ToastUtils.show(VouchersActivity.this, response.getException().getMessage());
                    }
                });
    }
}
