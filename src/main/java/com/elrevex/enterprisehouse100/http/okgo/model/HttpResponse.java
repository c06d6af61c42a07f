/*
 * Result wrapper whose success depends only on exception being null, independent of the body or
 * HTTP code; setException can turn an already built result into a failure.
 */
package com.elrevex.enterprisehouse100.http.okgo.model;

import okhttp3.Response;

/**
 * 一次请求的结果：解析后的 body，或失败时的异常，以及原始的 OkHttp 响应（网络失败时为 null）
 */
public class HttpResponse<T> {
    private final T body;
    private Throwable exception;
    private final Response rawResponse;

    public HttpResponse(T body, Throwable exception, Response rawResponse) {
        this.body = body;
        this.exception = exception;
        this.rawResponse = rawResponse;
    }

    public T body() {
        return body;
    }

    /**
     * HTTP 状态码，没有收到响应时为 -1
     */
    public int code() {
        return rawResponse == null ? -1 : rawResponse.code();
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public boolean isSuccessful() {
        // A 404 whose exception was never set still counts as successful here.
        return exception == null;
    }
}
