/*
 * Wraps a byte stream in a buffered UTF-8 reader so callers can pull decoded text one line at a
 * time until readLine returns null.
 */
package com.lannetra.net.http.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads UTF-8 text line by line.
 */
public final class LineReader {

    private final BufferedReader reader;

    public LineReader(InputStream in) throws IOException {
        // Naming the charset as a string is why the constructor declares IOException, since
        // UnsupportedEncodingException is one.
        reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    }

    /**
     * The next line without its terminator, or null at EOF.
     */
    public String readLine() throws IOException {
        return reader.readLine();
    }
}
