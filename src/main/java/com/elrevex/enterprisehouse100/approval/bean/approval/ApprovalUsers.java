/*
 * Serializable approver with contact and avatar. user_type tells a person from a role entry, and
 * each entry also carries an int step.
 */
package com.elrevex.enterprisehouse100.approval.bean.approval;

import java.io.Serializable;

/**
 * 审批人
 */
public class ApprovalUsers implements Serializable {

    public int user_id;
    public String user_name;
    public String user_phone;
    public String user_avatar_url;
    //User 或 Role 等
    public String user_type;
    //最终审批人（企业默认）
    public boolean is_end;
    public int step;
}
