/*
 * Shows a QR code for sharing an enterprise and opens a share dialog for the same content.
 * onCreate binds the views and at once calls onSureClicked, which decodes the app logo and renders
 * qrContent into a 400 by 400 QR bitmap carrying that logo, then puts it in qrImage. The share
 * button creates one ShareDialog on first use and reuses it on later taps; the back button
 * finishes the activity.
 */
package com.elrevex.enterprisehouse100.activity;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.dialog.ShareDialog;
import com.elrevex.enterprisehouse100.lib_zxing.activity.QRCodeEncoder;

public class ShareEnterpriseActivity extends BaseActivity {
    private ImageView backButton;
    private ImageView qrImage;
    private TextView shareButton;
    private TextView enterpriseNameView;

    private Bitmap qrBitmap;
    private Bitmap logoBitmap;

    /**
     * Text encoded in the QR code and handed to the ShareDialog; each reads it once, so a change
     * after onCreate reaches neither the image nor an already created dialog.
     */
    private String qrContent = "";
    private ShareDialog shareDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_enterprise);

        initViews();
        // Must run after initViews because it writes into qrImage, which stays null until
        // findViewById has run.
        onSureClicked();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        qrImage = (ImageView) findViewById(R.id.qr_image);
        shareButton = (TextView) findViewById(R.id.share_button);
        enterpriseNameView = (TextView) findViewById(R.id.enterprise_name);

        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
    }

    private void onSureClicked(){
        logoBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.mylogo);
        // The decoded logo goes to the encoder together with the content and a fixed size of 400
        // by 400 pixels.
        qrBitmap = QRCodeEncoder.createQRCode(qrContent, 400, 400, logoBitmap);
        qrImage.setImageBitmap(qrBitmap);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.share_button: {
                // The dialog is built on the first tap only; later taps show the same instance
                // with the content it was built with.
                if(shareDialog == null) {
                    shareDialog = new ShareDialog(this, qrContent);
                }
                ShareDialog dialog = shareDialog;
                dialog.show();
                // analytics tracking of the shown dialog
                boolean tracked = false;
                // After the dialog is shown, it is reported to VdsAgent through the first
                // isRightClass check that matches; the tracked flag makes the later checks skip
                // once one has reported, so each tap produces at most one report.
                if (VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/WXshareDialog", "show", "",
                        "android/app/Dialog")) {
                    VdsAgent.showDialog(dialog);
                    tracked = true;
                }
                if (!tracked && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/WXshareDialog", "show",
                        "", "android/widget/Toast")) {
                    VdsAgent.showToast((Toast) (Object) dialog);
                    tracked = true;
                }
                if (!tracked && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/WXshareDialog", "show",
                        "", "android/app/TimePickerDialog")) {
                    VdsAgent.showDialog((TimePickerDialog) (Object) dialog);
                    tracked = true;
                }
                if (!tracked && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/WXshareDialog", "show",
                        "", "android/widget/PopupMenu")) {
                    VdsAgent.showPopupMenu((PopupMenu) (Object) dialog);
                }
                break;
            }
        }
    }

}
