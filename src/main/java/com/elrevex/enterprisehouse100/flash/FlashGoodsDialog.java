/*
 * Bottom sheet with two single-choice lists, goods type and weight. Confirming closes it and
 * passes both checked labels to FlashDialogListener; the close icon dismisses with no callback.
 */
package com.elrevex.enterprisehouse100.flash;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.R;

/**
 * 闪送物品类型与重量选择。默认为“文件”“小于5公斤”，与下单页的默认值一致；
 * 确定后先关闭弹窗再回调，同一实例可再次 show。
 */
public class FlashGoodsDialog extends Dialog implements View.OnClickListener {
    private static final String[] GOODS = {"文件", "数码产品", "日用品", "服饰", "食品", "鲜花", "蛋糕", "其他"};
    private static final String[] WEIGHTS = {"小于5公斤", "10公斤", "15公斤", "20公斤", "30公斤"};

    private Context context;
    private FlashDialogListener listener;
    /**
     * Kept as fields because onClick reads their checked rows when confirming.
     */
    private ListView goodsList;
    private ListView weightList;

    public FlashGoodsDialog(Context context, FlashDialogListener listener) {
        super(context, R.style.BottomDialog);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_flash_goods);
        goodsList = (ListView) findViewById(R.id.flash_goods_lv_goods);
        weightList = (ListView) findViewById(R.id.flash_goods_lv_weight);
        goodsList.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, GOODS));
        weightList.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, WEIGHTS));
        // Because onCreate runs only on an instance's first show, these defaults are set once.
        // Confirming without touching anything returns "文件" and "小于5公斤", and later choices stay
        // checked on re-show.
        goodsList.setItemChecked(0, true);
        weightList.setItemChecked(0, true);
        findViewById(R.id.flash_goods_iv_close).setOnClickListener(this);
        findViewById(R.id.flash_goods_tv_sure).setOnClickListener(this);

        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.DialogAnimation);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = context.getResources().getDisplayMetrics().widthPixels;
        window.setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.flash_goods_iv_close:
                dismiss();
                break;
            case R.id.flash_goods_tv_sure:
                dismiss();
                // Checked positions index straight into the label arrays. For example, goods row 3
                // and weight row 1 give "服饰" and "10公斤".
                listener.onGoodsSelected(this, GOODS[goodsList.getCheckedItemPosition()],
                        WEIGHTS[weightList.getCheckedItemPosition()]);
                break;
        }
    }
}
