/*
 * Lets the user apply for a refund of an international flight ticket: it reads the order's
 * segments, passenger, contact details and order number from the launching intent, shows them, and
 * posts a refund request as JSON. onCreate must run its three setup methods in order:
 * onSureClicked fills the data fields and the five reason entries, onResetClicked looks up the
 * views and wires listeners, and bindData fills the views from both, so reordering them would
 * dereference null views or data. selectedIndex is shared by the reason picker result, the confirm
 * check and buildRefundJson. On success the activity finishes with RESULT_OK and a refundApply
 * flag for its caller.
 */
package com.elrevex.enterprisehouse100.flight.international.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.flight.inland.activity.RefundCauseActivity;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneRefundTgqBean;
import com.elrevex.enterprisehouse100.flight.international.adapter.FlightRefundAdapter;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderPsBean;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderSegmentBean;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.MyListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlightRefundActivity extends BaseActivity {
    private ImageView backView;
    //行程列表
    private MyListView ticketListView;
    private TextView contactNameView, contactNumView, passengerNameView, passengerCardView,
            confirmView, causeText,textSumView;
    private EditText refundEditText;
    private RelativeLayout causeLayout;

    private Bundle extras;
    private ArrayList<FlightOrderSegmentBean> ticketData = new ArrayList<>();
    private FlightOrderPsBean passenger;
    private String contactName, contactNum, orderNo;
    private FlightRefundAdapter adapter;
    private ArrayList<PlaneRefundTgqBean> refundReasons = new ArrayList<>();
    /**
     * Index into refundReasons of the chosen reason; it starts at 0, the voluntary refund entry,
     * and is replaced by the index the picker returns in onActivityResult.
     */
    private int selectedIndex=0;

    /**
     * Tag attached to the refund POST, built from the simple class name, so it reads
     * FlightRefundActivity_intl_flight_refund_apply.
     */
    public final String requestTag = this.getClass().getSimpleName() + "_intl_flight_refund_apply";
    /**
     * 国际申请退票活动初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flight_refund);
        onSureClicked();
        onResetClicked();
        bindData();
    }


    private void onSureClicked(){
        //初始化数据
        extras = getIntent().getExtras();
        // Extras are cast without checks, and a missing key gives null; bindData and
        // buildRefundJson dereference passenger, so the caller must supply it.
        ticketData = (ArrayList<FlightOrderSegmentBean>) extras.get("ticketData");
        passenger = (FlightOrderPsBean) extras.get("passenger");
        contactName = (String) extras.get("contactName");
        contactNum = (String) extras.get("contactNum");
        orderNo = (String) extras.get("orderNo");

        // Builds the fixed reason list in a set order; OTHER must stay last because onClick finds
        // it by comparing selectedIndex with size - 1, so adding an entry after it would move that
        // check to the new entry.
        for (int i = 0; i < 5; i++) {
            PlaneRefundTgqBean bean = new PlaneRefundTgqBean();
            if (i == 0) {
                bean.code = "VOLUNTARY_REFUND";
                bean.msg = "自愿退票";
            } else if (i == 1) {
                bean.code = "DELAYED_FLIGHT";
                bean.msg = "航班延误";
            } else if (i == 2) {
                bean.code = "CANCELLED_FLIGHT";
                bean.msg = "航班取消";
            }else if (i == 3) {
                bean.code = "CHANGED_FLIGHT";
                bean.msg = "航班调整";
            } else if (i == 4) {
                bean.code = "OTHER";
                bean.msg = "其他原因";
            }
            refundReasons.add(bean);
        }
    }

    /**
     * 国际申请退票
     */
    private void onResetClicked(){
        //退票列表
        backView = (ImageView)findViewById(R.id.iv_intl_flight_refund_apply_back);
        ticketListView = (MyListView) findViewById(R.id.mlv_intl_flight_ticket_listview);
        passengerNameView = (TextView) findViewById(R.id.tv_intl_flight_refund_passenge_name);
        passengerCardView = (TextView) findViewById(R.id.tv_intl_flight_refund_passenge_card);
        contactNameView = (TextView) findViewById(R.id.tv_intl_flight_refund_contact_name);
        contactNumView = (TextView) findViewById(R.id.tv_intl_flight_refund_contact_number);
        causeLayout = (RelativeLayout) findViewById(R.id.rl_intl_flight_refund_cause);
        causeText = (TextView) findViewById(R.id.tv_intl_flight_refund_cause);
        refundEditText = (EditText) findViewById(R.id.et_intl_flight_refund_edit);
        textSumView= (TextView) findViewById(R.id.tv_intl_flight_refund_text_sum);
        confirmView = (TextView) findViewById(R.id.tv_intl_flight_refund_confirm);
        //事件监听
        backView.setOnClickListener(this);
        causeLayout.setOnClickListener(this);
        confirmView.setOnClickListener(this);
        //事件处理
        releaseVelocityTracker();
    }
    /**
     * 文本框的输入字数改变
     */
    private void releaseVelocityTracker() {
        refundEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Shows the typed length against 200, e.g. 37 characters gives "37/200" and empty
                // text gives "0/200"; this listener only displays the count and does not limit the
                // input.
                textSumView.setText(StringUtils.isEmpty(refundEditText.getText().toString()) ? "0/200" : refundEditText.getText().toString().length() +"/200");
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
    }
    /**
     * 国际申请退票控件绑定数据
     */
    private void bindData(){

        adapter = new FlightRefundAdapter(this, ticketData);
        ticketListView.setAdapter(adapter);
        // The name is shown as last name then first name, both upper-cased, matching the
        // upper-cased names sent in buildRefundJson.
        passengerNameView.setText(passenger.lasts_name.toUpperCase() + " " + passenger.first_name.toUpperCase());
        passengerCardView.setText(passenger.card_num);
        contactNameView.setText(contactName);
        contactNumView.setText(contactNum);
        // Shows the default reason, entry 0, until the picker returns another one.
        causeText.setText(refundReasons.get(selectedIndex).msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the current reason and its label unchanged.
        if (resultCode != RESULT_OK) return;
        switch (requestCode){
            case 100:
                // Request code 100 matches the one used to start RefundCauseActivity in onClick;
                // the returned index goes straight into refundReasons.get, so it must lie in 0..4.
                selectedIndex = (int)data.getExtras().get("index");
                causeText.setText(refundReasons.get(selectedIndex).msg);
                break;
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        //初始化Intent
        Intent intent;

        switch (v.getId()){
            case R.id.iv_intl_flight_refund_apply_back:
                finish();
                break;
            case R.id.rl_intl_flight_refund_cause:
                //退票原因
                intent = new Intent(FlightRefundActivity.this,RefundCauseActivity.class);
                intent.putExtra("reasons", refundReasons);
                intent.putExtra("index", selectedIndex);
                intent.putExtra("flag", 2);
                startActivityForResult(intent,100);
                break;
            case R.id.tv_intl_flight_refund_confirm:
                //检查退票原因
                if (selectedIndex == refundReasons.size() - 1) {
                    if (StringUtils.isNotEmpty(refundEditText.getText().toString()) && refundEditText.getText().toString().length() > 0) {
                        submitRefund();
                    } else {
                        DialogUtils.showDialog(FlightRefundActivity.this, -1, "提示", "退票原因为其他原因时，请详细填写退票说明", "我知道了");
                    }
                } else {
                    submitRefund();
                }
                break;
        }
    }

    /**
     * 提交退票
     */
    private void submitRefund(){
        // Posts the JSON from buildRefundJson to the international refund endpoint, and
        // DialogCallback is given this activity and a progress message.
        PostRequest<ResultResponse> request = RequestFactory.<ResultResponse>post(ApiUrls.internationalApplyRefundUrl)
                .tag(requestTag);
        request.upJson(buildRefundJson())
                .execute(new DialogCallback<ResultResponse>(FlightRefundActivity.this, "退票申请中...") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse> response) {
                        // Success only opens a dialog; the result is set and the activity finishes
                        // when the user taps its button, so the caller gets RESULT_OK with
                        // refundApply true at that point.
                        DialogUtils.showDialog(FlightRefundActivity.this, -1, "提交成功", "退票信息将在7个工作日内以短信形式通知您，请耐心等候", "我知道了", new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                dialog.dismiss();
                                Intent intent = new Intent();
                                intent.putExtra("refundApply", true);
                                FlightRefundActivity.this.setResult(RESULT_OK, intent);
                                FlightRefundActivity.this.finish();
                            }
                        });
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse> response) {
                        // On failure the exception message from the response is shown as a toast,
                        // and the activity stays open so the user can retry.
                        ToastUtils.show(FlightRefundActivity.this, response.getException().getMessage());
                    }
                });
    }

    /**
     * 构造Json数据
     */
    public JSONObject buildRefundJson() {

        // Builds {"refund_order": {"orderNo", "passengerInfos": [one passenger object],
        // "reasonType", and for OTHER "reasonDesc"}}; the array holds just the single passenger
        // passed in.
        JSONObject refundJson = new JSONObject();
        JSONObject refundOrder = new JSONObject();
        JSONArray passengerInfos = new JSONArray();
        JSONObject psJsonObject = new JSONObject();

        try {
            psJsonObject.put("firstName", passenger.first_name.toUpperCase());
            psJsonObject.put("lastName", passenger.lasts_name.toUpperCase());
            psJsonObject.put("cardType", passenger.cardType);
            psJsonObject.put("cardNum", passenger.card_num);
            passengerInfos.put(psJsonObject);
            refundOrder.put("orderNo", orderNo);
            refundOrder.put("passengerInfos", passengerInfos);
            refundOrder.put("reasonType", refundReasons.get(selectedIndex).code);
            // reasonDesc is added only for OTHER; text typed under any other reason is not sent.
            if ("OTHER".equals(refundReasons.get(selectedIndex).code)) {
                refundOrder.put("reasonDesc", refundEditText.getText().toString());
            }
            refundJson.put("refund_order", refundOrder);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.w("data",refundJson.toString());
        return refundJson;
    }
}
