/*
 * Bottom-sheet dialog that lists address strings for a choice at one of three levels. The caller
 * fills it with setData and a flag, and a tap on a row reports that string to the
 * OnAddressSelectListener method that the flag selects. The list object is shared with the adapter
 * and refilled in place, so setData can run before or after the dialog is shown. The window spans
 * the full screen width and 80% of the screen height.
 */
package com.elrevex.enterprisehouse100.express.wight;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.express.adapter.ExpressSelectAddressAdapter;

import java.util.ArrayList;
import java.util.List;

public class AddressSelectDialog extends Dialog implements View.OnClickListener {
    private Context context;
    /**
     * Refilled in place and never replaced, because the adapter built in onCreate holds this same
     * list.
     */
    private List<String> lists = new ArrayList<>();
    private ExpressSelectAddressAdapter adapter;
    private OnAddressSelectListener listener;
    private TextView addressTextView;
    /**
     * The flag from setData; it selects which listener callback a row tap calls.
     */
    private int type;

    public AddressSelectDialog(@NonNull Context context,
                                OnAddressSelectListener listener) {
        super(context, R.style.BottomDialog);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Null or empty data simply clears the list.
     */
    public void setData(List<String> data, int flag) {
        this.type = flag;

        lists.clear();
        if (data != null && data.size() > 0) {
            lists.addAll(data);
        }
        // Before onCreate there is no adapter yet, so one is created here so that it can be
        // notified; onCreate later builds its own adapter over the same list, so rows set here
        // still appear.
        if (adapter == null) {
            adapter = new ExpressSelectAddressAdapter(R.layout.item_express_select_address, lists);
        }
        adapter.notifyDataSetChanged();


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.bottom_dialog_select_address, null);

        RecyclerView addressRecyclerView = (RecyclerView) layout.findViewById(R.id.recycle_select_address);
        addressTextView = (TextView) this.findViewById(R.id.address_list_tv_address);
        ImageView closeIv = (ImageView)layout.findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left);

        closeIv.setOnClickListener(this);

        addressRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new ExpressSelectAddressAdapter(R.layout.item_express_select_address, lists);

        adapter.setOnItemClickListener((adapter, view, position) -> {

            Log.i("111", "flag = " + type + " --- lists.get(position) = " + lists.get(position));
            // Flags 20 and 30 both report a primary choice, 40 reports a secondary choice and 50 a
            // tertiary choice; with any other flag a tap does nothing.
            if (type == 20) {
                listener.onPrimarySelected(lists.get(position));
            } else if (type == 30) {
                listener.onPrimarySelected(lists.get(position));
            } else if (type == 40) {
                listener.onSecondarySelected(lists.get(position));
            } else if (type == 50) {
                listener.onTertiarySelected(lists.get(position));
            }

        });
        addressRecyclerView.setAdapter(adapter);
        setContentView(layout);
        setWindowLayout(layout);

    }

    private void setWindowLayout(LinearLayout layout) {
        Window dialogWindow = this.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.DialogAnimation);
        WindowManager.LayoutParams p = dialogWindow.getAttributes();

        // Zero offsets combined with bottom gravity pin the dialog to the bottom edge.
        p.x = 0;
        p.y = 0;
        //设置宽
        p.width = context.getResources().getDisplayMetrics().widthPixels;
        //设置高计算方式
        layout.measure(0, 0);
        // Height is 80% of the screen height, so a display 1920 pixels high gives a dialog 1536
        // pixels high.
        p.height = (int)(context.getResources().getDisplayMetrics().heightPixels * 0.8f);

        p.alpha = 9.0f;
        dialogWindow.setAttributes(p);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                // Closing only dismisses the dialog; no callback is sent.
                this.dismiss();
                break;
        }
    }

    public interface OnAddressSelectListener {
        void onPrimarySelected(String address);
        void onSecondarySelected(String address);
        void onTertiarySelected(String address);
    }
}
