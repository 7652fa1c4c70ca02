/*
 * Encodes text for URLs in form style: ASCII letters, digits and "-_.*" pass through, a space
 * becomes '+', and every other character is turned into bytes with the chosen charset and written
 * as %XX in upper-case hex. The default charset comes from the microedition.encoding system
 * property, with UTF-8 used when that property is missing or blank.
 */
package com.lannetra.net.http.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public final class UrlEncoder {
    private static String defaultEncoding = "";
    /**
     * Indexed by character code; only codes below 256 are looked up, and true marks characters
     * that are copied as they are.
     */
    private static boolean[] safeChars = new boolean[256];

    static {
        for (int i = 'a'; i <= 'z'; i++) {
            safeChars[i] = true;
        }
        for (int i = 'A'; i <= 'Z'; i++) {
            safeChars[i] = true;
        }
        for (int i = '0'; i <= '9'; i++) {
            safeChars[i] = true;
        }
        safeChars[' '] = true; // ascii 0x20 -> +
        safeChars['-'] = true;
        safeChars['_'] = true;
        safeChars['.'] = true;
        safeChars['*'] = true;

        defaultEncoding = System.getProperty("microedition.encoding");
        if ((defaultEncoding == null) || (defaultEncoding.trim().length() == 0)) {
            defaultEncoding = "UTF-8";
        }
    }

    private UrlEncoder() {
    }

    private static char hexDigit(final int x) {
        // Called only with values 0 to 15 after masking; returns lower-case hex, which encode then
        // upper-cases.
        return (x >= 16 || x < 0 ? 0 : (x < 10 ? (char) ('0' + x) : (char) ('a' + x - 10)));
    }

    public static String encode(final String source) {
        return encode(source, defaultEncoding);
    }

    public static String encode(final String source, final String encoding) {
        final StringBuffer start = new StringBuffer(source.length());
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream(10);
        OutputStreamWriter writer = null;
        boolean needToChange = false;
        try {
            writer = new OutputStreamWriter(bytes, encoding);
        } catch (UnsupportedEncodingException ex) {
            // An unsupported charset falls back to the default charset instead of failing.
            try {
                writer = new OutputStreamWriter(bytes, defaultEncoding);
            } catch (UnsupportedEncodingException exx) {
                // Should not happen
            }
        }
        boolean needNewWriter = false;
        for (int index = 0; index < source.length(); index++) {
            char c = source.charAt(index);
            if (c < 256 && UrlEncoder.safeChars[c]) {
                if (c == ' ') {
                    c = '+';
                    needToChange = true;
                }
                start.append(c);
                // Marks that the next unsafe character gets a new writer on the same byte buffer.
                needNewWriter = true;
                continue;
            }
            try {
                if (needNewWriter) {
                    writer = new OutputStreamWriter(bytes, encoding);
                    needNewWriter = false;
                }
                if (writer != null) {
                    writer.write(c);
                }
                // A high surrogate followed by a low surrogate is written as one pair, so a
                // character outside the 16-bit range becomes a single byte sequence, four bytes in
                // UTF-8, rather than each half being encoded alone.
                if (c >= 0xD800 && c <= 0xDBFF) {
                    if ((index + 1) < source.length()) {
                        final char d = source.charAt(index + 1);
                        if (d >= 0xDC00 && d <= 0xDFFF) {
                            writer.write(d);
                            index++;
                        }
                    }
                }
                writer.flush();
            } catch (IOException ex) {
                // On a write error the buffered bytes are discarded and the character produces no
                // output.
                bytes.reset();
                continue;
            }
            final byte[] ba = bytes.toByteArray();
            for (int x = 0; x < ba.length; x++) {
                start.append('%');
                // Masking after the shift handles negative bytes. 0xC3 is -61, -61>>4 is -4, and
                // -4&0x0F is 12, which gives 'c', upper-cased to 'C' by subtracting 32.
                char ch = hexDigit((ba[x] >> 4) & 0x0F);
                if (UrlEncoder.isAsciiLetter(ch)) {
                    ch -= 32;
                }
                start.append(ch);
                ch = hexDigit((ba[x] >> 0) & 0x0F);
                if (UrlEncoder.isAsciiLetter(ch)) {
                    ch -= 32;
                }
                start.append(ch);
            }
            bytes.reset();
            needToChange = true;
        }
        return needToChange ? start.toString() : source;
    }

    private static boolean isAsciiLetter(final char x) {
        return ((x >= 'a' && x <= 'z') || (x >= 'A' && x <= 'Z'));
    }
}
