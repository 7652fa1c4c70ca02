/*
 * Persists byte payloads in MIDP record stores and keeps an in-memory Hashtable of CacheEntry
 * index data keyed by a normalized url. The shared store "qk_index@" holds one serialized
 * CacheEntry per item, and each item's payload lives in its own store named "qk_rs@" plus that
 * index record id. getInstance builds the singleton and loads the index once. The public methods
 * take the ThreadLock and then call private helpers that assume it is held. writeData adds the
 * index record, writes the payload, then rewrites the index with the payload id; removal deletes
 * the payload store and then the index record.
 */
package com.lannetra.cache;

import com.lannetra.log.Logger;
import com.lannetra.log.StringUtils;
import com.qk.b.lock.ThreadLock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RmsCache {
    /**
     * Created and loaded on the first getInstance call.
     */
    private static RmsCache instance;
    /**
     * Normalized key to CacheEntry; null until load runs and set back to null by clear.
     */
    private Hashtable entries;
    /**
     * Serializes the public methods; each one releases it in finally so an exception cannot leave
     * it held.
     */
    private ThreadLock lock = new ThreadLock();
    // Status given to an entry once its index record has been written
    private static byte storedStatus;

    static {
        Logger.getLogger("RMS");
        storedStatus = 2;
    }

    private RmsCache() {
    }

    /**
     * synchronized so concurrent first calls cannot build two instances or load twice.
     */
    public static synchronized RmsCache getInstance() {
        if (instance == null) {
            instance = new RmsCache();
            instance.load();
        }
        return instance;
    }

    /**
     * The key must equal the entry's url or IllegalArgumentException is thrown; an entry already
     * mapped under the key wins and the new one is dropped, so during load a second index record
     * with the same url is ignored.
     */
    private void register(String key, CacheEntry cacheEntry) {
        if (key.equals(cacheEntry.getUrl())) {
            if (!this.entries.containsKey(key)) {
                this.entries.put(key, cacheEntry);
            }
        } else {
            throw new IllegalArgumentException("URL dose not Match:" + key + " <>" + cacheEntry.getUrl());
        }
    }

    /**
     * Overwrites the entry's existing index record in place and leaves the map alone; returns
     * false for index id -1 or any store failure.
     */
    private static boolean writeIndex(CacheEntry cacheEntry) {
        RecordStore recordStore = null;
        if (cacheEntry.getIndexRecordId() == -1) {
            return false;
        }
        try {
            recordStore = RecordStore.openRecordStore("qk_index@", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            cacheEntry.write(dataOutputStream);
            byte[] byArray = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            byteArrayOutputStream.close();
            recordStore.setRecord(cacheEntry.getIndexRecordId(), byArray, 0, byArray.length);
        }
        catch (Exception exception) {
            return false;
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception ignored) {}
            }
        }
        return true;
    }

    /**
     * The record is written twice because its id is only known after addRecord: with id 7 the
     * entry gets store name "qk_rs@7", and the record is rewritten so it holds both. The entry is
     * registered only after both writes succeed.
     */
    private boolean addIndex(CacheEntry cacheEntry) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("qk_index@", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            cacheEntry.write(dataOutputStream);
            byte[] byArray = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            byteArrayOutputStream.close();
            int recordId = recordStore.addRecord(byArray, 0, byArray.length);
            cacheEntry.setIndexRecordId(recordId);
            cacheEntry.setStoreName("qk_rs@" + recordId);
            ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream2 = new DataOutputStream(byteArrayOutputStream2);
            cacheEntry.write(dataOutputStream2);
            byte[] byArray2 = byteArrayOutputStream2.toByteArray();
            recordStore.setRecord(cacheEntry.getIndexRecordId(), byArray2, 0, byArray2.length);
            this.register(cacheEntry.getUrl(), cacheEntry);
        }
        catch (Exception exception) {
            return false;
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception ignored) {}
            }
        }
        return true;
    }

    // The callers hold the lock.
    private boolean writeData(String url, byte[] data, String version) throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
            // An unseen url gets a fresh status-0 entry here, which routes it into the
            // index-creation branch below.
            CacheEntry cacheEntry = this.getOrCreateEntry(RmsCache.normalizeKey(url));
            RecordStore recordStore = null;
            int indexUpToDate = 0;
            int dataRecordId = cacheEntry.getDataRecordId();
            // Status 0 or id -1 means no index record exists yet, so one is created first. After a
            // successful add the entry is marked stored. indexUpToDate == 0 means the index must be
            // rewritten after the payload write.
            if (cacheEntry.getStatus() == 0 || cacheEntry.getIndexRecordId() == -1) {
                cacheEntry.setVersion(version);
                cacheEntry.setStatus((byte)0);
                // For a fresh entry this copies 0 from reset into both ids; addIndex then replaces
                // the index id with the real record id.
                cacheEntry.setIndexRecordId(dataRecordId);
                cacheEntry.setDataRecordId(dataRecordId);
                if (!this.addIndex(cacheEntry)) {
                    return false;
                }
                // The index record written by addIndex still holds status 0; the payload branch
                // below then finds data id 0, adds a record and clears indexUpToDate, so
                // writeIndex stores the status along with the payload id.
                cacheEntry.setStatus(storedStatus);
            } else {
                indexUpToDate = 1;
            }
            try {
                int storedDataId = cacheEntry.getDataRecordId();
                recordStore = RecordStore.openRecordStore(cacheEntry.getStoreName(), true);
                // A data id of 0 or less means no payload record yet; addRecord assigns a new id,
                // so the index must be rewritten. Otherwise the existing record is overwritten and
                // its id stays the same.
                if (storedDataId <= 0) {
                    dataRecordId = recordStore.addRecord(data, 0, data.length);
                    cacheEntry.setDataRecordId(dataRecordId);
                    indexUpToDate = 0;
                } else {
                    recordStore.setRecord(storedDataId, data, 0, data.length);
                }
            }
            catch (RecordStoreFullException exception) {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                        recordStore = null;
                    }
                    catch (Exception ignored) {}
                }
                try {
                    RecordStore.deleteRecordStore(cacheEntry.getStoreName());
                }
                catch (Exception ignored) {}
                this.removeEntry(cacheEntry);
                throw exception;
            }
            finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    }
                    catch (Exception ignored) {}
                }
            }
            // The index is rewritten only when it was just created or the payload id changed; a
            // plain overwrite of an existing payload skips it.
            if (indexUpToDate == 0) {
                return RmsCache.writeIndex(cacheEntry);
            }
            return true;
    }

    /**
     * Deletes the index record and drops the map entry. With a known index id and a non-zero
     * status it deletes by id; otherwise it scans the index store for a record with the same url.
     * The store is opened without create, so a missing index store ends in the catch and returns
     * false.
     */
    private boolean removeEntry(CacheEntry cacheEntry) {
        RecordStore recordStore = null;
        boolean removed = false;
        try {
            recordStore = RecordStore.openRecordStore("qk_index@", false);
            // An index id of 0 or less leaves nothing to delete, so it already counts as removed.
            removed = cacheEntry.getIndexRecordId() <= 0;
            if (!removed && cacheEntry.getStatus() != 0) {
                byte[] byArray = new byte[1];
                // The record is overwritten with a single zero byte just before it is deleted.
                recordStore.setRecord(cacheEntry.getIndexRecordId(), byArray, 0, byArray.length);
                recordStore.deleteRecord(cacheEntry.getIndexRecordId());
                this.entries.remove(cacheEntry.getUrl());
                removed = true;
            }
            if (!removed) {
                // One CacheEntry is reused for each decoded record; the id deleted is the one read
                // from the matching record.
                CacheEntry cacheEntry2 = new CacheEntry();
                RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
                while (recordEnumeration.hasNextElement()) {
                    byte[] byArray = recordEnumeration.nextRecord();
                    if (byArray == null) continue;
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray);
                    DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                    cacheEntry2.read(dataInputStream);
                    dataInputStream.close();
                    byteArrayInputStream.close();
                    if (!cacheEntry.getUrl().equals(cacheEntry2.getUrl())) continue;
                    recordStore.deleteRecord(cacheEntry2.getIndexRecordId());
                    this.entries.remove(cacheEntry2.getUrl());
                    removed = true;
                    break;
                }
            }
        }
        catch (Exception exception) {
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception ignored) {}
            }
        }
        return removed;
    }

    /**
     * Returns the map entry for the normalized key, creating one if absent. When that entry's
     * status is 0, it also walks the index store until a record with the same url is decoded; read
     * errors are swallowed.
     */
    private CacheEntry findEntry(String url) {
        RecordStore recordStore = null;
        String key = RmsCache.normalizeKey(url);
        CacheEntry cacheEntry = this.getOrCreateEntry(key);
        if (cacheEntry.getStatus() == 0) {
            try {
                recordStore = RecordStore.openRecordStore("qk_index@", true);
                RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
                CacheEntry cacheEntry2 = new CacheEntry("");
                while (recordEnumeration.hasNextElement()) {
                    byte[] byArray = recordEnumeration.nextRecord();
                    if (byArray == null) continue;
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray);
                    DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                    cacheEntry2.read(dataInputStream);
                    dataInputStream.close();
                    byteArrayInputStream.close();
                    if (key.equals(cacheEntry2.getUrl())) break;
                }
            }
            catch (Exception exception) {
            }
            finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    }
                    catch (Exception ignored) {}
                }
            }
        }
        return cacheEntry;
    }

    /**
     * Acts only on a stored entry with a payload record. It deletes the whole payload store and
     * then the index entry, and returns false when any of those conditions fails or either step
     * throws.
     */
    private boolean deleteRecords(String url) {
        CacheEntry cacheEntry = this.getOrCreateEntry(RmsCache.normalizeKey(url));
        boolean deleted = false;
        if (cacheEntry.getStatus() != storedStatus || cacheEntry.getIndexRecordId() == -1 || cacheEntry.getStoreName() == null) {
            return false;
        }
        try {
            if (cacheEntry.getDataRecordId() <= 0) {
                return false;
            }
            RecordStore.deleteRecordStore(cacheEntry.getStoreName());
            deleted = this.removeEntry(cacheEntry);
        }
        catch (Exception ignored) {}
        return deleted;
    }

    /**
     * Lookups of unknown keys register a new status-0 entry stamped with the current time, so even
     * read-only calls add to the map.
     */
    private CacheEntry getOrCreateEntry(String key) {
        CacheEntry cacheEntry = null;
        if (this.entries != null) {
            cacheEntry = (CacheEntry)this.entries.get(key);
        }
        if (cacheEntry == null) {
            cacheEntry = new CacheEntry(key);
            cacheEntry.setTimestamp(System.currentTimeMillis());
            this.register(key, cacheEntry);
        }
        return cacheEntry;
    }

    /**
     * Plain prefix match on keys as stored; a prefix starting with "*" selects every entry. Order
     * follows Hashtable enumeration, and an empty array is returned when nothing matches.
     */
    private CacheEntry[] matchEntries(String prefix) {
        CacheEntry[] cacheEntryArray = new CacheEntry[]{};
        Vector vector = new Vector();
        Enumeration enumeration = this.entries.keys();
        while (enumeration.hasMoreElements()) {
            String key = (String)enumeration.nextElement();
            if (!key.startsWith(prefix) && !prefix.startsWith("*")) continue;
            vector.addElement(this.entries.get(key));
        }
        if (!vector.isEmpty()) {
            cacheEntryArray = new CacheEntry[vector.size()];
            vector.copyInto(cacheEntryArray);
        }
        return cacheEntryArray;
    }

    private static String normalizeKey(String url) {
        String key = url;
        if (key.indexOf("://") != -1) {
            key = key.substring(key.indexOf("://") + "://".length());
            key = key.substring(key.indexOf("/") + 1);
            key = StringUtils.replaceAll(key, ".", "_");
        }
        return StringUtils.replaceAll(key, "/", "_");
    }

    /**
     * May create and register an entry for an unknown url; its status 0 marks it as not stored.
     */
    public final CacheEntry getEntry(String url) {
        this.lock.acquire();
        try {
            return this.findEntry(url);
        }
        finally {
            this.lock.release();
        }
    }

    /**
     * Rewrites only the index record, never the payload; the entry needs a valid index id for this
     * to succeed.
     */
    public final boolean save(CacheEntry cacheEntry) {
        this.lock.acquire();
        try {
            return RmsCache.writeIndex(cacheEntry);
        }
        finally {
            this.lock.release();
        }
    }

    /**
     * A null version counts as changed without taking the lock. Both sides are compared as ints,
     * so "07" and "7" match, an unknown url compares against "0", and a non-numeric version throws
     * NumberFormatException to the caller.
     */
    public final boolean isVersionChanged(String url, String version) {
        if (version == null) {
            return true;
        }
        this.lock.acquire();
        try {
            CacheEntry cacheEntry = this.findEntry(url);
            return Integer.parseInt(version) != Integer.parseInt(cacheEntry.getVersion());
        }
        finally {
            this.lock.release();
        }
    }

    /**
     * Any exception, including a full store after the cleanup in writeData, becomes false.
     */
    public final boolean store(String url, byte[] data, String version) {
        this.lock.acquire();
        try {
            return this.writeData(url, data, version);
        }
        catch (Exception exception) {
            return false;
        }
        finally {
            this.lock.release();
        }
    }

    /**
     * Runs only while the map is null. It builds one entry per index record, and an error stops
     * the scan while keeping the entries read so far.
     */
    public final void load() {
        if (this.entries == null) {
            this.lock.acquire();
            this.entries = new Hashtable();
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore("qk_index@", true);
                RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
                while (recordEnumeration.hasNextElement()) {
                    byte[] byArray = recordEnumeration.nextRecord();
                    if (byArray == null) continue;
                    CacheEntry cacheEntry = new CacheEntry();
                    cacheEntry.readFromBytes(byArray);
                    this.register(cacheEntry.getUrl(), cacheEntry);
                }
            }
            catch (Exception exception) {
            }
            finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    }
                    catch (Exception ignored) {}
                }
                this.lock.release();
            }
        }
    }

    /**
     * Stamps the current time and rewrites the index; returns false when the index record cannot
     * be written.
     */
    public final boolean touch(String url) {
        this.lock.acquire();
        try {
            CacheEntry cacheEntry = this.findEntry(url);
            cacheEntry.setTimestamp(System.currentTimeMillis());
            return RmsCache.writeIndex(cacheEntry);
        }
        finally {
            this.lock.release();
        }
    }

    /**
     * Same as store, but record-store exceptions reach the caller instead of becoming false.
     */
    public final boolean saveData(String url, byte[] data, String version) throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
        this.lock.acquire();
        try {
            return this.writeData(url, data, version);
        }
        finally {
            this.lock.release();
        }
    }

    /**
     * The lock is released before load because load takes it itself; in-memory changes not yet
     * written to the index are lost.
     */
    public final void clear() {
        this.lock.acquire();
        this.entries = null;
        this.lock.release();
        this.load();
    }

    /**
     * An unknown url gets a new status-0 entry and reports false.
     */
    public final boolean isCached(String url) {
        this.lock.acquire();
        try {
            return this.findEntry(url).getStatus() != 0;
        }
        finally {
            this.lock.release();
        }
    }

    /**
     * Removes every stored entry whose key does not start with "qk_". Entries are collected first
     * because removeEntry removes from the Hashtable being enumerated. Any exception stops the
     * remaining deletions.
     */
    public final void clearTemporary() {
        if (this.entries == null) {
            return;
        }
        this.lock.acquire();
        try {
            Vector vector = new Vector();
            Enumeration enumeration = this.entries.elements();
            while (enumeration.hasMoreElements()) {
                CacheEntry cacheEntry = (CacheEntry)enumeration.nextElement();
                if (cacheEntry == null || cacheEntry.getStatus() != storedStatus || cacheEntry.getUrl().startsWith("qk_")) continue;
                vector.addElement(cacheEntry);
            }
            if (!vector.isEmpty()) {
                Enumeration enumeration2 = vector.elements();
                while (enumeration2.hasMoreElements()) {
                    CacheEntry cacheEntry = (CacheEntry)enumeration2.nextElement();
                    RecordStore.deleteRecordStore(cacheEntry.getStoreName());
                    this.removeEntry(cacheEntry);
                    // Reset so later lookups on this object treat it as not stored.
                    cacheEntry.setStatus((byte)0);
                }
            }
        }
        catch (Exception exception) {
        }
        finally {
            this.lock.release();
        }
    }

    /**
     * Returns null when the entry is not stored, has no payload record, or the read fails; the
     * payload store is opened without create.
     */
    public final byte[] readData(String url) {
        this.lock.acquire();
        try {
            CacheEntry cacheEntry = this.getOrCreateEntry(RmsCache.normalizeKey(url));
            if (cacheEntry.getStatus() == 0 || cacheEntry.getIndexRecordId() == -1) {
                return null;
            }
            RecordStore recordStore = null;
            try {
                int dataRecordId = cacheEntry.getDataRecordId();
                if (dataRecordId <= 0) {
                    return null;
                }
                recordStore = RecordStore.openRecordStore(cacheEntry.getStoreName(), false);
                return recordStore.getRecord(dataRecordId);
            }
            catch (Exception exception) {
                return null;
            }
            finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }
        finally {
            this.lock.release();
        }
    }

    public final boolean removeData(String url) {
        this.lock.acquire();
        try {
            return this.deleteRecords(url);
        }
        finally {
            this.lock.release();
        }
    }

    public final void removeByPrefix(String prefix) {
        this.lock.acquire();
        try {
            CacheEntry[] cacheEntryArray = this.matchEntries(RmsCache.normalizeKey(prefix));
            for (int i = cacheEntryArray.length - 1; i >= 0; --i) {
                try {
                    if (this.deleteRecords(cacheEntryArray[i].getUrl())) continue;
                    this.removeEntry(cacheEntryArray[i]);
                }
                catch (Exception ignored) {}
            }
        }
        finally {
            this.lock.release();
        }
    }

    /**
     * Unlike removeByPrefix, the prefix is used as given; this method synchronizes on the instance
     * rather than taking the ThreadLock.
     */
    public final synchronized CacheEntry[] getEntries(String prefix) {
        return this.matchEntries(prefix);
    }
}
