/*
 * Bottom dialog that shares a web page in one of two scenes through WXShare, or copies the URL to
 * the clipboard. In onCreate the layout is set, the window is sized to full screen width and 40%
 * of screen height, and the three option rows are wired to onClick. The URL, title and description
 * are read only when an option is tapped. They can be replaced with setShareData at any time
 * before that.
 */
package com.elrevex.enterprisehouse100.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.util.WXShare;
import com.elrevex.enterprisehouse100.util.ToastUtils;

/**
 * 微信分享
 */
public class ShareDialog extends Dialog implements View.OnClickListener {

    private LinearLayout wechatFriendLayout, momentsLayout,copyLayout;
    private WXShare wxShare;
    private Context context;
    private ClipboardManager clipboardManager;
    private ClipData clipData;
    private String shareUrl;
    /**
     * These defaults are used unless setShareData overwrites them.
     */
    private String shareTitle="给你安利一个敲好用的企业管理神器";
    private String shareDesc="用车、差旅、采购、快递一站搞定,严格控制企业运营成本,还有专票返点哦~";

    public ShareDialog(@NonNull Context context,String url) {
        super(context, R.style.dialog);
        this.context = context;
        shareUrl=url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because findViewById searches the inflated
        // content.
        setContentView(R.layout.layout_wx_share);
        initWindow();
        initViews();
    }

    private void initViews() {
        wechatFriendLayout = (LinearLayout) findViewById(R.id.pengyou);
        momentsLayout = (LinearLayout) findViewById(R.id.pengyouquan);
        copyLayout =(LinearLayout)findViewById(R.id.copy);
        // The share helper and the clipboard service are created only when the dialog is built, so
        // onClick depends on onCreate having run.
        wxShare=new WXShare(context);
        clipboardManager=(ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);

        wechatFriendLayout.setOnClickListener(this);
        momentsLayout.setOnClickListener(this);
        copyLayout.setOnClickListener(this);
    }

    private void initWindow() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int height = dm.heightPixels;
        int width = dm.widthPixels;

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setWindowAnimations(R.style.AnimBottom);

        params.width = width;
        // Height is a fraction of the screen, so a 1920-pixel-tall display gives a 768-pixel
        // dialog.
        params.height = (int) (height * 0.4f);
        params.gravity = Gravity.BOTTOM;

        window.setAttributes(params);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.pengyou:
                //0：微信好友
                share(0);
                break;
            case R.id.pengyouquan:
                //1：朋友圈
                share(1);
                break;
            case R.id.copy:
                // Only the URL is copied, not the title or the description.
                clipData=ClipData.newPlainText("Label",shareUrl);
                clipboardManager.setPrimaryClip(clipData);
                ToastUtils.show(context,"已复制到剪贴板！");
                // Only the copy option dismisses the dialog; the two share options leave it open.
                this.dismiss();
                break;
        }
    }

    /**
     * Also replaces the URL used by the copy option, not just the share text.
     */
    public void setShareData(String url,String title,String content){
        shareUrl=url;
        shareTitle=title;
        shareDesc=content;
    }

    private void share(int scene) {
        // The scene number is passed through unchanged, together with the current URL, title and
        // description.
        wxShare.shareWebpage(scene,context,shareUrl,shareTitle,shareDesc);
    }
}
