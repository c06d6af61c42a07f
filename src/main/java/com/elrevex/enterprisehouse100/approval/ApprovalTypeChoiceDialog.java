/*
 * Bottom-anchored dialog that shows a grid of business types and reports the tapped one to the
 * listener given at construction. TYPES and ICONS are parallel arrays read by the same index, and
 * typeCount limits how many leading entries the grid shows. A tap hands the grid position and
 * TYPES[position] to the listener without closing the dialog; the cancel button closes it.
 */
package com.elrevex.enterprisehouse100.approval;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;

/**
 * 选择业务类型（发起审批、申请发票时用），点中后回调 onTypeChoice(位置, 名称)
 */
public class ApprovalTypeChoiceDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {

    public interface OnTypeChoiceListener {
        void onTypeChoice(int position, String type);
    }

    /**
     * Entries pair with ICONS by index, so adding or reordering a type means changing both arrays
     * in step. The grid position sent to the listener is also an index into this array.
     */
    private static final String[] TYPES = {"用车", "接送机", "国内机票", "国际机票", "火车票", "汽车票", "酒店", "采购", "快递"};
    private static final int[] ICONS = {R.mipmap.service_icon_car, R.mipmap.service_icon_recption, R.mipmap.service_icon_plane,
            R.mipmap.service_icon_inter_plane, R.mipmap.service_icon_train, R.mipmap.service_icon_bus,
            R.mipmap.service_icon_hotel, R.mipmap.service_icon_buy, R.mipmap.service_icon_express};

    private OnTypeChoiceListener listener;
    /**
     * Must not exceed TYPES.length, since getView indexes both arrays with every position below
     * it. With 7, for example, the grid ends at 酒店 and leaves out the last two types.
     */
    private int typeCount = TYPES.length;

    public ApprovalTypeChoiceDialog(Context context, OnTypeChoiceListener listener) {
        super(context, R.style.BottomDialog);
        this.listener = listener;
    }

    /**
     * 只显示前 typeCount 种业务（申请发票时不含采购、快递）
     */
    public ApprovalTypeChoiceDialog(Context context, OnTypeChoiceListener listener, int typeCount) {
        this(context, listener);
        this.typeCount = typeCount;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_approval_type_choice);
        // The window is stretched to full width and pinned to the bottom before the grid is
        // filled. getWindow can return null, and in that case the default placement stays.
        Window window = getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.AnimBottom);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.BOTTOM;
            window.setAttributes(params);
        }
        GridView gridView = (GridView) findViewById(R.id.approval_type_gv);
        gridView.setAdapter(new TypeAdapter());
        gridView.setOnItemClickListener(this);
        findViewById(R.id.approval_type_tv_cancel).setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        if (listener != null) {
            // The position maps straight into TYPES because the grid shows the array's leading
            // entries in order. The dialog stays open after this call.
            listener.onTypeChoice(position, TYPES[position]);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // This listener is registered only on the cancel text, so any click that arrives here just
        // closes the dialog.
        dismiss();
    }

    class TypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return typeCount;
        }

        @Override
        public Object getItem(int position) {
            return TYPES[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused, and only the icon and name are reset, which is everything
            // a cell shows.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_approval_type, parent, false);
            }
            ((ImageView) convertView.findViewById(R.id.approval_type_iv_icon)).setImageResource(ICONS[position]);
            ((TextView) convertView.findViewById(R.id.approval_type_tv_name)).setText(TYPES[position]);
            return convertView;
        }
    }
}
