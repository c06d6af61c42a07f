/*
 * Provides UTF-8 URL encoding and decoding, plus DES/CBC/PKCS5Padding encryption keyed from the
 * user token kept in preferences. sha1Hex turns the token into 40 hex characters; getDesKey takes
 * characters 0 to 7 as the key and getDesIv takes characters 8 to 15 as the IV. encryptWithToken
 * encrypts and passes the bytes to CodecUtils.encode. decryptWithToken goes through encrypt, which
 * reverses that with CodecUtils.decode and desDecrypt. Failures are printed and turned into empty
 * results rather than thrown.
 */
package com.elrevex.enterprisehouse100.util;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CryptUtil {

    /**
     * 按照URLEncode编译加密字符串
     *
     * @param sourceStr 需要加密的字符串
     * @return string
     */
    public static String urlEncode(String sourceStr) {
        // Empty input returns an empty string without encoding. Otherwise spaces become + and
        // reserved characters become percent escapes, e.g. a b becomes a+b.
        String codeStr = "";
        if (StringUtils.isEmpty(sourceStr)) {
            return codeStr;
        }
        try {
            codeStr = URLEncoder.encode(sourceStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return codeStr;
    }

    /**
     * 按照URLDecode解码编译字符串
     *
     * @param string 需要解码的字符串
     * @return string
     */
    public static String urlDecode(String string) {
        String decode = "";
        // Empty input returns an empty string; otherwise + decodes back to a space and percent
        // escapes to their UTF-8 characters.
        if (StringUtils.isEmpty(string)) {
            return decode;
        }
        try {
            decode = URLDecoder.decode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decode;
    }

    /**
     * 使用登录令牌派生的密钥加密
     */
    public static String encryptWithToken(Context context, String sourceStr) {
        // A missing token gives an empty string, so getDesKey and getDesIv return empty strings,
        // DESKeySpec rejects the short key and the result is empty.
        String user_token = PreferenceUtil.getString(context, "EnterPrise_UserLogin", "UserToken", "");
        // sourceStr must not be null. Its bytes use the platform default charset, which matches
        // the new String call in encrypt.
        String result = desEncrypt(sourceStr.getBytes(), getDesKey(user_token), getDesIv(user_token));
        return result;
    }

    /**
     * 使用登录令牌派生的密钥解密
     */
    public static String decryptWithToken(Context context, String string) {
        String user_token = PreferenceUtil.getString(context, "EnterPrise_UserLogin", "UserToken", "");
        // A different token gives a different key and IV, so data encrypted under one login token
        // does not decrypt to its original text under another.
        String decrypt = encrypt(string, getDesKey(user_token), getDesIv(user_token));
        return decrypt;
    }

    /**
     * 获取解密Key
     */
    public static String getDesKey(String stung) {
        String key = sha1Hex(stung);
        // Both key and IV are 8 ASCII hex characters, so getBytes yields the 8 bytes that DES and
        // its CBC IV need.
        return key == null ? "" : key.substring(0, 8);
    }

    /**
     * 获取解密IV
     */
    public static String getDesIv(String string) {
        String iv = sha1Hex(string);
        return iv == null ? "" : iv.substring(8, 16);
    }

    /**
     * 计算SHA1摘要的十六进制字符串
     */
    public static String sha1Hex(String data) {
        // Null or empty input returns null, which getDesKey and getDesIv turn into an empty
        // string.
        if ((data == null) || (data.length() == 0)) {
            return null;
        }
        char[] hex = {'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            MessageDigest alg = MessageDigest.getInstance("SHA1");
            alg.update(data.getBytes("UTF-8"));
            byte[] digesta = alg.digest();
            char[] digest = new char[digesta.length * 2];
            int i = 0, pos = 0;
            for (int len = digesta.length; i < len; i++) {
                byte c = digesta[i];
                // The byte is sign-extended to int, so the mask keeps only the high nibble; e.g.
                // byte 0xAB yields a, then b.
                digest[pos++] = hex[c >>> 4 & 0x0F];
                digest[pos++] = hex[c & 0x0F];
            }
            return new String(digest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 采用des算法对String进行加密
     */
    private static String desEncrypt(byte[] string, String key, String iv) {
        String encryptString = "";
        try {
            DESKeySpec objDesKeySpec = new DESKeySpec(key.getBytes());
            SecretKeyFactory objKeyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey objKey = objKeyFactory.generateSecret(objDesKeySpec);
            Cipher objCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            objCipher.init(Cipher.ENCRYPT_MODE, objKey, new IvParameterSpec(iv.getBytes()));
            // CodecUtils.encode turns the ciphertext bytes into text; on any exception the empty
            // string is returned.
            encryptString = CodecUtils.encode(objCipher.doFinal(string));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptString;
    }

    /**
     * 采用des算法对String进行解密
     */
    public static String encrypt(String string, String key, String iv) {
        String encryptString = "";
        try {

            byte[] a;
            // Each branch makes the same decode-and-decrypt call, so the result does not depend on
            // os.name.
            if (System.getProperty("os.name") != null) {
                if (System.getProperty("os.name").equalsIgnoreCase("sunos")
                        || System.getProperty("os.name").equalsIgnoreCase("linux"))

                    a = desDecrypt(CodecUtils.decode(string), key, iv);
                else
                    a = desDecrypt(CodecUtils.decode(string), key, iv);
            } else
                a = desDecrypt(CodecUtils.decode(string), key, iv);

            // An empty byte array from a failed desDecrypt becomes an empty string.
            encryptString = new String(a);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encryptString;
    }

    private static byte[] desDecrypt(byte[] string, String key, String iv) {
        byte[] encryptString = new byte[0];
        try {
            DESKeySpec object_des_key_spec = new DESKeySpec(key.getBytes());
            SecretKeyFactory object_key_factory = SecretKeyFactory.getInstance("DES");
            SecretKey object_key = object_key_factory.generateSecret(object_des_key_spec);
            Cipher objCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            objCipher.init(Cipher.DECRYPT_MODE, object_key, new IvParameterSpec(iv.getBytes()));
            encryptString = objCipher.doFinal(string);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptString;
    }

}
