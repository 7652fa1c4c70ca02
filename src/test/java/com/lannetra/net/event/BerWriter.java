/*
 * Encodes the tagged binary values that BerDecoder reads, with each method returning one complete
 * encoded entry as a byte array. table concatenates entries already encoded by the other methods,
 * so nested structures are built from the inside out.
 */
package com.lannetra.net.event;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Builds the keepalive/login BER bytes for tests: table(name, entries...) is tag 9, str is tag 7,
 * num is tag 3 (int32), bytes is tag 10. Keys are tag 7 with a one-byte length.
 */
public final class BerWriter {

    private BerWriter() {
    }

    /**
     * The length byte is the UTF-8 byte count of the name, not its char count.
     */
    private static void key(DataOutputStream out, String name) throws IOException {
        byte[] b = name.getBytes(StandardCharsets.UTF_8);
        out.writeByte(7);
        out.writeByte(b.length);
        out.write(b);
    }

    /**
     * For example, str("url", "a") is 7, then the key 7, 3, "url", then 1, "a": eight bytes in
     * all.
     */
    public static byte[] str(String name, String value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        byte[] v = value.getBytes(StandardCharsets.UTF_8);
        out.writeByte(7);
        key(out, name);
        out.writeByte(v.length);
        out.write(v);
        return bytes.toByteArray();
    }

    /**
     * writeInt puts the value in four big-endian bytes after the key.
     */
    public static byte[] num(String name, int value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(3);
        key(out, name);
        out.writeInt(value);
        return bytes.toByteArray();
    }

    /**
     * Unlike str, the length here is a four-byte int, so the value can be longer than 255 bytes.
     */
    public static byte[] bytes(String name, byte[] value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(10);
        key(out, name);
        out.writeInt(value.length);
        out.write(value);
        return bytes.toByteArray();
    }

    /**
     * Only a one-byte entry count precedes the entries, with no byte length, so a reader has to
     * walk every entry to find where the table ends.
     */
    public static byte[] table(String name, byte[]... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(9);
        key(out, name);
        out.writeByte(entries.length);
        for (byte[] e : entries)
            out.write(e);
        return bytes.toByteArray();
    }
}
