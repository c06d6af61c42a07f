/*
 * Offers customer contact as a full-width bottom sheet with rows for online chat, a phone dial-out
 * and cancel. onCreate reads the contact phone number from preferences, falling back to a default
 * when none is stored, and shows it in a text view. Each row launches its screen and then
 * dismisses the dialog, and touching outside also closes it.
 */
package com.elrevex.enterprisehouse100.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import chat.icloudsoft.userwebchatlib.ui.activity.SessionDetailsActivity;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.bean.user.UserInfo;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;

/**
 * @Description 联系客服Dialog
 */

public class ServerContactDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private String phone;

    public ServerContactDialog(Context context) {
        super(context, R.style.dialog);
        this.context = context;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_server_contact);
        // The stored value is read once for display here; the dial action reads it again when
        // tapped.
        phone = PreferenceUtil.getString(context, "contact_phone", "contact_phone", "021-00000000");
        initWindow();
        setCanceledOnTouchOutside(true);

        findViewById(R.id.server_contact_rl_weixin).setOnClickListener(this);
        findViewById(R.id.server_contact_rl_contact).setOnClickListener(this);
        findViewById(R.id.server_contact_tv_cancel).setOnClickListener(this);
        ((TextView) findViewById(R.id.server_contact_tv_contact)).setText(phone);
    }

    /**
     * 自定义弹窗尺寸
     */
    private void initWindow() {
        DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕参数
        int widow_width = d.widthPixels;// 屏幕宽度
        Window dialogWindow = this.getWindow();
        dialogWindow.setWindowAnimations(R.style.bottom_menu_animation);
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.width = widow_width;
        // Full screen width, anchored to the bottom edge; the height comes from the layout.
        p.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(p);
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.server_contact_rl_weixin:
                //在线客服
                UserInfo userInfo = UserInfo.getUserInfo(context);
                Intent intent = new Intent(context, SessionDetailsActivity.class);
                intent.putExtra("hostNum", "5101");
                intent.putExtra("custId", userInfo.cell);
                intent.putExtra("imUserNick", userInfo.name);
                intent.putExtra("strIMUserheadimgurl", userInfo.avatar);
                intent.putExtra("MessageFlag","1");
                context.startActivity(intent);
                dismiss();
                break;
            case R.id.server_contact_rl_contact:
                //电话联系
                String phone = PreferenceUtil.getString(context, "contact_phone", "contact_phone", "021-00000000");
                // ACTION_DIAL only opens the dialer with the number filled in and does not place
                // the call, so no call permission is needed.
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                // NEW_TASK lets the dialer start even when the context is not an activity.
                dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(dialIntent);
                dismiss();
                break;
            case R.id.server_contact_tv_cancel:
                dismiss();
                break;
        }
    }

}
