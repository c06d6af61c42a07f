/*
 * Renders a two-level shipment tracking list in one adapter: view type 0 rows are package headers
 * built from an ExpandableLogisticsNode, and view type 1 rows are the route steps under them. A
 * header tap goes through ExpandToggleListener, which is given this adapter, the holder and the
 * node, and toggleExpand collapses or expands the children at that holder's position. Each step
 * row looks up its parent header in the adapter's data to decide whether it is drawn as the first,
 * a middle or the last point of a timeline.
 */
package com.elrevex.enterprisehouse100.express.adapter;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.express.bean.ExpandableLogisticsNode;
import com.elrevex.enterprisehouse100.express.bean.LogisticsInfoBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

public class LogisticsExpandableItemAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {

    protected LogisticsExpandableItemAdapter() {
        super(null);
    }

    @Override
    protected void convert(BaseViewHolder helper, MultiItemEntity item) {
        switch (helper.getItemViewType()) {
            case 0:

                final ExpandableLogisticsNode title = (ExpandableLogisticsNode) item;
                final LogisticsInfoBean.DataBean dataBean = title.getDataBean();
                helper.setText(R.id.tv_item_yundanhao, "运单号："+dataBean.getTransport_no());
                // Positions are zero-based, so a package at position 0 is labelled 包裹1.
                helper.setText(R.id.tv_baoguo_position, "包裹"+(dataBean.getPosition()+1));
                helper.itemView.setOnClickListener(new ExpandToggleListener(this,helper,title));
                break;
            case 1:
                LogisticsInfoBean.DataBean.RoutesBean entity = (LogisticsInfoBean.DataBean.RoutesBean) item;
                if (StringUtils.isNotEmpty(entity.getAccept_address())){
                    helper.setText(R.id.tv_current_address,"["+entity.getAccept_address()+"]"+entity.getRemark());
                }else {
                    helper.setText(R.id.tv_current_address, entity.getRemark());
                }
                View top_line = helper.getView(R.id.top_line);
                View bot_line = helper.getView(R.id.bot_line);
                ImageView img_point = helper.getView(R.id.img_point);
                // Accept time is split at spaces into date and time parts; for a value shaped like
                // "yyyy-MM-dd HH:mm:ss", the first part becomes the date text and the first five
                // characters of the second part, HH:mm, become the time text. A value with no
                // space skips both texts.
                String[] timelogisticsArr = entity.getAccept_time().split(" ");
                if (timelogisticsArr.length >= 2) {
                    helper.setText(R.id.tv_time_logistics, timelogisticsArr[1].substring(0,5));
                    helper.setText(R.id.tv_date_logistics, timelogisticsArr[0]);
                }
                // The step's index inside its own parent, not its adapter position, picks the
                // style, so the timeline restarts for every package.
                int parentPosition = getParentPosition(item);
                ExpandableLogisticsNode parent = (ExpandableLogisticsNode) getData().get(parentPosition);
                int indexChild = parent.indexOf(entity);
                // With a single step, index 0 matches first, so that step gets the first-point
                // icon and blue text and hides its top line.
                if (indexChild == 0){
                    img_point.setImageResource(R.mipmap.icon_express_ok);
                    top_line.setVisibility(View.GONE);
                    bot_line.setVisibility(View.VISIBLE);
                    helper.setTextColor(R.id.tv_current_address,mContext.getResources().getColor(R.color.text_main_blue));
                }else if (indexChild == parent.getChildNodes().size()-1){
                    img_point.setImageResource(R.mipmap.start);
                    top_line.setVisibility(View.VISIBLE);
                    bot_line.setVisibility(View.GONE);
                    helper.setTextColor(R.id.tv_current_address,mContext.getResources().getColor(R.color.text_main_black));
                }else {
                    img_point.setImageResource(R.mipmap.stop);
                    top_line.setVisibility(View.VISIBLE);
                    bot_line.setVisibility(View.VISIBLE);
                    helper.setTextColor(R.id.tv_current_address,mContext.getResources().getColor(R.color.text_main_black));
                }
                break;

        }
    }
    /**
     * Uses the holder's current adapter position, so the holder must still be bound; the node's
     * expanded flag decides the direction, and the arrow icon is swapped to match.
     */
    final void toggleExpand(BaseViewHolder helper, ExpandableLogisticsNode title,View itemView) {

        int pos = helper.getAdapterPosition();
        if (title.isExpanded()){
            collapse(pos);//收起
            helper.setImageResource(R.id.img_arrow,R.mipmap.chevron_u_gy);
        }else {
            expand(pos);//展开
            helper.setImageResource(R.id.img_arrow,R.mipmap.chevron_d_gy);
        }
    }
}
