/*
 * Adapter between OkHttp's CookieJar interface and a MemoryCookieStore: saving and loading both
 * delegate by URL, so rules such as replacement and expiry live in the store.
 */
package com.elrevex.enterprisehouse100.http.okgo.cookie;

import com.elrevex.enterprisehouse100.http.okgo.cookie.store.MemoryCookieStore;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * 把 OkHttp 收到的 Cookie 交给 store 保存，请求时取回
 */
public class PersistentCookieJar implements CookieJar {
    private final MemoryCookieStore cookieStore;

    public PersistentCookieJar(MemoryCookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        cookieStore.saveCookies(url, cookies);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return cookieStore.loadCookies(url);
    }
}
