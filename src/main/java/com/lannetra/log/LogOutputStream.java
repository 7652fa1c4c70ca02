/*
 * Collects bytes written to it into lines and sends each line to Android's log at info level under
 * the tag "Lannetra". A newline byte or a full 1024-byte buffer ends a line. The bulk writes pass
 * every byte through the single-byte write, so all paths share the buffer and the same flush rule.
 */
package com.lannetra.log;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

final class LogOutputStream extends OutputStream
{
    private final byte[] buffer = new byte[1024];
    private int count = 0;

    public final synchronized void write(int value)
        throws IOException
    {
        // Value 10 is the newline byte: it flushes the buffer and is itself dropped.
        if((value != 10) && (this.count < this.buffer.length))
        {
            this.buffer[this.count++] = ((byte)value);
            return;
        }

        Log.i("Lannetra", new String( buffer, 0, count ));
        this.count = 0;

        // keep the byte that did not fit into the full buffer
        if (value != 10)
            this.buffer[this.count++] = ((byte)value);
    }

    public final synchronized void write(byte[] bytes)
        throws IOException
    {
        for (int i = 0; i < bytes.length; ++i)
            write(bytes[i]);
    }

    public final synchronized void write(byte[] bytes, int off, int len)
        throws IOException
    {
        for (int i = off; i < off + len; ++i)
            write(bytes[i]);
    }
}
