/*
 * Holds the numeric code a response body carries when a request succeeded.
 */
package com.elrevex.enterprisehouse100.app;

/**
 * 接口返回体中的 code
 */
public class ApiCodes {
    public static final int SUCCESS = 0;
}
