/*
 * Gives scripts a byte sink: createOutputStream wraps an OutputStream in a ByteStreamHolder, and
 * invoke sends each call by index to a write method on it. Every function, flush and close
 * included, pushes nil, and failures are rethrown as LuaExceptions naming the function.
 * InputStreamLib's read returns tables built here.
 */
package com.lannetra.ks.core.lib;

import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaException;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.net.http.util.ByteStreamHolder;

import java.io.OutputStream;

/**
 * Script wrapper for output streams. call reads the native instance created here back as the
 * ByteStreamHolder (a DataOutputStream).
 */
public final class OutputStreamLib extends LibBase {
    /**
     * Positions match invoke's case labels: write is 0, writeUTF 12.
     */
    private static final String[] methodNames = {
            "write", "flush", "close", "writeBoolean", "writeByte",
            "writeShort", "writeChar", "writeInt", "writeLong", "writeFloat",
            "writeDouble", "writeChars", "writeUTF"
    };

    public static ScriptValue createOutputStream(LuaState state, OutputStream out) {
        return newTable(state, new ByteStreamHolder(out), methodNames, new OutputStreamLib().getClass());
    }

    @Override
    public final int invoke(CallContext context, int nArgs) {
        try {
            switch(getFunctionIndex()) {
            // Unknown indices do nothing and still push nil.
            default:
                break;
            case 0: {
                ByteStreamHolder os = (ByteStreamHolder) getNativeInstance();
                checkArgument(nArgs == 1 || nArgs == 3, "Number of Arguments Error.");
                switch(nArgs) {
                case 1:
                    // Keeps only the low 8 bits, so 256 writes 0 and -1 writes 255.
                    os.write(getInt(context, 0));
                    break;
                case 3:
                    byte abyte[] = getBytes(context);
                    int offset = getInt(context, 1);
                    int count = getInt(context, 2);
                    // The count is capped at the array length but the offset is not counted. A
                    // 5-byte array with offset 0 and count 10 writes 5 bytes, while offset 2 and
                    // count 5 runs past the end and the exception is reported by the catch below.
                    os.write(abyte, offset, Math.min(abyte.length, count));
                    break;
                }
                break;
            }
            case 1:
                ((ByteStreamHolder) getNativeInstance()).flush();
                break;
            case 2:
                ((ByteStreamHolder) getNativeInstance()).close();
                break;
            case 3:
                ((ByteStreamHolder) getNativeInstance()).writeBoolean(getBoolean(context, 0));
                break;
            case 4:
                ((ByteStreamHolder) getNativeInstance()).writeByte((byte) getInt(context, 0));
                break;
            case 5:
                ((ByteStreamHolder) getNativeInstance()).writeShort((short) getInt(context, 0));
                break;
            case 6:
                ((ByteStreamHolder) getNativeInstance()).writeShort((short) getChar(context));
                break;
            case 7:
                ((ByteStreamHolder) getNativeInstance()).writeInt(getInt(context, 0));
                break;
            case 8:
                ((ByteStreamHolder) getNativeInstance()).writeLong(getLong(context));
                break;
            case 9:
                ((ByteStreamHolder) getNativeInstance()).writeFloat(getFloat(context));
                break;
            case 10:
                ((ByteStreamHolder) getNativeInstance()).writeDouble(getDouble(context, 0));
                break;
            case 11:
                ((ByteStreamHolder) getNativeInstance()).writeChars(String.valueOf(getChars(context)));
                break;
            case 12:
                ((ByteStreamHolder) getNativeInstance()).writeUTF(getString(context, 0));
                break;
            }
        }
        catch(Exception ex) {
            throw new LuaException("Exception during execute:"
                    + methodNames[getFunctionIndex()] + "\t" + ex.toString());
        }
        return pushNil(context);
    }
}
