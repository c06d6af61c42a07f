/*
 * Shows a captured screenshot as a full-screen, undimmed overlay with share and customer-service
 * actions, and closes itself five seconds after show(). The image path from the constructor is
 * decoded in onCreate, and setImagePath decodes a new one later. Tapping the blank area dismisses;
 * the left action shares the file through the system chooser; the right action opens a chat
 * session when the user is logged in, or the login screen otherwise. show() posts a delayed
 * message to dismissHandler, and onStop removes it so a pending auto-close cannot fire after the
 * dialog stops.
 */
package com.elrevex.enterprisehouse100.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import chat.icloudsoft.userwebchatlib.ui.activity.SessionDetailsActivity;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.LoginActivityKT;
import com.elrevex.enterprisehouse100.bean.user.UserInfo;
import com.elrevex.enterprisehouse100.bean.user.UserLogin;
import com.elrevex.enterprisehouse100.util.FileProviderUtils;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.io.File;

/**
 * 截屏dialog
 */

public class ScreenShotDialog extends Dialog implements View.OnClickListener {

    private Context context;

    private View spaceView;
    private ImageView picView;
    private TextView leftView;
    private TextView rightView;


    private String imagePath;

    // 显示5秒后自动关闭
    private Handler dismissHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    dismiss();
                    break;
            }
        }
    };

    public ScreenShotDialog(Context context, String imagePath) {
        super(context, R.style.dialog);
        this.context = context;
        this.imagePath = imagePath;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_screen_shot);

        initWindow();
        spaceView = findViewById(R.id.dialog_screen_v_space);
        picView = (ImageView) findViewById(R.id.dialog_screen_iv_pic);
        leftView = (TextView) findViewById(R.id.dialog_screen_tv_left);
        rightView = (TextView) findViewById(R.id.dialog_screen_tv_right);

        spaceView.setOnClickListener(this);
        leftView.setOnClickListener(this);
        rightView.setOnClickListener(this);

        // decodeFile returns null when the file is missing or cannot be decoded, which leaves the
        // image view empty; the bitmap is decoded at full size.
        picView.setImageBitmap(BitmapFactory.decodeFile(imagePath));

    }

    /**
     * 自定义弹窗尺寸
     */
    private void initWindow() {
        // The window is sized to the full screen and centered, and dimAmount 0 keeps whatever is
        // behind it from darkening.
        DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕参数
        int widow_height = d.heightPixels;// 屏幕高度
        int widow_width = d.widthPixels;// 屏幕宽度
        Window dialogWindow = this.getWindow();
        dialogWindow.setWindowAnimations(R.style.bottom_menu_animation);
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.width = widow_width;
        p.height = widow_height;
        p.gravity = Gravity.CENTER;
        p.dimAmount = 0.0f; //背景不变暗
        dialogWindow.setAttributes(p);
    }

    /**
     * Only valid after onCreate, because picView is assigned there; calling it earlier
     * dereferences a null view.
     */
    public void setImagePath(String path) {
        imagePath = path;
        picView.setImageBitmap(BitmapFactory.decodeFile(path));
    }


    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.dialog_screen_v_space:
                dismiss();
                break;
            case R.id.dialog_screen_tv_left:
                // The dialog is dismissed before each action starts, so it is gone when the next
                // screen opens.
                dismiss();
                // The image is shared as a file provider Uri of imagePath, with a read grant, through
                // the system chooser.
                Uri imageUri = FileProviderUtils.getUriForFile(context, new File(imagePath));
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);//设置分享行为
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);//添加分享内容
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("image/*");//设置分享内容的类型
                context.startActivity(Intent.createChooser(shareIntent, "分享"));//创建分享的Dialog
                break;
            case R.id.dialog_screen_tv_right:
                dismiss();
                // Both a non-empty token and the isLogin flag are required; otherwise the user is
                // sent to the login screen.
                if (StringUtils.isNotEmpty(UserLogin.getUserLogin(context).token) && UserLogin.getUserLogin(context).isLogin) {
                    UserInfo userInfo = UserInfo.getUserInfo(context);
                    Intent intent = new Intent(context, SessionDetailsActivity.class);
                    // The extras match those sent by the contact dialog's online-service row.
                    intent.putExtra("hostNum", "5101");
                    intent.putExtra("custId", userInfo.cell);
                    intent.putExtra("imUserNick", userInfo.name);
                    intent.putExtra("strIMUserheadimgurl", userInfo.avatar);
                    intent.putExtra("MessageFlag", "1");
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, LoginActivityKT.class);
                    context.startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void show() {
        super.show();
        VdsAgent.showDialog(this);
        // Each show() posts another 5000 ms message; removeMessages(0) in onStop clears all of
        // them at once.
        dismissHandler.sendEmptyMessageDelayed(0, 5000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        dismissHandler.removeMessages(0);
    }
}
