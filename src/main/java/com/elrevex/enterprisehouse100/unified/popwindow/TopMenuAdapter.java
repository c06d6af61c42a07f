/*
 * Binds a list of UserCompany entries to the top menu rows, showing each company name and marking
 * the first row with the select icon.
 */
package com.elrevex.enterprisehouse100.unified.popwindow;

import android.view.View;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter;
import com.elrevex.enterprisehouse100.adapter.ViewHolder;
import com.elrevex.enterprisehouse100.bean.user.UserCompany;

public class TopMenuAdapter extends BaseListAdapter<UserCompany> {

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_service_lv_top_menu;
    }

    @Override
    public void convert(ViewHolder holder, int position) {
        // The select icon is tied to position, not to any field, so only row 0 is ever marked.
        if (position == 0) {
            holder.setVisibility(R.id.service_top_menu_iv_select, View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so names stay aligned whether or
            // not a row is marked.
            holder.setVisibility(R.id.service_top_menu_iv_select, View.INVISIBLE);
        }
        TextView tv = (TextView) holder.getView(R.id.service_top_menu_tv_name);
        tv.setText(lists.get(position).name);
    }

    /**
     * No row listeners are attached here.
     */
    @Override
    public void bindListeners(ViewHolder holder, int position) {

    }

    protected TopMenuAdapter() {
        super(null, null);
    }
}
