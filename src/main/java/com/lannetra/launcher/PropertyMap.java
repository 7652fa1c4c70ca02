/*
 * Ordered property table that deserializes typed entries from a DataInputStream and offers typed
 * accessors. readFrom reads an int count, then for each entry a UTF key, a type byte and a value
 * whose encoding depends on that byte; arrays carry a short length prefix. Values are stored as
 * wrapper objects or primitive arrays, and the getters cast them back. Reading a key with the
 * wrong getter throws ClassCastException, and a missing key makes getBoolean and getDouble throw
 * NullPointerException.
 */
package com.lannetra.launcher;

import com.lannetra.log.OrderedHashtable;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

public final class PropertyMap extends OrderedHashtable {
    public final void readFrom(DataInputStream in) throws IOException {
        // This instance is not cleared first, so the entries read merge with any already present.
        int entryCount = in.readInt();
        for (int i = 0; i < entryCount; i++) {
            String key = in.readUTF();
            int type = in.readByte();
            // An unknown type byte stores nothing and reads no value bytes, so the next iteration
            // reads a key starting right after that type byte.
            switch (type) {
                case 1:
                    this.putBoolean(key, in.readBoolean());
                    break;
                case 8:
                    this.putDouble(key, in.readDouble());
                    break;
                case 18:
                    // Type 18 nests maps. The short is a count of nested readFrom calls, each
                    // reading its own int entry count, and all of them add to the same child map.
                    short mapSize = in.readShort();
                    PropertyMap child = new PropertyMap();
                    for (int index = 0; index < mapSize; index++)
                        child.readFrom(in);
                    super.put(key, child);
                    break;
                case 9:
                    this.putString(key, in.readUTF());
                    break;
                case 17:
                    // Array lengths are signed shorts, so at most 32767 elements; a negative
                    // length throws NegativeArraySizeException at the allocation.
                    short stringCount = in.readShort();
                    String[] strings = new String[stringCount];
                    if (stringCount > 0) {
                        for (int index = 0; index < stringCount; index++)
                            strings[index] = in.readUTF();
                    }
                    super.put(key, strings);
                    break;
                case 10:
                    short byteCount = in.readShort();
                    byte[] bytes = new byte[byteCount];
                    if (byteCount > 0) {
                        int offset = 0;
                        // read may return fewer bytes than asked for, so the loop repeats until
                        // byteCount bytes are filled; for example, 10 bytes arriving as 6 and then
                        // 4 take two passes.
                        do
                            offset += in.read(bytes, offset, byteCount - offset);
                        while (offset < byteCount);
                    }
                    super.put(key, bytes);
                    break;
                case 13:
                    short intCount = in.readShort();
                    int[] ints = new int[intCount];
                    if (intCount > 0)
                        for (int index = 0; index < intCount; index++)
                            ints[index] = in.readInt();
                    super.put(key, ints);
                    break;
                case 11:
                    short shortCount = in.readShort();
                    short[] shorts = new short[shortCount];
                    if (shortCount > 0)
                        for (int index = 0; index < shortCount; index++)
                            shorts[index] = in.readShort();
                    super.put(key, shorts);
                    break;
                case 5:
                    int intValue = in.readInt();
                    super.put(key, new Integer(intValue));
                    break;
                case 4:
                    short shortValue = in.readShort();
                    super.put(key, new Short(shortValue));
                    break;
                case 2:
                    byte byteValue = in.readByte();
                    super.put(key, new Byte(byteValue));
                    break;
                case 3:
                    // The char is read so the stream stays aligned, but only a Placeholder is
                    // stored.
                    in.readChar();
                    super.put(key, new Placeholder());
                    break;
                case 6:
                    long longValue = in.readLong();
                    super.put(key, new Long(longValue));
                    break;
                case 7:
                    float f = in.readFloat();
                    super.put(key, new Float(f));
                    break;
                case 14:
                    long[] ls = null;
                    short arrayLength = in.readShort();
                    ls = new long[arrayLength];
                    if (arrayLength > 0) {
                        for (int index = 0; index < arrayLength; index++)
                            ls[index] = in.readLong();
                    }
                    super.put(key, ls);
                    break;
                case 15:
                    float[] fs = null;
                    arrayLength = in.readShort();
                    fs = new float[arrayLength];
                    if (arrayLength > 0) {
                        for (int index = 0; index < arrayLength; index++)
                            fs[index] = in.readFloat();
                    }
                    super.put(key, fs);
                    break;
                case 16:
                    double[] ds = null;
                    arrayLength = in.readShort();
                    ds = new double[arrayLength];
                    if (arrayLength > 0) {
                        for (int index = 0; index < arrayLength; index++)
                            ds[index] = in.readDouble();
                    }
                    super.put(key, ds);
                    break;
                case 12: {
                    char[] cs = null;
                    short charCount = in.readShort();
                    cs = new char[charCount];
                    if (charCount > 0) {
                        for (int index = 0; index < charCount; index++)
                            cs[index] = in.readChar();
                    }
                    super.put(key, cs);
                    break;
                }
                default:
                    break;
            }
        }
    }
    /**
     * Used for type 8 entries; it wraps the primitive in a Double so that getDouble can cast it
     * back.
     */
    public final void putDouble(String key, double value) {
        super.put(key, new Double(value));
    }
    public final void putMap(String key, PropertyMap value) {
        super.put(key, value);
    }
    public final void putString(String key, String value) {
        // new String makes a distinct String object from the value; a null value throws
        // NullPointerException.
        super.put(key, new String(value));
    }
    public final void putBoolean(String key, boolean value) {
        super.put(key, new Boolean(value));
    }
    public final void putBytes(String key, byte[] is) {
        super.put(key, is);
    }
    /**
     * Unboxes after the cast, so the stored value must be a Boolean, as written by putBoolean or a
     * type-1 entry.
     */
    public final boolean getBoolean(String key) {
        Boolean value = (Boolean)this.getObject(key);
        return value.booleanValue();
    }
    public final double getDouble(String key) {
        Double value = (Double)this.getObject(key);
        return value.doubleValue();
    }
    public final String getString(String key) {
        return (String)this.getObject(key);
    }
    public final PropertyMap getMap(String key) {
        return (PropertyMap)this.getObject(key);
    }
    public final Object getObject(String key) {
        return super.get(key);
    }
    public final boolean equals(Object other) {
        // Two maps are equal when their sizes match and each key of this map maps to an equal
        // value in the other. Array values compare by identity, since arrays use Object.equals.
        if (other instanceof PropertyMap) {
            PropertyMap otherMap = (PropertyMap)other;
            if (otherMap.size() == this.size()) {
                Enumeration keys = this.keys();
                while (keys.hasMoreElements()) {
                    Object key = keys.nextElement();
                    Object thisValue = this.get(key);
                    Object otherValue = otherMap.get(key);
                    if (!thisValue.equals(otherValue))
                        return false;
                }
                return true;
            }
        }
        return false;
    }
    /**
     * keys and size are re-exposed as final methods over the inherited versions; equals relies on
     * both.
     */
    public final Enumeration keys() {
        return super.keys();
    }
    public final int size() {
        return super.size();
    }
}
