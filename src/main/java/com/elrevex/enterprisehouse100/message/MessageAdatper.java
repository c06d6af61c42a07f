/*
 * BaseQuickAdapter that binds each Message category to a grid cell. Each cell shows an icon picked
 * from the category key, the name, and an unread badge that appears only when the count is
 * positive. Tapping a cell opens MessageCategoryActivity with the whole Message passed as the
 * Serializable extra "Message".
 */
package com.elrevex.enterprisehouse100.message;

import android.content.Intent;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.message.bean.Message;

import java.util.List;

/**
 * 消息中心顶部的分类格：图标、名称和未读数，点击进入该分类
 */
class MessageAdatper extends BaseQuickAdapter<Message, BaseViewHolder> {

    MessageAdatper(int layoutResId, List<Message> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, final Message item) {
        helper.setImageResource(R.id.message_iv_icon, getIcon(item.category));
        helper.setText(R.id.message_tv_name, item.category_name);
        // The count text is set even when it is zero; setGone then hides the badge in that case,
        // so a 0 is never shown.
        helper.setText(R.id.message_tv_count, String.valueOf(item.unread_count));
        helper.setGone(R.id.message_tv_count, item.unread_count > 0);
        // A new listener is set on every bind, so a recycled cell always opens the item currently
        // bound to it rather than an earlier one.
        helper.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent(mContext, MessageCategoryActivity.class);
                intent.putExtra("Message", item);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Calling equals on the literal means a null category does not throw. Any key not listed here,
     * inbox or null included, gets the default icon.
     */
    private static int getIcon(String category) {
        if ("approve".equals(category)) {
            return R.mipmap.main_icon_approval_press;
        } else if ("order_change".equals(category)) {
            return R.mipmap.service_icon_bot_2;
        } else if ("reimburse".equals(category)) {
            return R.mipmap.service_icon_bot_3;
        }
        return R.mipmap.service_icon_bot_1;
    }
}
