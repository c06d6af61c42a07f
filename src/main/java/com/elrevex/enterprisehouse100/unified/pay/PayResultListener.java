package com.elrevex.enterprisehouse100.unified.pay;

/**
 * ChoicePayTypeDialog 选择支付方式后的回调
 */
public interface PayResultListener {
    /**
     * @param payType 支付方式文本：企业支付、支付宝支付、微信支付
     * @param payCode 支付密码，对话框中不输入密码，传 ""
     */
    void onPayTypeSelected(String payType, String payCode);
}
