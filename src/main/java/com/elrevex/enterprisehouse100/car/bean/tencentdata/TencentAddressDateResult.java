/*
 * A response envelope holding a status code, a message and the TencentAddressDate result.
 */
package com.elrevex.enterprisehouse100.car.bean.tencentdata;

import java.io.Serializable;

/**
 * 腾讯逆地址解析的返回（status、message、result）
 */
public class TencentAddressDateResult implements Serializable {

    public int status;
    public String message;
    public TencentAddressDate result;
}
