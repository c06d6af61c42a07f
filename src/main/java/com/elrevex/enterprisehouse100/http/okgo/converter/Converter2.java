package com.elrevex.enterprisehouse100.http.okgo.converter;

import okhttp3.Response;

/**
 * 把 OkHttp 的响应转换为 T，在请求线程上执行
 */
public interface Converter2<T> {
    T convertResponse(Response response) throws Throwable;
}
