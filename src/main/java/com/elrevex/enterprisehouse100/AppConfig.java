package com.elrevex.enterprisehouse100;

import com.alipay.sdk.app.EnvUtils;

/**
 * 应用配置
 */
public class AppConfig {
    /** 支付宝 SDK 的环境 */
    public static final EnvUtils.EnvEnum ALIPAY_ENV = EnvUtils.EnvEnum.ONLINE;
}
