/*
 * Runs the payment confirmation screen: it reads the order and payment options from the launching
 * Intent, takes a six-digit pay code from an on-screen keypad when company payment needs one, and
 * posts it to an order-specific payment URL. The server's reply either closes the screen with a
 * result or hands the returned order string to the Alipay or WeChat SDK. Alipay results return
 * through payHandler on the main thread. A local broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, closes the screen and, on success, also closes several order-detail
 * screens. inputLocked and payCode are shared between the keypad listener and submitPay.
 */
package com.elrevex.enterprisehouse100.unified.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.elrevex.enterprisehouse100.AppConfig;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.activity.ForgetPayCodeActivity;
import com.elrevex.enterprisehouse100.app.ActivityStack;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.car.activity.CarOrderDetailActivityKT;
import com.elrevex.enterprisehouse100.dialog.AdvertsDialog;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneNewDoubleInfoActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneNewInfoActivity;
import com.elrevex.enterprisehouse100.hotel.activity.HotelOrderInfoActivity;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
import com.elrevex.enterprisehouse100.jd.activity.JDOrderDetailActivity;
import com.elrevex.enterprisehouse100.reception.activity.EstimateOrderDetailActivity;
import com.elrevex.enterprisehouse100.train.activity.TrainOrderDetailActivityKT;
import com.elrevex.enterprisehouse100.train.bean.PayResult;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 确认支付密码
 */
public class ConfirmPassActivity extends BaseActivity implements View.OnClickListener {


    private View passwordEditLayout;                    //密码父布局
    private GridView keyboardGrid;
    private KeyboardAdapter keyboardAdapter;            //键盘适配器

    private ImageView backImage;                        //返回
    private TextView forgetText;                           //忘记密码

    private String orderNo;                       //订单No
    /**
     * Chooses the payment endpoint in submitPay and whether back-press asks for confirmation; -1
     * (missing extra) is treated as a parameter error.
     */
    private int payType;
    private int payMode;//付款方式
    private int couponId;//优惠券id
    /**
     * When payMode is 0 and this is true, submitPay runs at once and the password entry is
     * skipped.
     */
    private boolean avoidClose;
    //微信支付API
    private IWXAPI wxApi;

    /**
     * Created on the first back-press for payType 4, 5 or 8 and reused after that.
     */
    private AdvertsDialog cancelDialog;

    /**
     * Used as the tag of the payment POST request.
     */
    public final String payConfirmAction = this.getClass().getSimpleName() + "_pay_confirm";
    public final String payCancelAction = this.getClass().getSimpleName() + "_pay_cancel";

    /**
     * Holds six digit cells, filled in onSureClicked by looking up ids confirm_pass_tv_tab_0 to
     * confirm_pass_tv_tab_5 by name.
     */
    private TextView passwordTabs[] = new TextView[6];

    /**
     * Set from payMode in onResetClicked; a payMode other than 0, 1 or 2 leaves it empty.
     */
    private String payChannel = "";
    /**
     * Starts from the pay_code extra, so a code passed in is sent without any typing; it never
     * holds more than six digits.
     */
    private String payCode = "";

    /**
     * Set once six digits are entered, so further keypresses cannot change the code or send a
     * second request.
     */
    private boolean inputLocked = false;                       //锁定键盘输入

    /**
     * 支付宝处理结果
     */
    private Handler payHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The wait dialog shown before submitPay is hidden here because the Alipay result ends
            // the flow.
            hideWaitDialog();

            // Only message code 100 is handled, the code startAlipay's background thread uses when
            // it posts the payV2 result map.
            switch (msg.what) {
                case 100: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    Log.i("111", payResult.toString());
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // Only result status "9000" sets RESULT_OK; any other status shows a failure
                    // toast and finishes without a result.
                    if (StringUtils.isEqual(resultStatus, "9000")) {
                        setResult(RESULT_OK);
                    } else {
                        ToastUtils.show(ConfirmPassActivity.this, "支付失败");
                    }

                    finish();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * The order of calls matters: the Intent is read first because updateViewState depends on
     * payMode and avoidClose, and views are found before listeners are bound and before
     * updateViewState hides them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_pass);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        EnvUtils.setEnv(AppConfig.ALIPAY_ENV);

        //1.读取传入的参数
        onResetClicked();
        //2.初始化密码UI
        onSureClicked();
        //3.绑定点击事件
        releaseVelocityTracker();
        //4.更新UI
        updateViewState();
        //注册监听
        IntentFilter intentFilter = new IntentFilter("com.elrevex.enterprisehouse100.pay.result");
        // The receiver stays registered until onDestroy, so a result broadcast closes this screen
        // even while the WeChat app is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }

