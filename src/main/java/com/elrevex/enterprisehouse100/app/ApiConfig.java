/*
 * Builds reimbursement endpoints from ApiUrls.baseUrl. Reading either constant first loads ApiUrls
 * and the environment it stores.
 */
package com.elrevex.enterprisehouse100.app;

/**
 * 报销单的地址
 */
public class ApiConfig {
    /** 后接报销单号 */
    public static final String REIMBURSE_DETAIL = ApiUrls.baseUrl + "api/v1/reimbursements/";
    public static final String REIMBURSE_COMMIT = ApiUrls.baseUrl + "api/v1/reimbursements";
}
