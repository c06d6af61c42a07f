package com.elrevex.enterprisehouse100.train.bean;

import java.io.Serializable;

/**
 * 企业用票规则的校验结果
 */
public class TrainCompanyRule implements Serializable {
    /**
     * 是否符合企业订票规则
     */
    public boolean can_book;
}
