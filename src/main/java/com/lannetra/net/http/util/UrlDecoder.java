/*
 * Decodes form-style URL text: '+' becomes a space, each run of %XX escapes is gathered into bytes
 * and turned into characters with the given charset, and every other character passes through
 * unchanged. The one-argument form uses UTF-8 and returns null if that charset is rejected.
 */
package com.lannetra.net.http.util;

import java.io.UnsupportedEncodingException;

public final class UrlDecoder {
    private static String defaultEncoding = "UTF-8";

    public static String decode(final String data) {
        String decoded = null;
        try {
            decoded = decode(data, defaultEncoding);
        } catch (UnsupportedEncodingException ignore) {
            // ignore
        }
        return decoded;
    }

    public static String decode(final String data, final String enc) throws UnsupportedEncodingException {
        final StringBuffer buffer = new StringBuffer();
        int dataLen = data.length();
        int j = 0;
        boolean needToChange = false;
        if (enc.length() == 0) {
            throw new UnsupportedEncodingException("URLDecoder: empty string enc parameter");
        }
        while (j < dataLen) {
            char ch = data.charAt(j);
            switch (ch) {
                case '+':
                    buffer.append(' ');
                    ++j;
                    needToChange = true;
                    break;
                case '%':
                    try {
                        // Each escape takes three characters, so the remaining length divided by
                        // three bounds the byte count. For "%C3%A9" at j=0 this gives 6/3=2 slots,
                        // and the two bytes decode in UTF-8 as one 'é'.
                        byte[] bytes = new byte[(dataLen - j) / 3];
                        int byteCount = 0;
                        while ((j + 2 < dataLen) && (ch == '%')) {
                            bytes[byteCount++] = (byte) Integer.parseInt(data.substring(j + 1, j + 3), 16);
                            j += 3;
                            if (j < dataLen) {
                                ch = data.charAt(j);
                            }
                        }
                        // A '%' followed by fewer than two characters ends the loop. In "ab%4", at
                        // j=2 the test j+2 < 4 fails, ch is still '%', so this throws.
                        if ((j < dataLen) && (ch == '%')) {
                            throw new IllegalArgumentException("URLDecoder: Incomplete trailing escape (%) pattern");
                        }
                        buffer.append(new String(bytes, 0, byteCount, enc));
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("URLDecoder: Illegal hex characters in escape (%) pattern - "
                                + e.getMessage());
                    }
                    needToChange = true;
                    break;
                default:
                    buffer.append(ch);
                    ++j;
                    break;
            }
        }
        // Input with no '+' or '%' comes back as the same String object.
        return (needToChange ? buffer.toString() : data);
    }
}
