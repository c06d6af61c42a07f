/*
 * Image loader callback for one avatar ImageView in the person search results. It works the same
 * way as the organization list listener: it tags the view on success, and on failure it resets the
 * tag and shows the default head.
 */
package com.elrevex.enterprisehouse100.approval.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.approval.bean.ApprovalPerson;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 搜索结果人员头像：加载完成后把头像地址记在 tag 上，同一头像不再重复加载
 */
final class TissueSearchImageListener extends SimpleImageLoadingListener {
    private final ImageView head;
    private final ApprovalPerson person;

    TissueSearchImageListener(ImageView head, ApprovalPerson person) {
        this.head = head;
        this.person = person;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // The tag is set from person.avatar rather than imageUri, so later checks compare it with
        // the same field the person row holds.
        head.setTag(person.avatar);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // Clearing the tag first means a failed avatar no longer matches person.avatar, so it is
        // not taken as already loaded.
        head.setTag(null);
        head.setImageResource(R.mipmap.def_head);
    }
}
