/*
 * Builds POST calls whose body is either a JSON string or a form made from the parameters; once
 * upJson is set, BodyRequest ignores the parameters for the body.
 */
package com.elrevex.enterprisehouse100.http.okgo.request;

import com.elrevex.enterprisehouse100.http.okgo.request.base.BodyRequest;

import org.json.JSONObject;

import java.util.Map;

/**
 * POST 请求：upJson 的 JSON 请求体，或参数组成的表单
 */
public class PostRequest<T> extends BodyRequest<T, PostRequest> {

    public PostRequest(String url) {
        super(url);
    }

    public PostRequest tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public PostRequest params(String key, Object value, boolean... isReplace) {
        putParam(key, value, isReplace);
        return this;
    }

    /**
     * The same isReplace applies to every map entry, and putParam skips entries whose value is
     * null.
     */
    public PostRequest params(Map<String, String> params, boolean... isReplace) {
        for (Map.Entry<String, String> param : params.entrySet()) {
            putParam(param.getKey(), param.getValue(), isReplace);
        }
        return this;
    }

    /**
     * The last upJson call wins.
     */
    public PostRequest upJson(String json) {
        this.json = json;
        return this;
    }

    public PostRequest upJson(JSONObject json) {
        this.json = json.toString();
        return this;
    }

    @Override
    protected String method() {
        return "POST";
    }
}
