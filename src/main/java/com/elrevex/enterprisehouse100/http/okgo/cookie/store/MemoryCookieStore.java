/*
 * Keeps cookies in a map from the URL's host to a list. saveCookies appends to the host's list
 * after removing matching cookies, and loadCookies filters that list for a request URL, pruning
 * expired cookies as it goes. Both methods lock on the store, so the map and its lists are not
 * changed concurrently.
 */
package com.elrevex.enterprisehouse100.http.okgo.cookie.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * 内存中的 Cookie，按主机保存，进程结束即丢失
 */
public class MemoryCookieStore {
    private final Map<String, List<Cookie>> cookies = new HashMap<>();

    /**
     * 同名、同域、同路径的 Cookie 被新值替换
     */
    public synchronized void saveCookies(HttpUrl url, List<Cookie> newCookies) {
        // Keyed by host alone, so a cookie with a wider domain is found again only for the same
        // host that sent it.
        List<Cookie> saved = cookies.get(url.host());
        if (saved == null) {
            saved = new ArrayList<>();
            cookies.put(url.host(), saved);
        }
        for (Cookie cookie : newCookies) {
            Iterator<Cookie> iterator = saved.iterator();
            while (iterator.hasNext()) {
                Cookie old = iterator.next();
                // The old cookie is removed and the new one appended, so updated cookies move to
                // the end; an already expired cookie sent to delete one is stored and then pruned
                // by loadCookies.
                if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain()) && old.path().equals(cookie.path())) {
                    iterator.remove();
                }
            }
            saved.add(cookie);
        }
    }

    /**
     * 过期的 Cookie 在这里被删除
     */
    public synchronized List<Cookie> loadCookies(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        List<Cookie> saved = cookies.get(url.host());
        if (saved == null) {
            return result;
        }
        long now = System.currentTimeMillis();
        Iterator<Cookie> iterator = saved.iterator();
        while (iterator.hasNext()) {
            Cookie cookie = iterator.next();
            if (cookie.expiresAt() < now) {
                iterator.remove();
            } else if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        return result;
    }
}
