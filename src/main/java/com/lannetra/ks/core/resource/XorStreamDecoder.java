/*
 * Reads an input stream to its end into one array, then XORs every byte with the single key byte
 * given at construction.
 */
package com.lannetra.ks.core.resource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream to its end and XORs each byte with a key.
 */
public final class XorStreamDecoder {

    private final byte key;

    public XorStreamDecoder(byte key) {
        this.key = key;
    }

    public final byte[] decode(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Reads in 4096-byte chunks until read returns -1; the stream is left open for the caller
        // to close.
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
        byte[] data = out.toByteArray();
        if (key != 0) {
            for (int i = 0; i < data.length; i++)
                data[i] ^= key;
        }
        return data;
    }
}
