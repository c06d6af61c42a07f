/*
 * Shows the new-version number and notes from a CheckVersion and sends the user to a download
 * page. onCreate compares the server's android_num with the installed version code; when the
 * server's is higher and update_type is "temporary_update", the dialog cannot be cancelled, the
 * close icon is hidden, and a forced-update mark is saved through PreferenceUtil. The update
 * button opens the page and finishes the app's activities. The dismiss() override notifies an
 * optional DismissListener after every dismissal.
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

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.WelcomeActivityKT;
import com.elrevex.enterprisehouse100.app.ActivityStack;
import com.elrevex.enterprisehouse100.bean.CheckVersion;
import com.elrevex.enterprisehouse100.util.DeviceUtils;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;

/**
 * @describe 更新 Dialog
 */
public class UpdateDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private CheckVersion version;
    /**
     * Null when the two-argument constructor is used, so dismiss() checks it before calling.
     */
    private DismissListener listener;

    public UpdateDialog(Context context, CheckVersion version) {
        super(context, R.style.dialog);
        this.context = context;
        this.version = version;
    }

    public UpdateDialog(Context context, CheckVersion version, DismissListener listener) {
        super(context, R.style.dialog);
        this.context = context;
        this.version = version;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_update_dialog);
        initViews();
        initWindow();
        this.setCanceledOnTouchOutside(false);

        // Example: android_num 120 against an installed code of 118 counts as newer; equal or
        // lower values always show the close icon.
        if (version.android_num > DeviceUtils.getVersionCode(context)) {
            if ("temporary_update".equals(version.update_type)) {
                // With cancel disabled and the close icon gone, neither the back key nor an
                // outside touch can close the dialog, leaving only the update button.
                setCancelable(false);
                PreferenceUtil.markForceUpdate(context);
                findViewById(R.id.update_dialog_iv_close).setVisibility(View.GONE);

            } else {
                findViewById(R.id.update_dialog_iv_close).setVisibility(View.VISIBLE);
            }
        } else {
            //当前应用版本不低于服务器 android 版本,显示关闭按钮
            findViewById(R.id.update_dialog_iv_close).setVisibility(View.VISIBLE);

        }
    }

    private void initViews() {
        findViewById(R.id.update_dialog_tbv_update).setOnClickListener(this);
        findViewById(R.id.update_dialog_iv_close).setOnClickListener(this);
        TextView tv_version = (TextView) findViewById(R.id.update_dialog_tv_version);
        TextView tv_content = (TextView) findViewById(R.id.update_dialog_tv_content);
        // Text is taken straight from the CheckVersion fields, so a null value shows as empty
        // text.
        tv_version.setText(version.android_version_num);
        tv_content.setText(version.content);
    }

    /**
     * 自定义弹窗尺寸
     */
    private void initWindow() {
        DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕参数
        int widow_height = d.heightPixels;// 屏幕高度
        int widow_width = d.widthPixels;// 屏幕宽度
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        dialogWindow.setWindowAnimations(R.style.bottom_menu_animation);
        p.width = widow_width;
        p.height = widow_height;
        p.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(p);
    }


    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.update_dialog_iv_close:
                dismiss();
                break;
            case R.id.update_dialog_tbv_update:
                // Opens the download page with a VIEW intent; startActivity throws if no app on
                // the device can handle it.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.elrevex.enterprisehouse100"));
                context.startActivity(intent);
                // The welcome activity is finished explicitly before everything else in the stack,
                // so the app closes behind the opened page; this branch never calls dismiss(), so
                // it does not notify the listener itself.
                ActivityStack.getInstance().finishActivity(WelcomeActivityKT.class);
                ActivityStack.getInstance().finishAll();
                break;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * Callback run once per dismiss() call after the dialog has closed.
     */
    public interface DismissListener {
        void onDismiss();
    }
}
