/*
 * Serializable holder of a company's defaults for starting an approval. It keeps three lists:
 * ImterimCarTypes entries that each pair an int value with a label and a checked flag, default
 * approvers, and default copy recipients.
 */
package com.elrevex.enterprisehouse100.approval.bean;

import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalCopyUser;
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalUsers;

import java.io.Serializable;
import java.util.List;

/**
 * 发起审批的企业默认设置：可选的用车车型、默认审批人和默认抄送人
 */
public class ApprovalDefault implements Serializable {

    public List<ImterimCarTypes> imterim_car_types;
    public List<ApprovalUsers> approve_users;
    public List<ApprovalCopyUser> cc_users;

    /**
     * 用车审批可选的车型
     */
    public static class ImterimCarTypes implements Serializable {
        public int value;
        public String label;
        public boolean isChecked;
    }
}
