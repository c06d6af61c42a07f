/*
 * Bottom-sheet dialog for setting an insured declared value and showing the estimated fee that
 * results. The constructor takes the current declared value and fee as strings. Every change in
 * the numeric field recomputes both, and the commit button hands them, together with the dialog,
 * to the OnCommitListener. Another link opens TipActivity with an image resource that describes
 * the rules. The window is full width and as tall as its measured content.
 */
package com.elrevex.enterprisehouse100.express.wight;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.express.activity.TipActivity;
import com.elrevex.enterprisehouse100.util.StringUtils;

/**
 *
 *保价设置
 */
public class BaojiaDialog extends Dialog implements View.OnClickListener {
    private Context context;
    /**
     * Current declared value as a decimal string; "0" means none and shows an empty field.
     */
    private String declaredValue;
    /**
     * Current fee as a string, kept in step with the field by the text watcher.
     */
    private String fee;

    public BaojiaDialog(@NonNull Context context,String declaredValue,String fee) {
        super(context, R.style.BottomDialog);
        this.context = context;
        this.declaredValue = declaredValue;
        this.fee = fee;

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.bottom_dialog_baojia, null);

        ImageView closeIv = (ImageView)layout.findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left);
        TextView commitTV = (TextView)layout.findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_tv_right);
        TextView mTVDetailRole =(TextView) layout.findViewById(R.id.tv_detail_role);
        final TextView mTVYuji =(TextView) layout.findViewById(R.id.tv_price_yuji);
        final EditText mETPriceShengming = (EditText) layout.findViewById(R.id.et_price_shengming);
        // Number input restricts the field to digits, which is what Integer.parseInt below
        // expects.
        mETPriceShengming.setInputType(InputType.TYPE_CLASS_NUMBER);
        closeIv.setOnClickListener(this);
        commitTV.setOnClickListener(this);
        mTVDetailRole.setOnClickListener(this);
        mETPriceShengming.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (StringUtils.isNotEmpty(s.toString())) {
                    // Fee tiers: 1–500 gives 1, 501–1000 gives 2, and 0 gives 0. Above 1000,
                    // length*5/1000 is rounded up, so 1999 gives 10.
                    int length = Integer.parseInt(s.toString());
                    if (0 < length && length <=500){
                        length = 1;
                    }else if (500 < length && length <=1000){
                        length = 2;
                    }else if ( length > 1000){
                        // The step at the tier boundary is large: 1001 gives ceil(5.005) = 6,
                        // while 1000 gives 2.
                        length = (int)Math.ceil(length*5.0/1000) ;
                    }else {
                        length = 0 ;
                    }
                    fee = length+"";
                    mTVYuji.setText("¥"+length);
                    // Re-parsing normalises the text, so typing 0500 stores 500.
                    declaredValue = Integer.parseInt(s.toString())+"";
                }else {
                    // An empty field counts as no insurance, which matches the "0" convention used
                    // when the field is prefilled.
                    fee = 0+"";
                    declaredValue = 0+"";
                    mTVYuji.setText("¥0");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The watcher is attached before this prefill, so setting the text recomputes fee and
        // declaredValue from it, and the next line then shows that recomputed fee.
        if (!"0".equals(declaredValue)){
            mETPriceShengming.setText(declaredValue);
        }else {
            mETPriceShengming.setText("");
        }
        mTVYuji.setText("¥"+fee);
        setContentView(layout);
        Window dialogWindow = this.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.DialogAnimation);
        WindowManager.LayoutParams p = dialogWindow.getAttributes();

        p.x = 0;
        p.y = 0;
        //设置宽
        p.width = context.getResources().getDisplayMetrics().widthPixels;
        //设置高计算方式
        layout.measure(0, 0);
        // Height comes from measuring the inflated layout with unspecified size, so the sheet is
        // as tall as its content.
        p.height = layout.getMeasuredHeight();

        p.alpha = 9.0f;
        dialogWindow.setAttributes(p);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                this.dismiss();
                break;
            case com.shitaibo.enterprisehouse100.R.id.toolbar_tv_right:
                // Committing does not dismiss the dialog; the dialog is passed to the listener so
                // that the listener can close it. A listener must be set through
                // setOnCommitClickListener before this button is pressed.
                listener.onCommit(this,declaredValue,fee);
                break;
            case R.id.tv_detail_role:
                // The image resource id is passed as an int extra named "image".
                context.startActivity(new Intent(context, TipActivity.class)
                        .putExtra("image",R.mipmap.baojia));
                break;
        }
    }
    public interface OnCommitListener {
        void onCommit(BaojiaDialog dialog,String declaredValue,String fee);

    }
    private OnCommitListener listener;
    public void setOnCommitClickListener(OnCommitListener l) {
        this.listener = l;
    }
}
