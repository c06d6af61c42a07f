/*
 * Receives WeChat SDK callbacks when a login or share request returns to the app. onCreate and
 * onNewIntent pass the incoming intent to the SDK, which then calls onResp. A successful login
 * whose state equals "wechat_login_state" is forwarded as a local broadcast carrying the
 * authorization code. Denial, cancellation and other errors show a toast instead. Every response
 * path finishes the activity.
 */
package com.elrevex.enterprisehouse100.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler{
	private IWXAPI wxApi;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 实例化WxApi
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.handleIntent(getIntent(), this);
	}
	
	@Override
	@Instrumented
	protected void onNewIntent(Intent intent) {
	    VdsAgent.onNewIntent(this, intent);
	    super.onNewIntent(intent);
	    // setIntent keeps getIntent() in step with the newest callback intent.
	    setIntent(intent);
	    wxApi.handleIntent(intent, this);
	}
	
	@Override
	public void onReq(BaseReq req) {
		Log.i("111", "WXPayEntryActivity --- onReq()");
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.i("111", "WXPayEntryActivity --- onResp() --- resp.errCode = " + resp.errCode);
		if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
		    String state = "";
		    String code = "";
		    // Only login responses set state; a share response leaves state empty, so it never
		    // triggers the login broadcast.
		    if (resp instanceof SendAuth.Resp) { // 微信登陆
		        SendAuth.Resp sendResp = (SendAuth.Resp) resp;
		        state = sendResp.state;
		        code = sendResp.code;
		    } else if(resp instanceof SendMessageToWX.Resp){ // 微信分享
		        code += ((SendMessageToWX.Resp)resp).errCode;
		    }
		    
		    // The state must match the one sent with the login request. Receivers registered for
		    // this action through LocalBroadcastManager in this process get the code under
		    // "wechat_login_code".
		    if ("wechat_login_state".equals(state)) {
		        Intent weixinLoginIntent = new Intent();
		        weixinLoginIntent.setAction("com.elrevex.enterprisehouse100.login.weixin");
		        weixinLoginIntent.putExtra("wechat_login_code", code);
		        LocalBroadcastManager.getInstance(this).sendBroadcast(weixinLoginIntent);
            }

			finish();
		} else if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
			ToastUtils.show(this, "拒绝了授权");
			finish();
		} else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
			ToastUtils.show(this, "取消了授权");
			finish();
		} else {
			ToastUtils.show(this, "操作失败，请重试或者联系客服");
			finish();
		}
	}
}
