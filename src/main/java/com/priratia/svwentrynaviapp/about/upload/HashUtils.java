/*
 * Returns the MD5 digest of the string's UTF-8 bytes as 32 lowercase hex characters; a null value
 * throws NullPointerException.
 */
package com.priratia.svwentrynaviapp.about.upload;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 签名摘要：MD5，小写十六进制
 */
public class HashUtils {

    public static String hash(String value) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // Each byte is masked to 0..255 and padded to two digits, e.g. 10 becomes "0a".
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
