/*
 * Builds a request signature from a parameter map by sorting the map, joining it into a
 * query-style string and hashing that string.
 */
package com.taltanix.daijia.consumer.dlyouzhichuxingclient.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class SecurityUtils {

    /**
     * 参数按键名排序，拼成 k=v&amp;k=v 后取 MD5（小写十六进制）
     */
    public static String getToken(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // Copying into a TreeMap orders the keys by natural String order whatever map is passed
        // in. For example, {b=2, a=1} becomes "a=1&b=2", and a null value is appended as the text
        // "null".
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // On a Byte, %02x writes two lowercase digits, keeping leading zeros and mapping
                // negative bytes to their unsigned value, so the 16-byte digest always becomes 32
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
