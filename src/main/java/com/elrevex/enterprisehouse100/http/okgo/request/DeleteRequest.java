/*
 * Builds a DELETE call on BodyRequest; only a tag can be set here, so with no parameters it is
 * sent without a body.
 */
package com.elrevex.enterprisehouse100.http.okgo.request;

import com.elrevex.enterprisehouse100.http.okgo.request.base.BodyRequest;

/**
 * DELETE 请求
 */
public class DeleteRequest<T> extends BodyRequest<T, DeleteRequest> {

    public DeleteRequest(String url) {
        super(url);
    }

    public DeleteRequest tag(Object tag) {
        this.tag = tag;
        return this;
    }

    @Override
    protected String method() {
        return "DELETE";
    }
}
