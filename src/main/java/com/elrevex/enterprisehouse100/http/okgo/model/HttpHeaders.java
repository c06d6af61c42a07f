/*
 * Ordered string map from header names to single values: putting an existing key overwrites it in
 * place, and toMap returns the live backing map rather than a copy.
 */
package com.elrevex.enterprisehouse100.http.okgo.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求头集合，按加入顺序保存
 */
public class HttpHeaders {
    /**
     * Keys are case-sensitive, so Content-Type and content-type are separate entries.
     */
    private final LinkedHashMap<String, String> headersMap = new LinkedHashMap<>();

    public void put(String key, String value) {
        headersMap.put(key, value);
    }

    public void put(HttpHeaders headers) {
        headersMap.putAll(headers.headersMap);
    }

    public void remove(String key) {
        headersMap.remove(key);
    }

    public Map<String, String> toMap() {
        return headersMap;
    }
}
