/*
 * Renders the chosen cities in the car-approval form and treats the row at the last position as
 * the add slot, whatever item sits there, so the data list is expected to end with a placeholder.
 * Deleting a city removes it from the shared list and redraws every row, which moves the add slot
 * along.
 */
package com.elrevex.enterprisehouse100.approval.adapter;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.approval.activity.ApprovalCreateNewActivity;
import com.elrevex.enterprisehouse100.reception.recption.bean.UnifiedBase;

import java.util.List;

/**
 * 用车审批的城市：最后一格为“添加”，其余为城市名和删除按钮
 */
public class ApprovalCityAdapter extends BaseQuickAdapter<UnifiedBase, BaseViewHolder> {

    public ApprovalCityAdapter(int layoutResId, List<UnifiedBase> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, final UnifiedBase item) {
        // Example: with [Beijing, Shanghai, placeholder], position 2 is the add slot. After
        // Beijing is deleted the size is 2, and position 1 takes that role.
        if (helper.getLayoutPosition() == mData.size() - 1) {
            helper.setText(R.id.approval_city_tv_name, "+ 添加");
            helper.setVisible(R.id.approval_city_iv_delete, false);
            helper.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    ((ApprovalCreateNewActivity) mContext).releaseVelocityTracker();
                }
            });
        } else {
            helper.setText(R.id.approval_city_tv_name, item.city_name);
            helper.setVisible(R.id.approval_city_iv_delete, true);
            // Clears any add-slot listener left on a recycled view.
            helper.itemView.setOnClickListener(null);
            helper.getView(R.id.approval_city_iv_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    mData.remove(item);
                    notifyDataSetChanged();
                }
            });
        }
    }
}
