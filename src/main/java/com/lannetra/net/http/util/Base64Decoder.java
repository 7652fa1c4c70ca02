/*
 * Decodes Base64 text with Android's decoder and its default flags, reporting bad input as an
 * IOException.
 */
package com.lannetra.net.http.util;

import android.util.Base64;

import java.io.IOException;

/**
 * Standard Base64 decoding.
 */
public final class Base64Decoder {

    private Base64Decoder() {
    }

    public static byte[] decode(String text) throws IOException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Bad input is converted so callers handle it along with other I/O failures.
            throw new IOException(e.getMessage());
        }
    }
}
