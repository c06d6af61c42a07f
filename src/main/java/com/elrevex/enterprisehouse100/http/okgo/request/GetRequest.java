/*
 * Builds GET calls whose parameters go into the URL query string, with chained setters for tag,
 * parameters, cache behaviour and a response converter; Request does the execution and caching.
 */
package com.elrevex.enterprisehouse100.http.okgo.request;

import com.elrevex.enterprisehouse100.http.okgo.cache.CacheMode;
import com.elrevex.enterprisehouse100.http.okgo.converter.Converter2;
import com.elrevex.enterprisehouse100.http.okgo.request.base.Request;

import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * GET 请求，参数拼在查询串里
 */
public class GetRequest<T> extends Request<T, GetRequest> {

    public GetRequest(String url) {
        super(url);
    }

    /**
     * RequestFactory.cancelTag(tag) 取消带这个 tag 的请求
     */
    public GetRequest tag(Object tag) {
        this.tag = tag;
        return this;
    }

    /**
     * Passing false as isReplace adds another value for the key, so params("id", 1) then
     * params("id", 2, false) sends id=1&id=2.
     */
    public GetRequest params(String key, Object value, boolean... isReplace) {
        putParam(key, value, isReplace);
        return this;
    }

    public GetRequest cacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return this;
    }

    /**
     * A key that differs from the URL is used as the cache key exactly as given; leaving it equal
     * to the URL keys the cache by URL plus parameters.
     */
    public GetRequest cacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
        return this;
    }

    public GetRequest cacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
        return this;
    }

    public GetRequest converter(Converter2<T> converter) {
        this.converter = converter;
        return this;
    }

    @Override
    protected okhttp3.Request.Builder newRequestBuilder() {
        // HttpUrl.get throws IllegalArgumentException for an unparsable URL, and the async execute
        // reports it as an error; query parameters already in the URL are kept and the new ones
        // are appended, encoded.
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, List<String>> param : params.entrySet()) {
            for (String value : param.getValue()) {
                urlBuilder.addQueryParameter(param.getKey(), value);
            }
        }
        return new okhttp3.Request.Builder().url(urlBuilder.build()).get();
    }
}
