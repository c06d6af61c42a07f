/*
 * Process-wide singleton holding the network settings: the application, the OkHttpClient, the
 * cache mode, the retry count and the common headers. The static get, post, put and delete methods
 * only construct request objects; getInstance creates the singleton lazily under the class lock.
 * init should run before anything needs the context, and the client is built with defaults on
 * first use when none was supplied. Cancellation matches calls by request tag in the client's
 * dispatcher, and runOnUiThread moves work onto the main looper.
 */
package com.elrevex.enterprisehouse100.http.okgo;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elrevex.enterprisehouse100.http.okgo.cache.CacheMode;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpHeaders;
import com.elrevex.enterprisehouse100.http.okgo.request.DeleteRequest;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
import com.elrevex.enterprisehouse100.http.okgo.request.PutRequest;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * 网络请求的入口：创建请求，保存全局的 OkHttpClient、缓存模式、重试次数和公共请求头，
 * 并把回调切回主线程
 */
public class RequestFactory {
    /**
     * Created lazily by getInstance, which is synchronized so two threads cannot each build one.
     */
    private static RequestFactory instance;

    /**
     * Bound to the main looper when the singleton is built, so runOnUiThread can post from any
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Application context;
    private OkHttpClient okHttpClient;
    /**
     * Defaults are no caching and zero retries until set.
     */
    private CacheMode cacheMode = CacheMode.NO_CACHE;
    private int retryCount;
    /**
     * One shared, mutable header set; getCommonHeaders returns this same object, not a copy.
     */
    private final HttpHeaders commonHeaders = new HttpHeaders();

    private RequestFactory() {
    }

    public static synchronized RequestFactory getInstance() {
        if (instance == null) {
            instance = new RequestFactory();
        }
        return instance;
    }

    /**
     * T is inferred from the assignment or given explicitly, as in RequestFactory.<File>get(url).
     */
    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }

    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<>(url);
    }

    public static <T> PutRequest<T> put(String url) {
        return new PutRequest<>(url);
    }

    public static <T> DeleteRequest<T> delete(String url) {
        return new DeleteRequest<>(url);
    }

    public RequestFactory init(Application app) {
        context = app;
        return this;
    }

    /**
     * init 之前为 null
     */
    public Context getContext() {
        return context;
    }

    /**
     * Replaces any client, including a default one getOkHttpClient may already have created.
     */
    public RequestFactory setOkHttpClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
        return this;
    }

    /**
     * 没有设置时使用默认配置的 OkHttpClient
     */
    public synchronized OkHttpClient getOkHttpClient() {
        // The first caller without a configured client gets a plain new OkHttpClient, and later
        // calls return that same instance.
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }

    public RequestFactory setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return this;
    }

    public CacheMode getCacheMode() {
        return cacheMode;
    }

    /**
     * 网络失败（不含 HTTP 错误码）后的重试次数
     */
    public RequestFactory setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * 加入或替换公共请求头，之后发出的每个请求都带上
     */
    public RequestFactory addCommonHeaders(HttpHeaders headers) {
        // Keys already present keep their position in the LinkedHashMap but take the new value.
        commonHeaders.put(headers);
        return this;
    }

    /**
     * Removing an absent key does nothing.
     */
    public void removeCommonHeader(String key) {
        commonHeaders.remove(key);
    }

    public HttpHeaders getCommonHeaders() {
        return commonHeaders;
    }

    public void cancelTag(Object tag) {
        // Uses the configured client, creating the default one if none exists yet.
        cancelTag(getOkHttpClient(), tag);
    }

    /**
     * 取消 client 中排队和正在执行的、带这个 tag 的请求，它们不再回调
     */
    public static void cancelTag(OkHttpClient client, Object tag) {
        // A null tag matches nothing, so return early rather than call equals on it.
        if (tag == null) {
            return;
        }
        // Matching uses equals on the request's tag, so an equal but distinct object also cancels.
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * 在主线程上执行：已在主线程时立即执行，否则通过主线程的 Handler 投递
     */
    public void runOnUiThread(Runnable runnable) {
        // Comparing loopers detects the main thread; running inline there keeps order with the
        // caller's code, while posting runs it later from the main queue.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
