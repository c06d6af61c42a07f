package com.elrevex.enterprisehouse100.http.okgo.cache;

/**
 * 缓存模式
 */
public enum CacheMode {
    /** 不使用缓存 */
    NO_CACHE,
    /** 按 HTTP 协议：带上缓存的 ETag/Last-Modified 发出条件请求，304 时使用缓存 */
    DEFAULT
}
