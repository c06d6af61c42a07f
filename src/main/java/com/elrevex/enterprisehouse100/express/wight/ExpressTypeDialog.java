/*
 * A bottom dialog that lists delivery types in a RecyclerView and reports the one the user taps.
 * The constructor only stores the list, the preselected entry and the callback. onCreate marks
 * entries as checked by matching their business type against the preselection, builds the list and
 * sizes the window. A tap clears every checked flag, checks the tapped row, dismisses the dialog
 * and then calls the listener with the chosen entry. The entries in the caller's list are changed
 * in place, so the caller's objects keep the new checked flags.
 */
package com.elrevex.enterprisehouse100.express.wight;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.express.activity.TipActivity;
import com.elrevex.enterprisehouse100.express.adapter.KuaiJianLeiXingAdapter;
import com.elrevex.enterprisehouse100.express.bean.DeliverTimesBean;

import java.util.List;

/**
 * 快递类型
 */
public class ExpressTypeDialog extends Dialog implements View.OnClickListener {

    private Context context;
    /**
     * May be null, in which case the checked flags on the entries are left as the caller set them.
     */
    private DeliverTimesBean.DataBean selectedType;
    private OnTypeSelectedListener listener;
    /**
     * This is the caller's list object, not a copy, and its entries' checked flags are rewritten
     * both here and on every tap.
     */
    private List<DeliverTimesBean.DataBean> types;

    public ExpressTypeDialog(@NonNull Context context, List<DeliverTimesBean.DataBean> types,
                             DeliverTimesBean.DataBean selectedType, OnTypeSelectedListener listener) {
        super(context, R.style.BottomDialog);
        this.context = context;
        this.selectedType = selectedType;
        this.listener = listener;
        this.types = types;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.bottom_dialog_kuaijianleixing, null);

        // Matching uses equals on the business type, so every entry whose type equals the
        // preselected one is checked. Calling getBusiness_type() on an entry that returns null
        // throws a NullPointerException.
        if (selectedType != null) {
            for (int i = 0;i<types.size();i++){
                if (types.get(i).getBusiness_type().equals(selectedType.getBusiness_type())){
                    types.get(i).setChecked(true);
                }else {
                    types.get(i).setChecked(false);
                }
            }
        }

        RecyclerView rv = (RecyclerView) root.findViewById(R.id.recycle_kuaijianleixing);
        ImageView ivLeft = (ImageView) root.findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left);
        TextView tvRight = (TextView) root.findViewById(R.id.tv_detail_role);

        ivLeft.setOnClickListener(this);
        tvRight.setOnClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        rv.setLayoutManager(layoutManager);

        KuaiJianLeiXingAdapter adapter = new KuaiJianLeiXingAdapter(R.layout.bottom_dialog_kuaijian_item, types);
        rv.setAdapter(adapter);

        // A View holds a single click listener, so this replaces the one set above. Taps on the
        // text go to a DismissWarningListener built with this dialog, not to onClick.
        tvRight.setOnClickListener(new DismissWarningListener(this));
        // The steps run in this order: reset all flags, flag the tapped entry, refresh the rows,
        // dismiss, and only then notify. The listener therefore receives a dialog that is already
        // dismissed.
        adapter.setOnItemClickListener((BaseQuickAdapter adapter1, View view, int position) -> {
            for (int i = 0;i<types.size();i++){
                types.get(i).setChecked(false);
            }
            types.get(position).setChecked(true);
            // The tapped row's check image is shown at once, and notifyDataSetChanged then rebinds
            // every row from the checked flags.
            view.findViewById(R.id.img_kuaijian_item_checked).setVisibility(View.VISIBLE);
            adapter1.notifyDataSetChanged();
            dismiss();
            if (listener != null) {
                listener.onTypeSelected(this, types.get(position));
            }
        });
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
        params.height = root.getMeasuredHeight();
        params.alpha = 9f;
        window.setAttributes(params);
    }

    /**
     * 打开友情提示
     */
    final void openTipActivity(View v) {
        // Starts TipActivity from the dialog's context, passing a drawable resource id under the
        // "image" extra.
        context.startActivity(new Intent(context, TipActivity.class).putExtra("image", R.mipmap.shunfengleixingshuoming));

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Only the back icon is handled here, and any other id does nothing.
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                this.dismiss();
                break;

        }
    }

    /**
     * Called once for each row tap, after the dialog has been dismissed.
     */
    public interface OnTypeSelectedListener {
        void onTypeSelected(ExpressTypeDialog dialog, DeliverTimesBean.DataBean type);
    }
}
