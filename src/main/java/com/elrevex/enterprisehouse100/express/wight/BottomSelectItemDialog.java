/*
 * Shows a bottom-anchored, full-width dialog listing CheckItemBean rows through JianShuAdapter.
 * onCreate applies selectedName to the checked flags and wires the back icon to dismiss. A row tap
 * rewrites the flags, dismisses the dialog and reports the chosen item to the listener. The items
 * list is the caller's own, so its final flags stay visible to the caller after the dialog closes.
 */
package com.elrevex.enterprisehouse100.express.wight;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.express.adapter.JianShuAdapter;
import com.elrevex.enterprisehouse100.express.bean.CheckItemBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

/**
 * 通用的底部单选弹窗。名称等于 selectedName 的项预先选中；点选后只保留该项选中，
 * 关闭弹窗并回调。
 */
public class BottomSelectItemDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private String title;
    private String selectedName;
    /**
     * The caller's list, changed in place: both the preselection and each tap set the flags on
     * these same objects.
     */
    private List<CheckItemBean> items;
    private OnItemSelectListener listener;

    public BottomSelectItemDialog(Context context, String title, List<CheckItemBean> items, String selectedName,
                                  OnItemSelectListener listener) {
        super(context, R.style.BottomDialog);
        this.context = context;
        this.title = title;
        this.items = items;
        this.selectedName = selectedName;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.bottom_dialog_jianshu, null);
        // When StringUtils.isNotEmpty rejects selectedName, the items keep the flags the caller
        // gave them. Otherwise each item whose name equals it is checked, so two items with the
        // same name would both start checked.
        if (StringUtils.isNotEmpty(selectedName)) {
            for (CheckItemBean item : items) {
                item.setChecked(selectedName.equals(item.getName()));
            }
        }
        ((TextView) layout.findViewById(R.id.toolbar_tv_title)).setText(title);
        layout.findViewById(R.id.toolbar_iv_left).setOnClickListener(this);

        RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.recycle_jianshu);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        JianShuAdapter adapter = new JianShuAdapter(R.layout.bottom_dialog_jianshu_item, items);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter quickAdapter, View view, int position) {
                // Clears every flag first so only the tapped row stays checked. For example,
                // tapping position 2 when position 0 was checked leaves only item 2 checked.
                for (CheckItemBean item : items) {
                    item.setChecked(false);
                }
                items.get(position).setChecked(true);
                quickAdapter.notifyDataSetChanged();
                // The dialog is dismissed before the callback runs, and the listener still
                // receives this dialog instance.
                dismiss();
                // A null listener is allowed; the choice then shows only in the items' flags.
                if (listener != null) {
                    listener.onItemSelected(BottomSelectItemDialog.this, items.get(position));
                }
            }
        });
        setContentView(layout);

        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.DialogAnimation);
        WindowManager.LayoutParams params = window.getAttributes();
        // Sets the width to the display's full pixel width, for example 1080 on a 1080-pixel-wide
        // screen, so the sheet spans edge to edge.
        params.width = context.getResources().getDisplayMetrics().widthPixels;
        window.setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        // Only the back icon is registered with this listener, and the id check ignores any other
        // view.
        if (v.getId() == R.id.toolbar_iv_left) {
            dismiss();
        }
    }

    public interface OnItemSelectListener {
        void onItemSelected(BottomSelectItemDialog dialog, CheckItemBean item);
    }
}
