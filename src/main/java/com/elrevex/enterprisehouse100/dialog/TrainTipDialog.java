/*
 * Shows a full-screen tip about the ticket-grabbing rules, built from fixed text. onCreate sets
 * the layout, fills the title and the five rule lines, then sizes the window and turns off closing
 * by outside touch. The close icon is the only view with a click handler, and dismissing is all it
 * does.
 */
package com.elrevex.enterprisehouse100.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;

public class TrainTipDialog extends Dialog implements View.OnClickListener {


    private Context context;

    public TrainTipDialog(Context context) {
        super(context, R.style.dialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_train_tip_dialog);
        initViews();
        initWindow();
        // Outside touches no longer close the dialog, but cancelable is left unchanged, so the
        // back key still cancels it.
        this.setCanceledOnTouchOutside(false);
    }

    private void initViews() {
        ImageView iv_bg = (ImageView) findViewById(R.id.train_tip_dialog_iv_bg);
        TextView tv_title = (TextView) findViewById(R.id.train_tip_dialog_tv_title);
        TextView tv_content = (TextView) findViewById(R.id.train_tip_dialog_tv_content);
        findViewById(R.id.train_tip_dialog_iv_close).setOnClickListener(this);
        tv_title.setText("抢票说明");
        // Each of the five rules ends in a newline, so the text view gets one line per rule plus a
        // trailing empty line.
        StringBuffer sb = new StringBuffer();
        sb.append("1、抢票排队人数较多，采用先付费形式抢票。\n");
        sb.append("2、到期未抢票成功，则会全额退款。\n");
        sb.append("3、正常购票与抢票订单的车次不冲突。\n");
        sb.append("4、发车前3小时以上的可进行抢票操作。\n");
        sb.append("5、下单时以所选车次和座次中最高票价收取费用，卧铺以下铺价格为准。抢票成功以后，按实际情况退还差额。\n");
        tv_content.setText(sb);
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
            case R.id.train_tip_dialog_iv_close:
                dismiss();
                break;
        }
    }
}
