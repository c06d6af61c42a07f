/*
 * Serializable copy recipient of an approval, identified by user_id, with name, phone and avatar
 * URL for display.
 */
package com.elrevex.enterprisehouse100.approval.bean.approval;

import java.io.Serializable;

/**
 * 抄送人
 */
public class ApprovalCopyUser implements Serializable {

    public int user_id;
    public String user_name;
    public String user_phone;
    public String user_avatar_url;
    //企业默认抄送人
    public boolean is_default;
}
