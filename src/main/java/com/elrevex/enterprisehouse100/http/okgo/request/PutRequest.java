/*
 * Builds PUT calls; only a tag and a JSON string can be set, so without upJson the body is an
 * empty form.
 */
package com.elrevex.enterprisehouse100.http.okgo.request;

import com.elrevex.enterprisehouse100.http.okgo.request.base.BodyRequest;

/**
 * PUT 请求，带 JSON 请求体
 */
public class PutRequest<T> extends BodyRequest<T, PutRequest> {

    public PutRequest(String url) {
        super(url);
    }

    public PutRequest tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public PutRequest upJson(String json) {
        this.json = json;
        return this;
    }

    @Override
    protected String method() {
        return "PUT";
    }
}
