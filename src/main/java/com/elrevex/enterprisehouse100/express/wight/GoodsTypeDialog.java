/*
 * A bottom dialog for choosing a goods category and a piece count. The goodsType and count fields
 * hold the current choice, and three inputs update them. The radio group sets one of five fixed
 * category names. The free-text field sets "其他/" plus the typed text and clears the radio check.
 * The quantity field parses its text into count. onCreate attaches these listeners before
 * restoring the starting values, so the restore goes through the text watchers. The confirm button
 * checks both fields and passes them to the listener without dismissing the dialog.
 */
package com.elrevex.enterprisehouse100.express.wight;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import com.elrevex.enterprisehouse100.express.bean.CheckItemBean;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 物品类型---快递类型
 */
public class GoodsTypeDialog extends Dialog implements View.OnClickListener {

    private Context context;

    private MyRadioGroup radioGroup;
    private EditText otherEdit;
    private List<CheckItemBean> items = new ArrayList<>();

    /**
     * Holds one of the five radio names, a "其他/"-prefixed free text, or an empty or null value
     * meaning nothing has been chosen yet.
     */
    private String goodsType;
    /**
     * A value of 0 marks empty or unparsable input, and any value below 1 is refused on confirm.
     */
    private int count = 1;

    private OnGoodsSelectedListener listener;

    public GoodsTypeDialog(@NonNull Context context, String goodsType, int count,
                           OnGoodsSelectedListener listener) {
        super(context, R.style.BottomDialog);
        this.context = context;
        this.goodsType = goodsType;
        this.count = count;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.bottom_dialog_wupin2, null);

        radioGroup = (MyRadioGroup) root.findViewById(R.id.rg_wupin_select);
        ImageView ivLeft = (ImageView) root.findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left);
        TextView tvRight = (TextView) root.findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_tv_right);
        otherEdit = (EditText) root.findViewById(R.id.et_qita);
        EditText jianshuEdit = (EditText) root.findViewById(R.id.et_jianshu);

        ivLeft.setOnClickListener(this);
        tvRight.setOnClickListener(this);

        otherEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only non-empty text takes effect, so clearing the field keeps the last "其他/…"
                // value. clearCheck runs before the assignment, so anything the radio listener
                // does when the group is cleared is overwritten. For example, typing "书" gives
                // "其他/书".
                if (StringUtils.isNotEmpty(s.toString())){
                    radioGroup.clearCheck();
                    goodsType = "其他/"+s.toString();
                }
            }
        });
        jianshuEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field sets count to 0, and a negative entry such as "-3" parses to -3,
                // so both are refused on confirm.
                if (StringUtils.isNotEmpty(s.toString())){
                    try {
                        // The text is read as decimal, so "010" gives 10. On a parse failure count
                        // is set to 0, which the confirm button rejects, and the error is logged.
                        count = Integer.parseInt(s.toString());
                    }catch (NumberFormatException e){
                        count = 0;
                        Log.e("111",e.toString());
                    }
                }else {
                    count = 0;
                }
            }
        });

        // Any id that matches none of the five cases, such as a cleared group, leaves goodsType
        // unchanged.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_wenjian:
                    goodsType = "文件";
                    break;
                case R.id.rb_shumachanpin:
                    goodsType = "数码产品";
                    break;
                case R.id.rb_riyongpin:
                    goodsType = "日用品";
                    break;
                case R.id.rb_fushi:
                    goodsType = "服饰";
                    break;
                case R.id.rb_shipin:
                    goodsType = "食品";
                    break;
            }
        });

        // This must run after the watchers are attached. For the free-text case, setText fires the
        // watcher, which rebuilds goodsType from the text it was given.
        checkSelectedRadio();

        // setText fires the quantity watcher, which parses the same number back into count. A
        // starting count of 0 is shown as "0".
        jianshuEdit.setText(count+"");

        setContentView(root);

        Window window = this.getWindow();
        //Dialog弹出的位置
        window.setGravity(Gravity.BOTTOM);
        //弹进 弹出 的动画
        window.setWindowAnimations(R.style.DialogAnimation);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        //设置宽度充满屏幕
        params.width = context.getResources().getDisplayMetrics().widthPixels;
        //根据视图大小设置Dialog视图高度
        root.measure(0, 0);
        // The window uses the full display width and the natural height of the content, with the
        // same setup as the other bottom dialogs.
        params.height = root.getMeasuredHeight();
        params.alpha = 9f;
        window.setAttributes(params);
    }

    private void checkSelectedRadio(){
        if (StringUtils.isNotEmpty(goodsType)){
            if (goodsType.equals("文件")) {
                radioGroup.check(R.id.rb_wenjian);
            } else if (goodsType.equals("数码产品")) {
                radioGroup.check(R.id.rb_shumachanpin);
            } else if (goodsType.equals("日用品")) {
                radioGroup.check(R.id.rb_riyongpin);
            } else if (goodsType.equals("服饰")) {
                radioGroup.check(R.id.rb_fushi);
            } else if (goodsType.equals("食品")) {
                radioGroup.check(R.id.rb_shipin);
            } else if (goodsType.contains("其他")){
                // substring(3) removes the three-character prefix "其他/". For example, "其他/书" puts
                // "书" in the field, and the watcher then sets goodsType back to "其他/书".
                otherEdit.setText(goodsType.substring(3));
            }
        }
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
                // The category is checked before the count, so only one message appears at a time.
                // On success the listener is called, but the dialog stays open.
                if (StringUtils.isEmpty(goodsType)) {
                    ToastUtils.show(context,"请选择快件类型！");
                }else if (count < 1){
                    ToastUtils.show(context,"请设置正确的快件数量！");
                } else {
                    if (listener!=null){
                        listener.onGoodsSelected(this,goodsType,count);
                    }
                }
                break;
        }
    }

    /**
     * Receives the dialog itself along with the current category and count.
     */
    public interface OnGoodsSelectedListener {
        void onGoodsSelected(GoodsTypeDialog dialog, String goodsType, int count);
    }
}
