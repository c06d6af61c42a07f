/*
 * Receives the WeChat SDK's payment result and turns it into a local broadcast on action
 * "com.elrevex.enterprisehouse100.pay.result" with a boolean "result" extra. It then shows a toast
 * and closes. Intents from both onCreate and onNewIntent are passed to the SDK, which calls
 * onResp.
 */
package com.elrevex.enterprisehouse100.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private IWXAPI wxApi;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wxApi.handleIntent(getIntent(), this);
    }
    
    @Override
	@Instrumented
	protected void onNewIntent(Intent intent) {
	    VdsAgent.onNewIntent(this, intent);
	    super.onNewIntent(intent);
	    setIntent(intent);
	    wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {}

	@Override
	public void onResp(BaseResp resp) {
		Log.i("111", "resp.errCode = " + resp.errCode + ", resp.errStr = " + resp.errStr);

		// Every outcome sends this broadcast: true only for ERR_OK, and false for cancellation and
		// any other code, so receivers cannot tell a cancel from a failure.
		Intent intent = new Intent("com.elrevex.enterprisehouse100.pay.result");

		if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
		    intent.putExtra("result", true);
			ToastUtils.show(this, "支付成功，请稍后确认订单详情");
		} else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
		    intent.putExtra("result", false);
			ToastUtils.show(this, "支付取消");
		} else {
		    intent.putExtra("result", false);
			ToastUtils.show(this, "支付失败，请重新尝试或联系客服");
		}

		// Sent after the toast and before finish, through LocalBroadcastManager, so only receivers
		// in this app process see it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		finish();
	}
}
