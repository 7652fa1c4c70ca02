/*
 * Decodes a tagged binary record stream into groups of tables. parse requires the first tag to be
 * a table (9), reads its name and entry count, turns each root-level table into a NamedVector
 * holding one OrderedHashtable, and gathers other root values into one shared table;
 * readEntryOfType reads entries recursively, merging repeated keys. The groups stay in entries,
 * where size, getItemType and getGroup let a caller walk them by index.
 */
package com.lannetra.net.event;

import com.lannetra.log.Logger;
import com.lannetra.log.OrderedHashtable;
import com.lannetra.net.http.util.IllegalFormatException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class BerDecoder {

    /**
     * Groups in the order parse met them. The vector is created only in the constructor and never
     * cleared, so each later parse, successful or not, appends to what earlier calls left and
     * renames it.
     */
    private NamedVector entries;

    static {
        Logger.getLogger("BERDecoder");
    }

    public BerDecoder() {
        entries = new NamedVector();
    }

    /**
     * Reads a key: a tag byte that must be 7 or 8, then a string that in both cases takes the
     * one-byte length of readUtfString.
     */
    private static String readStringValue(DataInputStream input) throws Exception {
        byte ascType = input.readByte();
        if (ascType != 8 && ascType != 7)
            throw new IllegalFormatException("Illegal data format access.");
        else
            return readUtfString(input);
    }

    /**
     * Case 9 calls back here for each child, so tables nest as deep as the data does.
     */
    private void readEntry(Hashtable hashtable, DataInputStream input) throws IOException {
        int type = input.read();
        readEntryOfType(hashtable, input, type);
    }

    /**
     * Tags: 1-6 are byte/short/int/long/float/double, 7 is a string with a one-byte length, 8 a
     * string with a short length, 9 a nested table and 10 raw bytes. An unknown tag, or -1 at end
     * of stream, consumes nothing. A failure is thrown as an IOException, so parse returns false.
     */
    private void readEntryOfType(Hashtable hashtable, DataInputStream input, int type) throws IOException {
        try {
            String key;
            switch (type) {
                case 1:
                    key = readStringValue(input);
                    addValue(hashtable, key, String.valueOf(input.readByte()));
                    return;

                case 2:
                    key = readStringValue(input);
                    addValue(hashtable, key, String.valueOf(input.readShort()));
                    return;

                case 3:
                    key = readStringValue(input);
                    addValue(hashtable, key, String.valueOf(input.readInt()));
                    return;

                case 4:
                    key = readStringValue(input);
                    addValue(hashtable, key, String.valueOf(input.readLong()));
                    return;

                case 5:
                    key = readStringValue(input);
                    addValue(hashtable, key, String.valueOf(input.readFloat()));
                    return;

                case 6:
                    key = readStringValue(input);
                    addValue(hashtable, key, String.valueOf(input.readDouble()));
                    return;

                case 7:
                    key = readStringValue(input);
                    String value = readUtfString(input);
                    addValue(hashtable, key, value);
                    return;

                case 8:
                    key = readStringValue(input);
                    // A signed short, so at most 32767 bytes; a negative length makes readBytes
                    // throw, which reaches the caller as IOException.
                    short len = input.readShort();
                    byte data[] = readBytes(input, len);
                    String text = new String(data, "UTF-8");
                    addValue(hashtable, key, text);
                    return;

                case 9:
                    key = readStringValue(input);
                    // A signed byte: counts from 128 to 255 read as negative, the loop reads no
                    // children and an empty table is stored.
                    byte size = input.readByte();
                    Hashtable table = new OrderedHashtable();
                    for (int i = 0; i < size; i++) {
                        readEntry(table, input);
                    }
                    // Same merging as addValue: a second table under one key turns the entry into
                    // a NamedVector named by the key, holding the earlier value and this table.
                    if (hashtable.containsKey(key)) {
                        Object val = hashtable.get(key);
                        NamedVector un;
                        if (val instanceof NamedVector) {
                            NamedVector vector = (NamedVector) val;
                            vector.addElement(table);
                            un = vector;
                        } else {
                            NamedVector un1 = new NamedVector(key);
                            un1.addElement(val);
                            un1.addElement(table);
                            un = un1;
                        }
                        hashtable.put(key, un);
                        return;
                    } else {
                        hashtable.put(key, table);
                        return;
                    }

                case 10:
                    readBinaryEntry(hashtable, input);
                    return;
            }
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Stores one value per key until the key repeats. Example: "id" read as "1", "2", "3" gives
     * "1", then NamedVector id ["1","2"], then ["1","2","3"]; for an existing vector the put
     * stores the same object again.
     */
    private static void addValue(Hashtable hashtable, String key, String value) {
        if (hashtable.containsKey(key)) {
            Object val = hashtable.get(key);
            NamedVector un;
            if (val instanceof NamedVector) {
                NamedVector vector = (NamedVector) val;
                vector.addElement(value);
                un = vector;
            } else {
                NamedVector un1 = new NamedVector(key);
                un1.addElement(val);
                un1.addElement(value);
                un = un1;
            }
            hashtable.put(key, un);
        } else {
            hashtable.put(key, value);
        }
    }

    private static String readUtfString(DataInputStream input) throws Exception {
        // The length byte is unsigned: a raw -56 becomes 200, so strings run from 0 to 255 bytes.
        short len = input.readByte();
        if (len < 0) {
            len += 256;
        }
        byte data[] = readBytes(input, len);

        String v = "";
        if (len > 0)
            v = new String(data, "UTF-8");
        return v;
    }

    /**
     * Binary values take a four-byte length and, unlike the other tags, replace any earlier value
     * under the same key instead of being merged.
     */
    private static void readBinaryEntry(Hashtable hashtable, DataInputStream input) throws Exception {
        String key = readStringValue(input);
        int len = input.readInt();
        byte data[] = readBytes(input, len);

        hashtable.put(key, data);
    }

    /**
     * Reads exactly len bytes in chunks of at most 8192, so a large declared length does not
     * allocate a large buffer before the data arrives; a stream ending early throws EOFException,
     * and zero gives an empty array.
     */
    private static byte[] readBytes(DataInputStream input, int len) throws IOException {
        if (len < 0)
            throw new IOException("Negative data length.");
        int chunk = Math.min(len, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte buffer[] = new byte[chunk];
        int remaining = len;
        while (remaining > 0) {
            int length = input.read(buffer, 0, Math.min(remaining, buffer.length));
            if (length < 0)
                throw new EOFException();
            out.write(buffer, 0, length);
            remaining -= length;
        }
        return out.toByteArray();
    }

    /**
     * One per root-level table, plus one for the shared values table if any plain root value was
     * read.
     */
    public final int size() {
        return entries.size();
    }

    /**
     * Returns null outside 0..size()-1; at the index of the shared values table the cast throws
     * ClassCastException, so check that getItemType gives 1 first.
     */
    public final NamedVector getGroup(int n) {
        if (n < 0 || n >= entries.size())
            return null;
        else
            return (NamedVector) entries.elementAt(n);
    }

    /**
     * True once a root table with a non-zero count has been read through; a wrong first tag, a
     * count of zero or any read error gives false, and groups read before an error stay in
     * entries.
     */
    public final boolean parse(InputStream stream) {
        DataInputStream input = new DataInputStream(stream);
        boolean ok = false;
        try {
            // The tag comes from the raw stream and the rest through input; DataInputStream does
            // not read ahead of its calls, so both stay at the same position.
            int firstType = stream.read();
            if (firstType == 9) {
                String rootName = readStringValue(input);
                // A count byte read as negative skips the loop yet still returns true with no
                // groups added.
                byte rootSize = input.readByte();
                if (rootSize != 0) {
                    entries.setName(rootName);
                    // plain values at root level are collected into one shared table
                    Hashtable values = null;
                    for (int i = 0; i < rootSize; i++) {
                        int type = stream.read();
                        if (type == 9) {
                            String vectorName = readStringValue(input);
                            byte vectorSize = input.readByte();
                            NamedVector vector = new NamedVector(vectorName);
                            Hashtable table = new OrderedHashtable();
                            for (int j = 0; j < vectorSize; j++) {
                                readEntry(table, input);
                            }
                            vector.addElement(table);
                            entries.addElement(vector);
                        } else {
                            // The shared table is added at the position of the first plain value,
                            // so group indices follow the order of the data.
                            if (values == null) {
                                values = new OrderedHashtable();
                                entries.addElement(values);
                            }
                            readEntryOfType(values, input, type);
                        }
                    }
                    ok = true;
                }
            } else {
                throw new IllegalFormatException("Unknow Binary data!");
            }
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    public final NamedVector getEntries() {
        return entries;
    }

    /**
     * Same bounds and cast as getGroup.
     */
    public final NamedVector getNode(int nodeIndex) {
        if (nodeIndex < 0 || nodeIndex >= entries.size())
            return null;
        else
            return (NamedVector) entries.elementAt(nodeIndex);
    }

    /**
     * 0 out of range, 1 for a NamedVector group, 2 for the shared values table; EventPoller
     * dispatches only type 1.
     */
    public final byte getItemType(int nodeIndex) {
        byte type = 0;
        if (nodeIndex >= 0 && nodeIndex < entries.size()) {
            Object o = entries.elementAt(nodeIndex);
            if (o instanceof Hashtable)
                type = 2;
            else if (o instanceof NamedVector)
                type = 1;
        }
        return type;
    }
}
