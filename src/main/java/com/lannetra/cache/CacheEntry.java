/*
 * Holds the index record for one cached item: its key, a status byte, a version string, the ids of
 * its index and payload records, the payload store name, a timestamp and two free-text fields.
 * write and read handle the fields in one fixed order through DataOutputStream and
 * DataInputStream. readFromBytes decodes a raw index record through read, so any change to the
 * layout must be made in both methods at once or stored records stop decoding.
 */
package com.lannetra.cache;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class CacheEntry {
    private byte status;
    private String extra;
    private String url;
    private long timestamp;
    private String label;
    private int dataRecordId;
    private String version;
    private int indexRecordId;
    private String storeName;

    /**
     * Leaves url null until read fills it; writing such an entry before that would fail in
     * writeUTF.
     */
    public CacheEntry() {
        this.reset();
    }

    /**
     * reset does not touch url, so the value set here survives it.
     */
    public CacheEntry(String url) {
        this.url = url;
        this.reset();
    }

    /**
     * Strings default to non-null values because writeUTF throws NullPointerException on null;
     * version "0" parses as 0 when RmsCache compares versions.
     */
    private void reset() {
        this.status = 0;
        this.version = "0";
        this.indexRecordId = 0;
        this.dataRecordId = 0;
        this.timestamp = 0L;
        this.storeName = "";
        this.label = "";
        this.extra = "";
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setStatus(byte status) {
        this.status = status;
    }

    public final void setIndexRecordId(int indexRecordId) {
        this.indexRecordId = indexRecordId;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Must mirror the field order of write exactly; a record that ends early throws EOFException.
     */
    public final void read(DataInputStream dataInputStream) throws IOException {
        this.url = dataInputStream.readUTF();
        this.status = dataInputStream.readByte();
        this.version = dataInputStream.readUTF();
        this.indexRecordId = dataInputStream.readInt();
        this.dataRecordId = dataInputStream.readInt();
        this.storeName = dataInputStream.readUTF();
        this.timestamp = dataInputStream.readLong();
        this.label = dataInputStream.readUTF();
        this.extra = dataInputStream.readUTF();
    }

    public final void write(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeUTF(this.url);
        dataOutputStream.writeByte(this.status);
        dataOutputStream.writeUTF(this.version);
        dataOutputStream.writeInt(this.indexRecordId);
        dataOutputStream.writeInt(this.dataRecordId);
        dataOutputStream.writeUTF(this.storeName);
        dataOutputStream.writeLong(this.timestamp);
        dataOutputStream.writeUTF(this.label);
        dataOutputStream.writeUTF(this.extra);
    }

    public final void setVersion(String version) {
        this.version = version;
    }

    /**
     * Bytes left after the last field are ignored.
     */
    public final void readFromBytes(byte[] data) throws IOException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        this.read(dataInputStream);
    }

    public final byte getStatus() {
        return this.status;
    }

    public final void setDataRecordId(int dataRecordId) {
        this.dataRecordId = dataRecordId;
    }

    public final void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public final String getVersion() {
        return this.version;
    }

    public final int getIndexRecordId() {
        return this.indexRecordId;
    }

    public final int getDataRecordId() {
        return this.dataRecordId;
    }

    public final String getStoreName() {
        return this.storeName;
    }
}
