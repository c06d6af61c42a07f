/*
 * Serializable attachment record. The no-argument constructor leaves id at 0 and file_url null,
 * which the id scheme reads as a new local image.
 */
package com.elrevex.enterprisehouse100.approval.bean.approval;

import java.io.Serializable;

/**
 * 审批附件。id 为 0 是本地新选的图片（file_url 为本地路径），大于 0 是已上传的附件，-1 是“添加”按钮
 */
public class ApprovalAttachment implements Serializable {

    public int id;
    public String file_url;

    public ApprovalAttachment() {
    }

    public ApprovalAttachment(int id, String file_url) {
        this.id = id;
        this.file_url = file_url;
    }
}
