/*
 * Shows the signed-in user's enterprise as a QR code with the enterprise name, and offers a share
 * dialog for the same content. On creation the name label is filled from UserInfo, or from
 * UserCompany when no user info is stored. The QR text is then built once and rendered to a 400 by
 * 400 bitmap. qrContent is the state the two steps share: onClick hands it to a ShareDialog that
 * is built on the first share tap and reused after that.
 */
package com.elrevex.enterprisehouse100.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.bean.user.UserCompany;
import com.elrevex.enterprisehouse100.bean.user.UserInfo;
import com.elrevex.enterprisehouse100.dialog.ShareDialog;
import com.elrevex.enterprisehouse100.lib_zxing.activity.QRCodeEncoder;
import com.elrevex.enterprisehouse100.util.StringUtils;

public class EnterpriseQRAcitivity extends BaseActivity implements View.OnClickListener {
    private ImageView qrBackView;
    private LinearLayout shareWechatLayout;
    private ImageView qrImageView;
    private TextView qrNameView;

    private Bitmap qrBitmap, logoBitmap;
    private ShareDialog shareDialog;
    private String shareTitle = "分享给同事，帮助同事快速注册及加入企业";
    private String shareHint = "还在疑惑如何加入企业嘛？在这里快速注册加入企业";
    /**
     * Starts empty and holds the encoded QR text once initViews has run; the share dialog receives
     * the value current at its first creation.
     */
    private String qrContent = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enterprise_qracitivity);
        initViews();
    }

    private void initViews() {
        qrBackView = (ImageView) findViewById(R.id.qr_back);
        shareWechatLayout = (LinearLayout) findViewById(R.id.share_wechat);
        qrImageView = (ImageView) findViewById(R.id.qr_enterprise_image);
        qrNameView = (TextView) findViewById(R.id.qr_enterprise_name);
        qrBackView.setOnClickListener(this);
        shareWechatLayout.setOnClickListener(this);
        logoBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.share_logo);

        UserInfo userInfo = UserInfo.getUserInfo(this);
        if(userInfo != null){
            // When user info exists but its organization is empty, the label keeps its layout
            // default instead of falling back to the company name.
            if(StringUtils.isNotEmpty(userInfo.organization)){
                qrNameView.setText(userInfo.organization);
            }
        }else{
            qrNameView.setText(UserCompany.getUserCompany(this).name);
        }


        // Either branch builds the QR text as the organization code, then "&orgin=", then the
        // company name; for code X and company Y the result is "X&orgin=Y".
        if (ApiUrls.baseUrl.contains("production")) {
            qrContent = "";
            qrContent = qrContent + userInfo.organization_code + "&orgin=" + UserCompany.getUserCompany(this).name;
        } else {
            qrContent = "";
            qrContent = qrContent + userInfo.organization_code + "&orgin=" + UserCompany.getUserCompany(this).name;
        }
        // The bitmap is kept in qrBitmap and shown directly in the image view.
        qrBitmap = QRCodeEncoder.createQRCode(qrContent, 400, 400, null);
        qrImageView.setImageBitmap(qrBitmap);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.qr_back:
                finish();
                break;
            case R.id.share_wechat:
                // The dialog is created only on the first tap, so later taps reuse it with the
                // qrContent it was given then.
                if (shareDialog == null) {
                    shareDialog = new ShareDialog(this, qrContent);
                }
                shareDialog.show();
                break;
        }
    }
}
