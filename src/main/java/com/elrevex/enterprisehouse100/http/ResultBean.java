/*
 * Serializable result with one boxed code that can be null, so comparisons must allow for that.
 */
package com.elrevex.enterprisehouse100.http;

import java.io.Serializable;

/**
 * 只关心返回码的返回体，与 ApiCodes.SUCCESS 比较
 */
public class ResultBean implements Serializable {
    private Integer code;

    public Integer getCode() {
        return code;
    }
}
