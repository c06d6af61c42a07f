package com.elrevex.enterprisehouse100.unified.pay;

import java.io.Serializable;

/**
 * 支付接口的返回：status 为 pending 时用 trade_type（Alipay / Wechat）对应的 SDK 和 out_trade_string 继续支付
 */
public class PayReust implements Serializable {
    public String status;
    public String trade_type;
    public String out_trade_string;
}
