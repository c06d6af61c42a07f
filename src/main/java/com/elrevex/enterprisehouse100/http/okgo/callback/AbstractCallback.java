/*
 * Base class for request callbacks: a subclass supplies convertResponse from Converter2 and
 * overrides any of the four lifecycle hooks, each of which does nothing by default.
 */
package com.elrevex.enterprisehouse100.http.okgo.callback;

import com.elrevex.enterprisehouse100.http.okgo.converter.Converter2;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.base.Request;

/**
 * 请求回调。convertResponse 在请求线程上执行，其余方法都在主线程上调用：
 * onStart，然后 onResponseSuccess 或 onResponseError，最后 onFinish。被取消的请求不再回调。
 */
public abstract class AbstractCallback<T> implements Converter2<T> {

    public void onStart(Request<T, ? extends Request> request) {
    }

    public void onResponseSuccess(HttpResponse<T> response) {
    }

    /**
     * 网络失败、HTTP 状态码不是 2xx、或 convertResponse 抛出异常时调用
     */
    public void onResponseError(HttpResponse<T> response) {
    }

    public void onFinish() {
    }
}
