/*
 * Serializable approval form as returned for one approval. It holds its identity, status and
 * category codes with localized text, the applicant, items, approvers, copy recipients, process
 * steps and attachments. The can_* flags decide which actions the current user may take on it.
 */
package com.elrevex.enterprisehouse100.approval.bean.approval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 审批单
 */
public class ApprovalDetail implements Serializable {

    public int id;
    //审批单号、标题
    public String no;
    public String title;
    //draft 草稿、applying 审批中、withdraw 已撤回、rejected 已拒绝、approved 已通过
    public String status;
    public String status_i18n;
    //evection 出差、commerce 商务、office 办公、other 其他
    public String category;
    public String category_i18n;
    public String description;
    //费用归属
    public String sourceable_type;

    //申请人
    public int user_id;
    public String user_name;
    public String user_phone;
    public String user_avatar_url;
    //当前审批人收到的时间
    public String received_at;

    /**
     * Each entry is either a car-use approval or one over-limit order; ApprovalItems tells which.
     */
    public List<ApprovalItems> items;
    /**
     * Declared as ArrayList, unlike the other collections here, which are typed as List.
     */
    public ArrayList<ApprovalUsers> approve_users;
    public List<ApprovalCopyUser> cc_users;
    /**
     * Process history, with one ApprovalProcesses per step taken.
     */
    public List<ApprovalProcesses> processes;
    public List<ApprovalAttachment> attachments;

    //当前用户可做的操作
    public boolean can_approve;
    public boolean can_reject;
    public boolean can_comment;
    public boolean can_turn;
    public boolean can_withdraw;
    public boolean can_reminder;
    public boolean can_submit_approve;
}
