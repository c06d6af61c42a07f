package com.elrevex.enterprisehouse100.http;

import java.io.Serializable;

/**
 * 接口统一返回体：{code, message, error, data}，code 为 0 表示成功
 */
public class ResultResponse<T> implements Serializable {
    public int code;
    public String message;
    public String error;
    public T data;
}
