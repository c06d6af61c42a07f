/*
 * Converts between bytes and Base64 text using NO_WRAP, so encoded output carries no line breaks;
 * decode throws IllegalArgumentException on malformed input.
 */
package com.elrevex.enterprisehouse100.util;

import android.util.Base64;

/**
 * 字节与 Base64 字符串互转（CryptUtil 的 DES 加解密用）
 */
public class CodecUtils {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
