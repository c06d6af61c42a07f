/*
 * Renders CheckItemBean rows for a single-choice list, showing each name and reflecting its
 * checked flag. The adapter only reads the flags, so a caller such as BottomSelectItemDialog
 * changes them and then refreshes the adapter.
 */
package com.elrevex.enterprisehouse100.express.adapter;

import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.express.bean.CheckItemBean;

import java.util.List;

/**
 * 单选列表：选中项显示对勾并用蓝色标题，未选中项用 INVISIBLE 隐藏对勾以保持对齐
 */
public class JianShuAdapter extends BaseQuickAdapter<CheckItemBean, BaseViewHolder> {

    public JianShuAdapter(int layoutResId, List<CheckItemBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, CheckItemBean item) {
        TextView nameView = helper.getView(R.id.tv_jianshu_item_name);
        nameView.setText(item.getName());
        if (item.isChecked()) {
            helper.getView(R.id.img_jianshu_item_checked).setVisibility(View.VISIBLE);
            nameView.setTextColor(mContext.getResources().getColor(R.color.text_main_blue));
        } else {
            // Both branches set the tick visibility and the text colour, because a recycled row
            // keeps the previous item's state otherwise.
            helper.getView(R.id.img_jianshu_item_checked).setVisibility(View.INVISIBLE);
            nameView.setTextColor(mContext.getResources().getColor(R.color.text_main_black));
        }
    }
}
