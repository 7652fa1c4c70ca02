/*
 * Writes data types like any DataOutputStream and also exposes the stream it wraps.
 */
package com.lannetra.net.http.util;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * A DataOutputStream that also hands back the stream it wraps.
 */
public final class ByteStreamHolder extends DataOutputStream {

    public ByteStreamHolder(OutputStream out) {
        super(out);
    }

    public OutputStream getStream() {
        // out is the wrapped stream itself; writing to it directly bypasses this stream's byte
        // count.
        return out;
    }
}
