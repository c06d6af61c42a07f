/*
 * Binds a flat list of route steps as a vertical timeline: each row shows the remark, prefixed
 * with the bracketed address when there is one, and uses the full accept time as its date text.
 * The row's layout position chooses the marker: position 0 gets the end icon, blue text and no top
 * line; the last position gets the oval icon and no bottom line; any other row shows both lines.
 */
package com.elrevex.enterprisehouse100.express.adapter;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.express.bean.LogisticsInfoBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

/**
 *
 *物流信息列表
 */
public class LogisticsItemAdapter extends BaseQuickAdapter<LogisticsInfoBean.DataBean.RoutesBean, BaseViewHolder> {

    public LogisticsItemAdapter(int layoutResId, @Nullable List<LogisticsInfoBean.DataBean.RoutesBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, LogisticsInfoBean.DataBean.RoutesBean entity) {
        // An empty address leaves out the brackets entirely, so only the remark appears.
        if (StringUtils.isNotEmpty(entity.getAccept_address())){
            helper.setText(R.id.tv_current_address,"["+entity.getAccept_address()+"]"+entity.getRemark());
        }else {
            helper.setText(R.id.tv_current_address, entity.getRemark());
        }
        View top_line = helper.getView(R.id.top_line);
        View bot_line = helper.getView(R.id.bot_line);
        ImageView img_point = helper.getView(R.id.img_point);
        helper.setText(R.id.tv_date_logistics, entity.getAccept_time());
        // In a one-item list, position 0 is also the last position and the first branch wins, so
        // that row has no top line and keeps its bottom line.
        if (helper.getLayoutPosition() == 0){
            img_point.setImageResource(R.mipmap.logistics_address_end);
            top_line.setVisibility(View.GONE);
            bot_line.setVisibility(View.VISIBLE);
            helper.setTextColor(R.id.tv_current_address,mContext.getResources().getColor(R.color.text_main_blue));
        }else if (helper.getLayoutPosition() == getData().size()-1){
            img_point.setImageResource(R.mipmap.logistics_oval);
            top_line.setVisibility(View.VISIBLE);
            bot_line.setVisibility(View.GONE);
            helper.setTextColor(R.id.tv_current_address,mContext.getResources().getColor(R.color.text_main_black));
        }else {
            img_point.setImageResource(R.mipmap.stop);
            top_line.setVisibility(View.VISIBLE);
            bot_line.setVisibility(View.VISIBLE);
            helper.setTextColor(R.id.tv_current_address,mContext.getResources().getColor(R.color.text_main_black));
        }

    }
}
