/*
 * Holds one call's URL, parameters, tag and cache settings, and runs the call either synchronously
 * or through a callback. The async path builds the OkHttp request with the common headers and, in
 * DEFAULT cache mode, adds conditional headers taken from an in-memory cache that all requests
 * share. It retries failures up to the factory's retry count and turns a 304 into the cached body.
 * It then converts the body and posts success or error, followed by onFinish, to the UI thread.
 * Cancelled calls deliver nothing.
 */
package com.elrevex.enterprisehouse100.http.okgo.request.base;

import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.cache.CacheMode;
import com.elrevex.enterprisehouse100.http.okgo.callback.AbstractCallback;
import com.elrevex.enterprisehouse100.http.okgo.converter.Converter2;
import com.elrevex.enterprisehouse100.http.okgo.exception.MyResponseException;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 一个请求：地址、参数、tag、缓存设置，以及同步和异步两种执行方式。
 * 公共请求头（RequestFactory.addCommonHeaders）在发出时加到每个请求上。
 * R 是具体的请求类，链式设置方法由它声明并返回它本身（不带泛型参数，链式调用在任何位置都保持这个类型）。
 */
public abstract class Request<T, R extends Request> {
    /** CacheMode.DEFAULT 的请求按 cacheKey 保存的带 ETag/Last-Modified 的响应 */
    private static final Map<String, CachedResponse> CACHE = new ConcurrentHashMap<>();

    protected final String url;
    /**
     * Insertion-ordered map from each key to its values; its toString also forms part of the
     * default cache key.
     */
    protected final LinkedHashMap<String, List<String>> params = new LinkedHashMap<>();
    protected Object tag;
    protected CacheMode cacheMode;
    protected String cacheKey;
    /** 缓存的有效毫秒数，-1 表示不过期 */
    protected long cacheTime = -1;
    /** 异步执行时代替回调自己的 convertResponse */
    protected Converter2<T> converter;

    /**
     * The cache key starts out equal to the URL, and effectiveCacheKey treats that as not
     * customised.
     */
    public Request(String url) {
        this.url = url;
        this.cacheKey = url;
        this.cacheMode = RequestFactory.getInstance().getCacheMode();
    }

    /**
     * isReplace 缺省为 true：替换同名参数；false 时追加一个同名参数。值为 null 的参数不发送。
     */
    protected void putParam(String key, Object value, boolean... isReplace) {
        // A null value leaves any existing values for the key untouched.
        if (value == null) {
            return;
        }
        List<String> values = params.get(key);
        // Example: with a=[1], putParam(a, 2, false) gives a=[1,2], and putParam(a, 3) then gives
        // a=[3].
        if (values == null || isReplace.length == 0 || isReplace[0]) {
            values = new ArrayList<>();
            params.put(key, values);
        }
        values.add(String.valueOf(value));
    }

    public String getUrl() {
        return url;
    }

    /**
     * 子类给出请求方法、最终地址和请求体
     */
    protected abstract okhttp3.Request.Builder newRequestBuilder();

