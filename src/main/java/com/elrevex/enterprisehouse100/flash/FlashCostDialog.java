/*
 * Bottom sheet that lists fixed tip choices. Tapping one closes the sheet and reports the chosen
 * label through FlashDialogListener; the close icon dismisses without any callback.
 */
package com.elrevex.enterprisehouse100.flash;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.R;

/**
 * 闪送小费选择。“不加小费”或“N元”，下单页去掉“元”后按数字计入附加费；
 * 点选即关闭并回调，weight 传空串。
 */
public class FlashCostDialog extends Dialog implements AdapterView.OnItemClickListener {
    /**
     * Labels are sent back verbatim, so callers must parse them; index 0 means no tip.
     */
    private static final String[] TIPS = {"不加小费", "5元", "10元", "15元", "20元", "30元"};

    private Context context;
    private FlashDialogListener listener;

    public FlashCostDialog(Context context, FlashDialogListener listener) {
        super(context, R.style.BottomDialog);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_flash_cost);
        ListView tipList = (ListView) findViewById(R.id.flash_cost_lv);
        tipList.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, TIPS));
        tipList.setOnItemClickListener(this);
        findViewById(R.id.flash_cost_iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Window setup runs after setContentView: the sheet is pinned to the bottom, animated with
        // DialogAnimation and widened to the full screen width in pixels.
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.DialogAnimation);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = context.getResources().getDisplayMetrics().widthPixels;
        window.setAttributes(params);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dismissed before the callback, so the listener sees a closed dialog. The label is looked
        // up by the tapped row (position 2 gives "10元"), and weight is always the empty string.
        dismiss();
        listener.onGoodsSelected(this, TIPS[position], "");
    }
}
