/*
 * Binds each string of a list as a row's text and makes the whole row copy that string to the
 * system clipboard on tap, then shows a short confirmation toast.
 */
package com.elrevex.enterprisehouse100.express.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.util.ToastUtils;

public class ExpressOrderInfoNoAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    @Override
    protected void convert(BaseViewHolder helper, String item) {
        helper.setText(R.id.tv_yundanhao_item,item);
        // The listener captures this row's own item and is replaced on each bind, so a recycled
        // view copies the string it currently shows.
        helper.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                //获取剪贴板管理器：
                ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
// 创建普通字符型ClipData
                ClipData mClipData = ClipData.newPlainText("Label", item);
// 将ClipData内容放到系统剪贴板里。
                cm.setPrimaryClip(mClipData);
                ToastUtils.show(mContext, "已复制到剪贴板！");
            }
        });
    }

    protected ExpressOrderInfoNoAdapter() {
        super(0);
    }
}