    private okhttp3.Request buildRequest(CachedResponse cached) {
        okhttp3.Request.Builder builder = newRequestBuilder().tag(tag);
        // header() replaces any earlier value with the same name, and the conditional headers
        // below are set last.
        for (Map.Entry<String, String> header : RequestFactory.getInstance().getCommonHeaders().toMap().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        if (cached != null && cached.eTag != null) {
            builder.header("If-None-Match", cached.eTag);
        }
        if (cached != null && cached.lastModified != null) {
            builder.header("If-Modified-Since", cached.lastModified);
        }
        return builder.build();
    }

    /**
     * 同步执行，返回原始响应，由调用方关闭。不能在主线程调用。
     */
    public Response execute() throws IOException {
        // This path skips the cache, the retries and the converter.
        return RequestFactory.getInstance().getOkHttpClient().newCall(buildRequest(null)).execute();
    }

    /**
     * 异步执行：onStart 在主线程，转换在 OkHttp 的线程，结果和 onFinish 再回到主线程
     */
    public void execute(final AbstractCallback<T> callback) {
        final RequestFactory factory = RequestFactory.getInstance();
        // A converter set on the request takes precedence over the callback's own conversion.
        final Converter2<T> responseConverter = converter != null ? converter : callback;
        factory.runOnUiThread(() -> callback.onStart(this));

        // Only DEFAULT mode reads the cache; an expired entry is dropped, and the request then
        // goes without conditional headers.
        final CachedResponse cached = cacheMode == CacheMode.DEFAULT ? loadCache() : null;
        final okhttp3.Request request;
        try {
            request = buildRequest(cached);
        } catch (IllegalArgumentException e) { // 地址无法解析
            deliver(callback, new HttpResponse<>(null, e, null));
            return;
        }
        factory.getOkHttpClient().newCall(request).enqueue(new Callback() {
            // There is one counter per callback object, and the same object is re-enqueued on each
            // clone, so it counts retries across attempts; a retry count of 2 allows 3 attempts.
            private int retried;

            @Override
            public void onFailure(Call call, IOException e) {
                // A cancelled call ends here, and onFinish is never called for it.
                if (call.isCanceled()) {
                    return;
                }
                if (retried < factory.getRetryCount()) {
                    retried++;
                    call.clone().enqueue(this);
                    return;
                }
                deliver(callback, new HttpResponse<>(null, e, null));
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (call.isCanceled()) {
                    response.close();
                    return;
                }
                HttpResponse<T> result;
                try {
                    // applyCache may return a new Response, so the reassigned one is the one that
                    // gets converted and closed.
                    response = applyCache(response, cached);
                    T body = responseConverter.convertResponse(response);
                    // The body is converted before the status is checked, so a converter failure
                    // on an error response is reported instead of the status exception.
                    if (!response.isSuccessful()) {
                        throw new MyResponseException(response.code(), MyResponseException.getErrorMessage(response.code()));
                    }
                    result = new HttpResponse<>(body, null, response);
                } catch (Throwable e) {
                    result = new HttpResponse<>(null, e, response);
                } finally {
                    response.close();
                }
                deliver(callback, result);
            }
        });
    }

    /**
     * Runs on the UI thread: the success or error handler first, then onFinish, for every
     * delivered result.
     */
    private void deliver(final AbstractCallback<T> callback, final HttpResponse<T> response) {
        RequestFactory.getInstance().runOnUiThread(() -> {
            if (response.isSuccessful()) {
                callback.onResponseSuccess(response);
            } else {
                callback.onResponseError(response);
            }
            callback.onFinish();
        });
    }

    private String effectiveCacheKey() {
        if (!url.equals(cacheKey)) {
            return cacheKey;
        }
        return url + params;
    }

    private CachedResponse loadCache() {
        String key = effectiveCacheKey();
        CachedResponse cached = CACHE.get(key);
        // A cacheTime of -1 never expires; with cacheTime 60000, an entry saved 70000 ms ago is
        // removed.
        if (cached != null && cacheTime >= 0 && System.currentTimeMillis() - cached.savedAt > cacheTime) {
            CACHE.remove(key);
            return null;
        }
        return cached;
    }

    /**
     * 304 时用缓存的响应体；DEFAULT 模式下成功且带 ETag/Last-Modified 的响应存入缓存
     */
    private Response applyCache(Response response, CachedResponse cached) throws IOException {
        // The 304 response keeps its headers but gets status 200 and the stored body and content
        // type.
        if (response.code() == 304 && cached != null) {
            response.close();
            return response.newBuilder().code(200).body(ResponseBody.create(cached.contentType, cached.body)).build();
        }
        String eTag = response.header("ETag");
        String lastModified = response.header("Last-Modified");
        // A 304 with no cached entry falls through here and is returned as not successful.
        if (cacheMode != CacheMode.DEFAULT || !response.isSuccessful() || (eTag == null && lastModified == null)) {
            return response;
        }
        CachedResponse entry = new CachedResponse();
        entry.eTag = eTag;
        entry.lastModified = lastModified;
        entry.contentType = response.body().contentType();
        // bytes() consumes the body, so the response is rebuilt below with a fresh body made from
        // the stored bytes.
        entry.body = response.body().bytes();
        entry.savedAt = System.currentTimeMillis();
        CACHE.put(effectiveCacheKey(), entry);
        return response.newBuilder().body(ResponseBody.create(entry.contentType, entry.body)).build();
    }

    private static class CachedResponse {
        String eTag;
        String lastModified;
        MediaType contentType;
        byte[] body;
        long savedAt;
    }
}
