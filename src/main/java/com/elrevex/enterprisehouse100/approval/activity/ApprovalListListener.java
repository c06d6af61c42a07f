/*
 * List-page implementation of ApprovalListener in which only detail navigation acts. It starts
 * ApprovalDetailActivity from whatever activity is on top of ActivityStack and passes the approval
 * id as the "id" extra; every other callback is empty.
 */
package com.elrevex.enterprisehouse100.approval.activity;

import android.app.Activity;
import android.content.Intent;

import com.elrevex.enterprisehouse100.app.ActivityStack;
import com.elrevex.enterprisehouse100.approval.ApprovalListener;
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalDetail;

/**
 * 审批列表页的回调：查看详情打开 ApprovalDetailActivity，其余操作由列表项的按钮直接处理
 */
final class ApprovalListListener implements ApprovalListener {

    @Override
    public void onGotoDetail(ApprovalDetail detail) {
        Activity activity = ActivityStack.getInstance().currentActivity();
        // If no activity is on the stack, the tap is dropped silently.
        if (activity != null) {
            Intent intent = new Intent(activity, ApprovalDetailActivity.class);
            intent.putExtra("id", detail.id);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onCancel(Object t) {
    }

    @Override
    public void onDelete(Object t) {
    }

    @Override
    public void onNextAp(Object t) {
    }

    @Override
    public void onAgree(Object t) {
    }

    @Override
    public void onRefuse(Object t) {
    }

    @Override
    public void onGotoTrace(String id) {
    }

    @Override
    public void onGotoCategory(String status) {
    }
}
