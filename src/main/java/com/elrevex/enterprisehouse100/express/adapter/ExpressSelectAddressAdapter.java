/*
 * Binds a list of plain place-name strings, writing each string into the row's single text view.
 * The caller supplies the row layout, which must contain tv_select_address_item.
 */
package com.elrevex.enterprisehouse100.express.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elrevex.enterprisehouse100.R;

import java.util.List;

/**
 * 省、市或区县名称列表
 */
public class ExpressSelectAddressAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    public ExpressSelectAddressAdapter(int layoutResId, List<String> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        helper.setText(R.id.tv_select_address_item, item);
    }
}
