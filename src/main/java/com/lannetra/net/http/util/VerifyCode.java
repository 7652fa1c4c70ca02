/*
 * Turns a string into a 32-character lower-case hex MD5 digest of its UTF-8 bytes, used as a
 * request header value.
 */
package com.lannetra.net.http.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The qk-vfc request header: a digest (lower-case hex MD5 of the UTF-8 bytes) of its input.
 */
public final class VerifyCode {

    private VerifyCode() {
    }

    public static String generate(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"));
            StringBuffer hex = new StringBuffer(digest.length * 2);
            for (int i = 0; i < digest.length; i++) {
                // The mask drops the sign extension of negative bytes: 0xA3 is -93, -93 >> 4 is
                // -6, and -6 & 0xF is 10, giving 'a'; the low nibble then gives '3'.
                hex.append(Character.forDigit((digest[i] >> 4) & 0xF, 16));
                hex.append(Character.forDigit(digest[i] & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.toString());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
