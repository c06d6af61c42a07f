/*
 * Binds express-type rows from DeliverTimesBean.DataBean. Each row shows the type description, a
 * per-piece price label and the tick and colour that follow the item's checked flag.
 */
package com.elrevex.enterprisehouse100.express.adapter;

import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.express.bean.DeliverTimesBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

/**
 * 快件类型列表：类型名称、每件运费和选中标记
 */
public class KuaiJianLeiXingAdapter extends BaseQuickAdapter<DeliverTimesBean.DataBean, BaseViewHolder> {

    public KuaiJianLeiXingAdapter(int layoutResId, List<DeliverTimesBean.DataBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, DeliverTimesBean.DataBean item) {
        TextView nameView = helper.getView(R.id.tv_kuaijian_item_name);
        nameView.setText(item.getBusiness_type_desc());
        // When StringUtils.isEmpty reports the price as empty, the label is blank. Otherwise a
        // price of "12.5" gives the label ¥12.5/件.
        helper.setText(R.id.tv_kuaijian_item_price, StringUtils.isEmpty(item.getPrice()) ? "" : "¥" + item.getPrice() + "/件");
        if (item.isChecked()) {
            helper.getView(R.id.img_kuaijian_item_checked).setVisibility(View.VISIBLE);
            nameView.setTextColor(mContext.getResources().getColor(R.color.text_main_blue));
        } else {
            // INVISIBLE keeps the tick's space so names stay aligned with checked rows. The colour
            // is reset too, because rows are recycled.
            helper.getView(R.id.img_kuaijian_item_checked).setVisibility(View.INVISIBLE);
            nameView.setTextColor(mContext.getResources().getColor(R.color.text_main_black));
        }
    }
}
