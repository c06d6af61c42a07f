/*
 * Serializable step in an approval's process history. It records the handling user with contact
 * and avatar, the action code with its localized text, the comment, and when the step was received
 * and handled.
 */
package com.elrevex.enterprisehouse100.approval.bean.approval;

import java.io.Serializable;

/**
 * 审批流程中的一步：谁、何时收到、何时处理、处理结果和意见
 */
public class ApprovalProcesses implements Serializable {

    public int user_id;
    public String user_name;
    public String user_phone;
    public String user_avatar_url;
    //操作：approve、reject、comment 等，及其文字
    public String action;
    public String action_i18n;
    //意见
    public String content;
    //收到时间、处理时间（yyyy-MM-dd HH:mm:ss）
    public String received_at;
    public String operate_at;
}
