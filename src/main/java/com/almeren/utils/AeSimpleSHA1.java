package com.almeren.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 of text as lower-case hex, used for cache file names.
 */
public class AeSimpleSHA1 {

    /**
     * The text is hashed as UTF-8, e.g. "abc" gives "a9993e364706816aba3e25717850c26c9cd0d89d".
     * A null text, or a runtime without SHA-1, gives null.
     */
    public static String SHA1(String text) {
        if (text == null) return null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] hash = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16));
                hex.append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
