/*
 * Shows the user's companies as rows, with row 0 taken to be the current company and marked with a
 * check. Tapping any other row asks the hosting EnterpriseCheckActivity to switch to that
 * company's id. The caller must therefore put the current company first in the list.
 */
package com.elrevex.enterprisehouse100.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.EnterpriseCheckActivity;
import com.elrevex.enterprisehouse100.bean.user.UserCompany;

import java.util.List;

/**
 * 我的企业列表：第一项是当前企业（打勾），点其他企业切换过去
 */
public class CompanyListAdapter extends BaseListAdapter<UserCompany> {

    public CompanyListAdapter(Context context, List<UserCompany> lists) {
        super(context, lists);
    }

    @Override
    public int getLayoutId(int position) {
        return R.layout.item_service_lv_top_menu;
    }

    @Override
    public void convert(ViewHolder holder, int position) {
        ((TextView) holder.getView(R.id.service_top_menu_tv_name)).setText(lists.get(position).name);
        // Both cases set visibility because rows are recycled. INVISIBLE rather than GONE keeps
        // the mark's space in every row.
        holder.setVisibility(R.id.service_top_menu_iv_select, position == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void bindListeners(ViewHolder holder, final int position) {
        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row 0 is already current, so tapping it does nothing. The cast assumes the
                // adapter was built with an EnterpriseCheckActivity context.
                if (position != 0) {
                    ((EnterpriseCheckActivity) context).switchCompany(lists.get(position).id);
                }
            }
        });
    }
}
