/*
 * Image-loader listener for approver avatars that overrides only the failure callback and puts the
 * default head picture in place. Start, completion and cancellation keep the library's empty
 * behaviour.
 */
package com.elrevex.enterprisehouse100.approval.adapter;

import android.view.View;
import android.widget.ImageView;

import com.elrevex.enterprisehouse100.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 审批人头像加载：加载失败时显示默认头像
 */
final class AvatarLoadListener extends SimpleImageLoadingListener {

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(R.mipmap.def_head);
        }
    }
}