    /**
     * Hides the keypad and submits at once in two cases: company payment with avoidClose set, or
     * any non-zero payMode (Alipay or WeChat). Only company payment without avoidClose waits for a
     * typed code.
     */
    private void updateViewState() {
        if (payMode == 0 && avoidClose) {
            passwordEditLayout.setVisibility(View.GONE);
            keyboardGrid.setVisibility(View.GONE);
            showWaitDialog("");
            submitPay();
        } else if ((payMode != 0)) {
            passwordEditLayout.setVisibility(View.GONE);
            keyboardGrid.setVisibility(View.GONE);
            showWaitDialog("");
            submitPay();
        }
    }

    private void onSureClicked() {
        passwordEditLayout = findViewById(R.id.confirm_pass_rl_edit);
        backImage = (ImageView) findViewById(R.id.confirm_pass_iv_back);
        keyboardGrid = (GridView) findViewById(R.id.confirm_pass_gv_keybord);
        forgetText = (TextView) findViewById(R.id.confirm_pass_tv_forget);
        for (int i = 0; i < 6; i++) {
            // Views are found by resource name, so the layout must define all six ids or later
            // setText calls will fail on null.
            passwordTabs[i] = (TextView) findViewById(getResources().getIdentifier("confirm_pass_tv_tab_" + i, "id", getPackageName()));
        }
        keyboardAdapter = new KeyboardAdapter(this);
        keyboardGrid.setAdapter(keyboardAdapter);
    }

    /**
     * 读取传入的参数
     */
    private void onResetClicked() {
        // An empty extra is normalised to "" so the length checks in the keypad listener and
        // updatePasswordDots never meet null.
        payCode = getIntent().getStringExtra("pay_code");
        if (StringUtils.isEmpty(payCode)) {
            payCode = "";
        }
        avoidClose = getIntent().getBooleanExtra("avoid_close", false);
        //获取订单No
        orderNo = getIntent().getStringExtra("pay_order");
        payType = getIntent().getIntExtra("pay_type", -1);
        couponId = getIntent().getIntExtra("coupon_id", -1);
        payMode = getIntent().getIntExtra("pay_mode", 0);
        // A missing pay_type shows an error and finish is requested, but the rest of onCreate
        // still runs.
        if (payType == -1) {
            ToastUtils.show(this, "参数错误");
            finish();
        }
        // Maps payMode to the channel string the server expects: 0 Company, 1 Alipay, 2 WeChat.
        switch (payMode) {
            case 0:
                payChannel = "Company";
                break;
            case 1:
                payChannel = "Alipay";
                break;
            case 2:
                payChannel = "Wechat";
                break;
        }
    }

