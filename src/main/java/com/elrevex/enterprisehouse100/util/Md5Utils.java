/*
 * Computes lowercase hexadecimal MD5 digests and holds the signing key; md5 itself neither sorts
 * parameters nor upper-cases.
 */
package com.elrevex.enterprisehouse100.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 请求签名：sign = MD5("app_key=" + signKey + "&参数=值..."，参数按名称排序）再转大写
 */
public class Md5Utils {

    /**
     * 与服务端约定的签名密钥。真实值不在代码库中，这里是占位值，需要换成服务端给出的密钥。
     */
    public static final String signKey = "PLACEHOLDER_APP_KEY";

    /**
     * 32 位小写 MD5 十六进制串
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff stops sign extension, and %02x pads, e.g. byte 0x0a to "0a";
                // 16 bytes give 32 characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked so callers need no catch.
            throw new IllegalStateException(e);
        }
    }
}
