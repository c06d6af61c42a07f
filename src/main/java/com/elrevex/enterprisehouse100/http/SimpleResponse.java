/*
 * Holds a reply's code and message and copies them into a new ResultResponse<Void>, leaving its
 * error and data fields unset.
 */
package com.elrevex.enterprisehouse100.http;

import java.io.Serializable;

/**
 * 不带 data 的返回体，用于 ResultResponse&lt;Void&gt;
 */
public class SimpleResponse implements Serializable {
    public int code;
    public String message;

    public ResultResponse<Void> toResultResponse() {
        ResultResponse<Void> resultResponse = new ResultResponse<>();
        resultResponse.code = code;
        resultResponse.message = message;
        return resultResponse;
    }
}