    /**
     * 绑定点击事件
     */
    private void releaseVelocityTracker() {
        forgetText.setOnClickListener(this);
        backImage.setOnClickListener(this);

        // Keypad layout by grid position: 0 to 8 add digits 1 to 9, 9 clears, 10 adds 0 and 11
        // deletes the last digit. For example, position 4 appends "5".
        keyboardGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {                                //键盘监听
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!inputLocked) {
                    //清空
                    if (position == 9) {
                        payCode = "";
                    }
                    //回退
                    else if (position == 11) {
                        // Deleting from a one-digit or empty code gives "" rather than calling
                        // substring with a negative end.
                        if (payCode.length() > 1) {
                            payCode = payCode.substring(0, payCode.length() - 1);
                        } else {
                            payCode = "";
                        }
                    }
                    //按下数字0
                    else if (position == 10) {
                        if (payCode.length() < 6) {
                            payCode += "0";
                        }
                    }
                    //按下其他的
                    else {
                        // A new digit is appended only below six, so the code never grows past the
                        // six cells.
                        if (payCode.length() < 6) {
                            payCode += ((int) position + 1);

                        }
                    }
                    updatePasswordDots();
                }
            }
        });
    }

    /**
     * 更新密码的点
     */
    private void updatePasswordDots() {
        // Cell i shows "*" when the code has more than i digits; with "123" the first three cells
        // show "*" and the last three are blank.
        for (int i = 0; i < 6; i++) {
            if (payCode.length() > i) {
                if (payCode.length() == 0) {
                    passwordTabs[i].setText("");
                } else {
                    passwordTabs[i].setText("*");
                }
            } else {
                passwordTabs[i].setText("");
            }
        }
        // 密码输入完成，提交
        if (payCode.length() == 6) {
            // Submits as soon as the sixth digit arrives; there is no separate confirm button.
            inputLocked = true;
            submitPay();
        }
    }

    /**
     * Builds the request from payType: most types embed order number, coupon id and channel in the
     * URL. An unknown payType finishes the screen without sending anything.
     */
    private void submitPay() {
        String url = "";
        // Most payTypes put the order number, coupon and channel into the URL. Types 10 and 12
        // send them as POST parameters in this map instead. The code, where sent, is always in the map.
        HashMap<String, String> map = new HashMap<>();
        if (payType == 1) {
            url = ApiUrls.typeOnePayUrl(orderNo, couponId, payChannel);
        } else if (payType == 2) {
            url = ApiUrls.typeTwoPayUrl(orderNo, couponId, payChannel);
        } else if (payType == 3) {
            url = ApiUrls.typeThreePayUrl(orderNo, couponId, payChannel);
        } else if (payType == 4) {
            url = ApiUrls.planePayUrl(orderNo, couponId, payChannel);
        } else if (payType == 5) {
            url = ApiUrls.mixPlanePayUrl(orderNo, payChannel);
        } else if (payType == 6) {
            url = ApiUrls.hotelPayUrl(orderNo, payChannel, couponId);
        } else if (payType == 7) {
            url = ApiUrls.freeSlipPayUrl(orderNo, couponId, payChannel);
        } else if (payType == 8) {
            url = ApiUrls.domesticPlanePayUrl(orderNo, payChannel);
        } else if (payType == 9) {
            url = ApiUrls.planeInsurancePayUrl(orderNo, couponId, payChannel);
        } else if (payType == 12) {
            url = ApiUrls.jdPayUrl(orderNo);
            map.put("pay_type", payChannel);
        } else if (payType == 10) {
            // For the pickup payment, coupon_id is sent only when positive, so the default of -1
            // is left out, and pay_code only when non-empty.
            url = ApiUrls.PICKUP_PAY_URL;
            map.put("no", orderNo);
            map.put("pay_type", payChannel);
            if (couponId > 0) {
                map.put("coupon_id", couponId + "");
            }
            if (StringUtils.isNotEmpty(payCode)) {
                map.put("pay_code", payCode);
            }
        } else if (payType == 13) {
            url = ApiUrls.dropOffPayUrl(orderNo, couponId, payChannel);
        } else {
            finish();
            return;
        }
        // Type 12 never sends pay_code, and type 10 sends it only under the non-empty check above;
        // all other types send it even when empty, as in the Alipay or WeChat modes.
        if (payType != 10 && payType != 12) {
            map.put("pay_code", payCode);
        }

        // The DialogCallback shows a progress dialog during the request; both callbacks below end
        // by finishing or by handing off to a payment SDK.
        PostRequest<ResultResponse<PayReust>> request = RequestFactory.post(url).tag(payConfirmAction);
        request.params(map).execute(new DialogCallback<ResultResponse<PayReust>>(this, "", false) {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<PayReust>> response) {
                // A null data still counts as success, so the caller gets RESULT_OK.
                PayReust data = response.body().data;
                if (data != null) {
                    // Only a pending status with trade type Alipay or WeChat opens a third-party
                    // SDK; every other combination shows the in-progress toast and returns
                    // RESULT_OK.
                    if ("pending".equals(data.status)) {
                        if ("Alipay".equals(data.trade_type)) {
                            startAlipay(data.out_trade_string);
                        } else if ("Wechat".equals(data.trade_type)) {
                            startWechatPay(data.out_trade_string);
                        } else {
                            ToastUtils.show(ConfirmPassActivity.this, "正在支付中，请勿重复支付，如有疑问请联系客服");
                            setResult(RESULT_OK);
                            finish();
                        }
                    } else if ("trading".equals(data.status)) {
                        // "trading" and any unknown status are handled like a pending company
                        // payment: the caller gets RESULT_OK and the screen closes.
                        ToastUtils.show(ConfirmPassActivity.this, "正在支付中，请勿重复支付，如有疑问请联系客服");
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        ToastUtils.show(ConfirmPassActivity.this, "正在支付中，请勿重复支付，如有疑问请联系客服");
                        setResult(RESULT_OK);
                        finish();
                    }
                } else {
                    // With no data the caller still gets RESULT_OK, so it refreshes as if payment
                    // went through.
                    setResult(RESULT_OK);
                    finish();
                }

            }

            @Override
            public void onError(HttpResponse<ResultResponse<PayReust>> response) {
                // Flight payment types 4, 5 and 8 pass the error text back in a "fail" extra for
                // the caller to show; other types show it here as a toast.
                if (payType != 4 && payType != 8 && payType != 5) {
                    ToastUtils.show(ConfirmPassActivity.this, response.getException().getMessage());
                    // RESULT_OK is returned on error only when the message mentions "支付", so the
                    // caller can refresh the order; otherwise the result stays cancelled.
                    if (StringUtils.isNotEmpty(response.getException().getMessage()) && response.getException().getMessage().contains("支付")) {
                        setResult(RESULT_OK);
                    }
                    finish();
                } else {
                    // With an empty message no Intent is set, and the caller gets the default
                    // cancelled result.
                    if (StringUtils.isNotEmpty(response.getException().getMessage())) {
                        Intent intent = new Intent();
                        intent.putExtra("fail", response.getException().getMessage());
                        ConfirmPassActivity.this.setResult(RESULT_OK, intent);
                    }
                    finish();
                }
            }
        });

    }

    /**
     * An empty order string ends the flow before the SDK is called.
     */
    private void startAlipay(String orderInfo) {
        if (StringUtils.isEmpty(orderInfo)) {
            ToastUtils.show(this, "支付异常，请联系客服");
            finish();
            return;
        }
        Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(ConfirmPassActivity.this);
            // payV2 blocks until the Alipay UI returns, which is why it runs on a separate thread
            // and sends its result map back through payHandler.
            Map<String, String> result = alipay.payV2(orderInfo, true);
            Message msg = new Message();
            msg.what = 100;
            msg.obj = result;
            payHandler.sendMessage(msg);
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private void startWechatPay(String orderInfo) {
        Log.i("111", "startWinXinPay() --- ");
        if (StringUtils.isEmpty(orderInfo)) {
            ToastUtils.show(this, "支付异常，请联系客服");
            finish();
            return;
        }
        try {
            JSONObject json = new JSONObject(orderInfo);
            // A reply that has a "retcode" key is treated as an error instead of a payment
            // request.
            if (null != json && !json.has("retcode")) {
                PayReq req = new PayReq();
                req.appId = json.getString("appid");
                req.partnerId = json.getString("partnerid");
                req.prepayId = json.getString("prepayid");
                req.packageValue = json.getString("package");
                req.nonceStr = json.getString("noncestr");
                req.timeStamp = json.getString("timestamp");
                req.sign = json.getString("sign");
                // sendReq returning false means the request did not reach WeChat, so the screen
                // closes at once. On true it stays open, and the result receiver is what closes it
                // in this class.
                if (!wxApi.sendReq(req)) {
                    ToastUtils.show(ConfirmPassActivity.this, "支付异常，请联系客服");
                    finish();
                }
            } else {
                ToastUtils.show(ConfirmPassActivity.this, "支付异常，请联系客服");
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show(ConfirmPassActivity.this, "支付异常，请联系客服");
            finish();
        }
    }

    /**
     * Button ids passed to AdvertsDialog, and the ids the click listener below switches on.
     */
    private int dialogButtonIds[] = {
            R.id.cancel_pay,       //取消支付
            R.id.continue_pay      //继续支付
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //返回
            case R.id.confirm_pass_iv_back: {
                // For flight payments, back asks for confirmation before leaving; other types
                // leave at once with no result.
                if (payType == 8 || payType == 4 || payType == 5) {
                    if (cancelDialog == null) {
                        cancelDialog = new AdvertsDialog(this, R.layout.cancel_pay_dialog_layout, dialogButtonIds);
                    }
                    cancelDialog.show();
                    // The listener is set again on each show; cancel closes both dialog and
                    // screen, and continue closes only the dialog so entry can resume.
                    cancelDialog.setOnCenterItemClickListener(new AdvertsDialog.OnCenterItemClickListener() {
                        @Override
                        public void onCenterItemClick(AdvertsDialog dialog, View view) {
                            switch (view.getId()) {
                                case R.id.cancel_pay:
                                    dialog.dismiss();
                                    finish();
                                    break;
                                case R.id.continue_pay:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    });
                } else {
                    finish();
                }
                break;
            }

            //忘记密码
            case R.id.confirm_pass_tv_forget:
                // Opens the reset screen on top of this one; this screen stays in the back stack.
                startActivity(new Intent(ConfirmPassActivity.this, ForgetPayCodeActivity.class));
                break;

        }
    }

    /**
     * Handles the app-wide payment result broadcast, which carries a boolean "result" extra that
     * defaults to false when missing.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("111", "action = " + action + ", result = " + intent.getBooleanExtra("result", false));
            if ("com.elrevex.enterprisehouse100.pay.result".equals(action)) {
                boolean result = intent.getBooleanExtra("result", false);
                if (result) {//成功
                    // On success, any open order-detail screens for train, car, reception, hotel,
                    // flight and JD orders are closed, so the user does not return to an unpaid
                    // order view.
                    ActivityStack.getInstance().finishActivity(TrainOrderDetailActivityKT.class);
                    ActivityStack.getInstance().finishActivity(CarOrderDetailActivityKT.class);
                    ActivityStack.getInstance().finishActivity(EstimateOrderDetailActivity.class);
                    ActivityStack.getInstance().finishActivity(HotelOrderInfoActivity.class);
                    ActivityStack.getInstance().finishActivity(PlaneNewDoubleInfoActivity.class);
                    ActivityStack.getInstance().finishActivity(PlaneNewInfoActivity.class);
                    ActivityStack.getInstance().finishActivity(JDOrderDetailActivity.class);
                }
                // The screen closes for both success and failure; no setResult is called here, so
                // the caller gets the default result.
                finish();
            }
        }
    };

}
