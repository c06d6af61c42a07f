/*
 * Bottom-sheet dialog that lists CheckItemBean choices under a given title and reports the one the
 * user taps. Before it builds the list, it marks items whose name equals the preselected name, and
 * it works on the caller's own list, so the check flags remain in that list after the dialog
 * closes. A tap clears every flag, checks the tapped item, refreshes the list, dismisses the
 * dialog and then calls the OnItemSelectListener with the dialog and the chosen item.
 */
package com.elrevex.enterprisehouse100.express.wight;

import android.app.Dialog;
import android.content.Context;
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
import com.elrevex.enterprisehouse100.express.adapter.JianShuAdapter;
import com.elrevex.enterprisehouse100.express.bean.CheckItemBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

/**
 *
 *件数弹出框
 */
public class JianShuDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private String title;
    private String selectedName;
    /**
     * The caller's list itself, not a copy, so the check flags set here are visible to the caller.
     */
    private List<CheckItemBean> items ;
    private OnItemSelectListener listener;

    public JianShuDialog(@NonNull Context context,String title,List<CheckItemBean> items ,String selectedName,
                         OnItemSelectListener onItem) {
        super(context, R.style.BottomDialog);
        this.context = context;
        this.selectedName = selectedName;
        this.title = title;
        this.listener = onItem;
        this.items = items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.bottom_dialog_jianshu, null);
        // Runs before the adapter is created, so the first bind already shows the preselected
        // mark.
        markSelectedItems();

        RecyclerView rv = (RecyclerView) layout.findViewById(R.id.recycle_jianshu);

        ImageView closeIv = (ImageView)layout.findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left);
        TextView tv_title = (TextView) layout.findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_tv_title);
        tv_title.setText(title);
        closeIv.setOnClickListener(this);
        rv.setLayoutManager(new LinearLayoutManager(context));
        JianShuAdapter jianShuAdapter = new JianShuAdapter(R.layout.bottom_dialog_jianshu_item,items);
        rv.setAdapter(jianShuAdapter);
        jianShuAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Clearing every flag first leaves exactly one item checked, even if several were
                // marked by name.
                for (int i = 0;i<items.size();i++){
                    items.get(i).setChecked(false);
                }
                items.get(position).setChecked(true);
                // Shows the mark on the tapped row at once, before the full refresh below rebinds
                // it.
                view.findViewById(R.id.img_jianshu_item_checked).setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                // The dialog is dismissed before the callback, so the listener receives a dialog
                // that is already dismissed.
                JianShuDialog.this.dismiss();
                if (listener!=null){
                    listener.onItemSelected(JianShuDialog.this,items.get(position));
                }

            }
        });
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
        p.height = layout.getMeasuredHeight();

        p.alpha = 9.0f;
        dialogWindow.setAttributes(p);
    }

    /**
     * 标记选中项
     */
    private void markSelectedItems() {
        // An empty selected name leaves all flags as they are. Otherwise every item with an equal
        // name is checked, and no other item is unchecked, so flags set earlier in the caller's
        // list remain.
        if (StringUtils.isNotEmpty(selectedName)){
            for (int i =0;i<items.size();i++){
                CheckItemBean cibn = items.get(i);
                String name = cibn.getName();
                if (name.equals(selectedName)){
                    cibn.setChecked(true);
                }
            }
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                // The close button dismisses without calling the listener, so no selection is
                // reported.
                this.dismiss();
                break;
        }
    }

    public interface OnItemSelectListener {
        void onItemSelected(JianShuDialog dialog, CheckItemBean item);
    }
}
