/*
 * Base for requests that carry a body: each subclass names the HTTP method, and the body comes
 * from the JSON string or from the collected parameters.
 */
package com.elrevex.enterprisehouse100.http.okgo.request.base;

import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 带请求体的请求：有 JSON 时发送 JSON，否则有参数时参数作为表单发送
 */
public abstract class BodyRequest<T, R extends BodyRequest> extends Request<T, R> {
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json;charset=utf-8");

    protected String json;

    public BodyRequest(String url) {
        super(url);
    }

    /**
     * 请求方法，如 "POST"
     */
    protected abstract String method();

    @Override
    protected okhttp3.Request.Builder newRequestBuilder() {
        // method() is called twice per build, here and inside requestBody for the DELETE check.
        return new okhttp3.Request.Builder().url(url).method(method(), requestBody());
    }

    /**
     * POST、PUT 必须有请求体，没有内容时是空表单；DELETE 没有内容时不带请求体
     */
    private RequestBody requestBody() {
        if (json != null) {
            return RequestBody.create(MEDIA_TYPE_JSON, json);
        }
        if (params.isEmpty() && "DELETE".equals(method())) {
            return null;
        }
        // Each value of a repeated key becomes its own form field, so a=[1,2] sends a=1&a=2; with
        // no parameters this gives an empty form, which OkHttp requires for POST and PUT.
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, List<String>> param : params.entrySet()) {
            for (String value : param.getValue()) {
                form.add(param.getKey(), value);
            }
        }
        return form.build();
    }
}
