/*
 * Bottom sheet listing the cabin names passed to the constructor. A tap closes the sheet, then
 * reports the dialog, the tapped index and that name to the listener. The cancel button closes it
 * without any callback.
 */
package com.elrevex.enterprisehouse100.flight.international.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.R;

import java.util.List;

/**
 * 描述：国际机票舱位选择弹框，选中后关闭并回调
 */
public class CabinSelectDialog extends Dialog {
    private Context context;
    private OnCabinSelectedListener listener;
    private List<String> cabinNames;

    public CabinSelectDialog(Context context, OnCabinSelectedListener listener, List<String> cabinNames) {
        super(context, R.style.dialog);
        this.context = context;
        this.listener = listener;
        this.cabinNames = cabinNames;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cabin_select);
        // 设置dialog在底部，宽度占满
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setWindowAnimations(R.style.AnimBottom);
        // Full screen width in pixels; the height is left to the layout and theme.
        lp.width = dm.widthPixels;
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);

        ListView listView = (ListView) findViewById(R.id.cabin_list);
        // ArrayAdapter writes each name's toString into the TextView with id text in
        // item_cabin_select.
        listView.setAdapter(new ArrayAdapter<>(context, R.layout.item_cabin_select, R.id.text, cabinNames));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissed before the callback. position indexes cabinNames directly because the
                // adapter shows that same list in the same order.
                dismiss();
                // A null listener is allowed; the tap then just closes the sheet.
                if (listener != null) {
                    listener.onCabinSelected(CabinSelectDialog.this, position, cabinNames.get(position));
                }
            }
        });
        findViewById(R.id.cabin_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public interface OnCabinSelectedListener {
        void onCabinSelected(Dialog dialog, int index, String name);
    }
}
