/*
 * Callback contract for actions on an approval list entry. Detail navigation passes the whole
 * ApprovalDetail, while the other actions pass an untyped object or a string.
 */
package com.elrevex.enterprisehouse100.approval;

import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalDetail;

/**
 * 审批列表的操作回调
 */
public interface ApprovalListener {

    void onGotoDetail(ApprovalDetail detail);

    void onCancel(Object t);

    void onDelete(Object t);

    void onNextAp(Object t);

    void onAgree(Object t);

    void onRefuse(Object t);

    void onGotoTrace(String id);

    void onGotoCategory(String status);
}
