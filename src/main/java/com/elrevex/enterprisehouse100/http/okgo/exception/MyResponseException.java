/*
 * Exception carrying a numeric code and a Chinese user-facing message. handleException maps a
 * thrown Throwable onto one of five local codes by its type, and getErrorMessage turns an HTTP
 * status or a local code into text, falling back to a generic message containing the number. The
 * local codes start at 1000 and do not overlap HTTP statuses, which run from 100 to 599.
 */
package com.elrevex.enterprisehouse100.http.okgo.exception;

import com.google.gson.JsonParseException;

import org.json.JSONException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * 带错误码的请求异常：code 为 HTTP 状态码、接口返回的 code，或下面的本地错误码
 */
public class MyResponseException extends Exception {
    private static final int UNKNOWN_ERROR = 1000;
    private static final int PARSE_ERROR = 1001;
    private static final int TIMEOUT_ERROR = 1002;
    private static final int NETWORK_ERROR = 1003;
    private static final int SSL_ERROR = 1004;

    /**
     * Public and mutable; from handleException it is always one of the private constants above.
     */
    public int code;

    public MyResponseException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * 把请求或解析时抛出的异常归到一个本地错误码上
     */
    public static MyResponseException handleException(Throwable e) {
        int code;
        // Tested in order and the first match wins; an UnknownHostException becomes 1003 with the
        // network message, and anything unlisted, such as a plain IOException, becomes 1000.
        if (e instanceof JsonParseException || e instanceof JSONException) {
            code = PARSE_ERROR;
        } else if (e instanceof SocketTimeoutException) {
            code = TIMEOUT_ERROR;
        } else if (e instanceof UnknownHostException || e instanceof ConnectException) {
            code = NETWORK_ERROR;
        } else if (e instanceof SSLException) {
            code = SSL_ERROR;
        } else {
            code = UNKNOWN_ERROR;
        }
        // Only the code and mapped message are kept; the original throwable is not set as the
        // cause.
        return new MyResponseException(code, getErrorMessage(code));
    }

    /**
     * HTTP 状态码或本地错误码对应的提示文字
     */
    public static String getErrorMessage(int code) {
        // HTTP statuses and local codes share one switch; any other value, such as 418 or an
        // interface code, falls to the default and yields text ending in (418).
        switch (code) {
            case 400:
                return "请求参数错误";
            case 401:
                return "登录已过期，请重新登录";
            case 403:
                return "没有访问权限";
            case 404:
                return "请求的地址不存在";
            case 408:
                return "请求超时";
            case 500:
                return "服务器内部错误";
            case 502:
                return "网关错误";
            case 503:
                return "服务暂时不可用";
            case 504:
                return "网关超时";
            case PARSE_ERROR:
                return "数据解析错误";
            case TIMEOUT_ERROR:
                return "网络连接超时，请稍后重试";
            case NETWORK_ERROR:
                return "网络不可用，请检查网络设置";
            case SSL_ERROR:
                return "证书验证失败";
            case UNKNOWN_ERROR:
                return "未知错误";
            default:
                return "网络错误(" + code + ")";
        }
    }
}
