/*
 * Wraps an InputStream in a DataInputStream and lets scripts read, skip and mark it through a
 * table of functions. invoke maps each function index, the position in methodNames, to a static
 * helper that reads from the wrapped stream and pushes the result, turning stream failures into
 * LuaExceptions. read does not return bytes directly: it copies them into a new
 * ByteArrayOutputStream and pushes an OutputStreamLib wrapper around it. readToString pushes
 * decoded text and its byte length.
 */
package com.lannetra.ks.core.lib;

import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaException;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.net.http.util.HttpStreams;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class InputStreamLib extends LibBase {
    /**
     * Order fixes the dispatch index, e.g. read is 0, skip 14 and readToString 20; invoke also
     * uses it to name a failing function.
     */
    private static final String[] methodNames = {
            "read", "readFully", "skipBytes", "readBoolean", "readByte",
            "readUnsignedByte", "readShort", "readUnsignedShort", "readChar",
            "readInt", "readLong", "readFloat", "readDouble", "readUTF", "skip",
            "available", "close", "mark", "reset", "markSupported",
            "readToString"
    };

    /**
     * Backs readFully and demands exactly the requested count, so a stream ending early raises
     * EOFException and a negative count fails allocating the array; both surface as LuaExceptions.
     */
    private static int readBytes(CallContext context, int nArgs, DataInputStream in) {
        checkArgument(nArgs == 1, "Number of Arguments Error.");
        getInt(context, 0);
        try {
            byte bytes[] = new byte[getInt(context, 0)];
            in.readFully(bytes);
            return pushBytes(context, bytes);
        }
        catch(Exception e) {
            throw new LuaException(e.getMessage());
        }
    }

    /**
     * Backs read: with no argument one in.read call fills at most one byte; with a count it
     * delegates to HttpStreams.readFully. A result shorter than read is copied to an array of
     * exactly len bytes, and the bytes end up in a new ByteArrayOutputStream whose wrapper is
     * pushed.
     */
    private static int readStreamBytes(CallContext context,
                                int nArgs, InputStream in) {
        checkArgument(nArgs == 0 || nArgs == 1, "Number of Arguments Error.");
        byte[] buffer = null;
        try {
            int read = 1, len = 0;
            switch(nArgs) {
            case 0:
                buffer = new byte[read];
                len = in.read(buffer);
                break;
            case 1:
                read = getInt(context, 0);
                buffer = HttpStreams.readFully(in, read, null);
                len = buffer.length;
                break;
            }
            // Example: with no argument at end of stream, in.read returns -1, len is -1 and the
            // buffer becomes empty; one byte read gives len 1, equal to read, so the buffer is
            // kept.
            if(len <= 0) {
                buffer = new byte[0];
            }
            else if(len < read) {
                byte[] b = new byte[len];
                System.arraycopy(buffer, 0, b, 0, len);
                buffer = b;
            }
        }
        catch(Exception e) {
            throw new LuaException(e.getMessage());
        }

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            // ByteArrayOutputStream does not throw here; the catch exists because write(byte[])
            // declares IOException.
            bo.write(buffer);
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        // The caller gets an output-stream table, not a byte string.
        return pushObject(context, OutputStreamLib.createOutputStream(context.state, bo));
    }

    private static int readBoolean(CallContext context, DataInputStream in) {
        try {
            boolean result = in.readBoolean();
            return pushBoolean(context, result);
        }
        catch(Exception e) {
            throw new LuaException(e.getMessage());
        }
    }

    /**
     * Each wrapper gets its own DataInputStream, the type every helper casts the native instance
     * back to.
     */
    public static ScriptValue createInputStream(LuaState state,
                                        InputStream stream) {
        DataInputStream c = new DataInputStream(stream);
        return newTable(state, c, methodNames, new InputStreamLib().getClass());
    }

    /**
     * Loops because DataInputStream.skipBytes may skip fewer bytes than asked, and pushes the
     * total. Example: n = 10 with 4 bytes left skips 4, then gets 0 and stops, pushing 4; an n of
     * 0 or less pushes 0.
     */
    private static int skipBytes(CallContext context, int nArgs, DataInputStream in) {
        checkArgument(nArgs == 1, "skipBytes requires 1 parameter");
        final int n = getInt(context, 0);
        int m = 0;
        while(m < n) {
            try {
                int skipped = in.skipBytes(n - m);
                // skipBytes returns 0 once the stream is exhausted
                if(skipped <= 0) {
                    break;
                }
                m += skipped;
            }
            catch(Exception e) {
                throw new LuaException(e.getMessage());
            }
        }
        return pushLong(context, m);
    }

    /**
     * Backs readToString: with no argument it drains only what available() reports, without
     * waiting for more; with a count it uses HttpStreams.readFully. It pushes the text decoded
     * with the platform default charset and the byte length, which can exceed the character count
     * for multibyte text, hence the result count of 2.
     */
    private static int readStringFromStream(CallContext context, int nArgs,
                                     InputStream in) {
        checkArgument(nArgs == 0 || nArgs == 1, "Number of Arguments Error.");
        byte[] buffer = null;
        try {
            int read = 0;
            int len = 0;
            switch(nArgs) {
            case 0:
                if(in.available() > 0) {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    while(in.available() > 0) {
                        bout.write((byte) in.read());
                    }
                    buffer = bout.toByteArray();
                    len = buffer.length;
                }
                break;
            case 1:
                read = getInt(context, 0);
                buffer = HttpStreams.readFully(in, read, null);
                len = buffer.length;
                break;
            }

            // When nothing was available, buffer is still null and len is 0, so it becomes an
            // empty array and the call pushes an empty string and 0.
            if(len <= 0) {
                buffer = new byte[0];
            }
            else if(len < read) {
                byte[] b = new byte[len];
                System.arraycopy(buffer, 0, b, 0, len);
                buffer = b;
            }
            if(buffer == null) {
                return 0;
            }
        }
        catch(Exception e) {
            // Uses toString, unlike the other helpers, so the message includes the exception class
            // name.
            throw new LuaException(e.toString());
        }
        pushObject(context, new String(buffer));
        pushLong(context, buffer.length);
        return 2;
    }

    /**
     * The signed byte goes through pushShort, so a stream byte 0xFF arrives as -1, where
     * readUnsignedByte gives 255.
     */
    private static int readByte(CallContext context, DataInputStream in) {
        try {
            return pushShort(context, in.readByte());
        }
        catch(Exception e) {
            throw new LuaException(e.getMessage());
        }
    }

    /**
     * Backs skip with one InputStream.skip call and no retry loop as in skipBytes, so the pushed
     * count may be below the request.
     */
    private static int skipLong(CallContext context, int nArgs, DataInputStream in) {
        checkArgument(nArgs == 1, "skipBytes requires 1 parameter");
        final long n = getInt(context, 0);
        long m = 0;
        try {
            m = in.skip(n - m);
        }
        catch(Exception e) {
            throw new LuaException(e.getMessage());
        }
        return pushNumber(context, m);
    }

    private static int readUnsignedByte(CallContext context, DataInputStream in) {
        try {
            int ans = in.readUnsignedByte();
            return pushLong(context, ans);
        }
        catch(Exception e) {
            throw new LuaException(e.getMessage());
        }
    }

    /**
     * Records the read limit on the wrapped stream; reset can only return to it where
     * markSupported is true.
     */
    private static int mark(CallContext context, int nArgs, DataInputStream in) {
        checkArgument(nArgs == 1, "DataInputStream.mark requires 1 parameter");
        int readLimit = getInt(context, 0);
        try {
            in.mark(readLimit);
        }
        catch(Exception e) {
            throw new LuaException(e.getMessage());
        }
        return pushBoolean(context, true);
    }

    private static int readShort(CallContext context, DataInputStream in) {
        try {
            return pushShort(context, in.readShort());
        }
        catch(Exception e) {
            throw new LuaException(e.getMessage());
        }
    }

    private static int readUnsignedShort(CallContext context, DataInputStream in) {
        try {
            int ans = in.readUnsignedShort();
            return pushLong(context, ans);
        }
        catch(Exception e) {
            throw new LuaException(e.getMessage());
        }
    }

    /**
     * Pushes the two-byte UTF-16 code unit as a number, not a one-character string.
     */
    private static int readChar(CallContext context, DataInputStream in) {
        try {
            return pushLong(context, in.readChar());
        }
        catch(IOException e) {
            throw new LuaException(e.getMessage());
        }
    }

    private static int readInt(CallContext context, DataInputStream in) {
        try {
            return pushLong(context, in.readInt());
        }
        catch(Exception e) {
            throw new LuaException(e.getMessage());
        }
    }

    private static int readLong(CallContext context, DataInputStream in) {
        try {
            return pushNumber(context, in.readLong());
        }
        catch(Exception e) {
            throw new LuaException(e.getMessage());
        }
    }

    private static int readFloat(CallContext context, DataInputStream in) {
        try {
            return pushNumber(context, in.readFloat());
        }
        catch(Exception e) {
            throw new LuaException(e.getMessage());
        }
    }

    private static int readDouble(CallContext context, DataInputStream in) {
        try {
            return pushNumber(context, in.readDouble());
        }
        catch(Exception e) {
            throw new LuaException(e.getMessage());
        }
    }

    /**
     * Reads a two-byte length and then modified UTF-8, the layout DataOutputStream.writeUTF
     * produces.
     */
    private static int readUTF(CallContext context, DataInputStream in) {
        try {
            return pushObject(context, in.readUTF());
        }
        catch(Exception e) {
            throw new LuaException(e.getMessage());
        }
    }

    /**
     * An estimate of bytes readable without blocking, not the remaining length; readToString
     * without a count relies on it.
     */
    private static int available(CallContext context, DataInputStream in) {
        try {
            return pushLong(context, in.available());
        }
        catch(Exception e) {
            throw new LuaException(e.getMessage());
        }
    }

    private static int close(CallContext context, DataInputStream in) {
        try {
            in.close();
        }
        catch(Exception e) {
            throw new LuaException(e.getMessage());
        }
        return pushBoolean(context, true);
    }

    /**
     * Fails with a LuaException when the wrapped stream rejects reset, for example when it has no
     * mark support.
     */
    private static int reset(CallContext context, DataInputStream in) {
        try {
            in.reset();
        }
        catch(IOException e) {
            throw new LuaException(e.getMessage());
        }
        return pushBoolean(context, true);
    }

    private static int markSupported(CallContext context, DataInputStream in) {
        boolean supported;
        try {
            supported = in.markSupported();
        }
        catch(Exception e) {
            throw new LuaException(e.getMessage());
        }
        return pushBoolean(context, supported);
    }

    @Override
    public final int invoke(CallContext context, int nArgs) {
        try {
            int i = 0;
            // Every case casts the native instance to DataInputStream, as createInputStream stores
            // it.
            switch(getFunctionIndex()) {
            case 0:
                i = readStreamBytes(context, nArgs, (DataInputStream) getNativeInstance());
                break;
            case 1:
                i = readBytes(context, nArgs, (DataInputStream) getNativeInstance());
                break;
            case 2:
                i = skipBytes(context, nArgs, (DataInputStream) getNativeInstance());
                break;
            case 3:
                i = readBoolean(context, (DataInputStream) getNativeInstance());
                break;
            case 4:
                i = readByte(context, (DataInputStream) getNativeInstance());
                break;
            case 5:
                i = readUnsignedByte(context, (DataInputStream) getNativeInstance());
                break;
            case 6:
                i = readShort(context, (DataInputStream) getNativeInstance());
                break;
            case 7:
                i = readUnsignedShort(context, (DataInputStream) getNativeInstance());
                break;
            case 8:
                i = readChar(context, (DataInputStream) getNativeInstance());
                break;
            case 9:
                i = readInt(context, (DataInputStream) getNativeInstance());
                break;
            case 10:
                i = readLong(context, (DataInputStream) getNativeInstance());
                break;
            case 11:
                i = readFloat(context, (DataInputStream) getNativeInstance());
                break;
            case 12:
                i = readDouble(context, (DataInputStream) getNativeInstance());
                break;
            case 13:
                i = readUTF(context, (DataInputStream) getNativeInstance());
                break;
            case 14:
                i = skipLong(context, nArgs, (DataInputStream) getNativeInstance());
                break;
            case 15:
                i = available(context, (DataInputStream) getNativeInstance());
                break;
            case 16:
                i = close(context, (DataInputStream) getNativeInstance());
                break;
            case 17:
                i = mark(context, nArgs, (DataInputStream) getNativeInstance());
                break;
            case 18:
                i = reset(context, (DataInputStream) getNativeInstance());
                break;
            case 19:
                i = markSupported(context, (DataInputStream) getNativeInstance());
                break;
            case 20:
                i = readStringFromStream(context, nArgs, (DataInputStream) getNativeInstance());
                break;
            }
            return i;
        }
        catch(Exception ex) {
            // Helpers already throw LuaException, and this wraps it again with Error:, the
            // function name and a tab, so a failing readInt reports as Error:readInt followed by
            // the inner exception text.
            throw new LuaException("Error:" + methodNames[getFunctionIndex()] + "\t" + ex.toString());
        }
    }
}
