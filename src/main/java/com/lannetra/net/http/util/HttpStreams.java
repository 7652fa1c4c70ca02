/*
 * Builds URLs, copies HTTP headers between connections and tables, reads streams into byte arrays,
 * and stores the factory's network mode as a one-byte RMS record under a fixed key.
 */
package com.lannetra.net.http.util;

import com.lannetra.cache.RmsCache;
import com.lannetra.ks.core.resource.ProgressListener;
import com.lannetra.net.http.BaseHttpConnection;
import com.lannetra.net.http.HttpConnectionFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStoreException;

/**
 * Static helpers for URLs, HTTP headers, stream reading and the saved network mode.
 */
public final class HttpStreams {

    /**
     * RMS record key shared by saveNetworkMode and getSavedNetworkMode.
     */
    private static final String NET_MODE_KEY = "qk/netmode";

    private HttpStreams() {
    }

    /**
     * An absolute path (with "://") is returned unchanged; otherwise base and path are joined
     * with exactly one "/".
     */
    public static String resolveUrl(String base, String path) {
        // "://" anywhere in the path counts, not only at its start.
        if (path.indexOf("://") != -1) {
            return path;
        }
        // Only one slash is trimmed from each side. "a/" with "/b" gives "a/b", but "a//" with "b"
        // gives "a//b".
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return base + "/" + path;
    }

    /**
     * Saves the factory's current network mode in RMS; RMS failures propagate.
     */
    public static void saveNetworkMode() throws RecordStoreException {
        byte mode = HttpConnectionFactory.getInstance().getNetworkMode();
        // The mode is stored as a single byte.
        RmsCache.getInstance().saveData(NET_MODE_KEY, new byte[] { mode }, "1");
    }

    /**
     * The mode saved by saveNetworkMode, or 0 (auto) if none is saved.
     */
    public static byte getSavedNetworkMode() {
        byte[] data = RmsCache.getInstance().readData(NET_MODE_KEY);
        // No record and an empty record both mean auto.
        if (data == null || data.length == 0) {
            return 0;
        }
        return data[0];
    }

    /**
     * len > 0 reads up to len bytes, stopping early at EOF; len <= 0 reads to EOF. The listener,
     * if any, is advanced by each chunk.
     */
    public static byte[] readFully(InputStream in, int len, ProgressListener listener) throws IOException {
        // The expected length, when known, sets the initial capacity to avoid regrowth.
        ByteArrayOutputStream out = new ByteArrayOutputStream(len > 0 ? len : 1024);
        byte[] buf = new byte[1024];
        int total = 0;
        while (len <= 0 || total < len) {
            // Each read asks for at most the remaining bytes. With len 2500 the requests are 1024,
            // 1024 and 452, and shorter reads just loop again.
            int n = in.read(buf, 0, len > 0 ? Math.min(buf.length, len - total) : buf.length);
            if (n < 0) {
                break;
            }
            out.write(buf, 0, n);
            total += n;
            if (listener != null) {
                // Progress grows from its current value, so one listener can span several reads.
                listener.setProgress(listener.getProgress() + n);
            }
        }
        return out.toByteArray();
    }

    /**
     * Values are sent as their toString text. The header order follows the Hashtable's
     * enumeration.
     */
    public static void writeHeaders(BaseHttpConnection conn, Hashtable headers) {
        Enumeration keys = headers.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = headers.get(key);
            if (key != null && value != null) {
                conn.setHeader(key.toString(), value.toString());
            }
        }
    }

    /**
     * Copies the response headers into the table. With onlyMissing, keys already in the table
     * are kept.
     */
    public static void readHeaders(BaseHttpConnection conn, Hashtable into, boolean onlyMissing) throws IOException {
        // Walks header names by index until the connection returns null, then fetches each value
        // by name.
        for (int i = 0;; i++) {
            String key = conn.getHeaderFieldAt(i);
            if (key == null) {
                break;
            }
            String value = conn.getHeader(key);
            // Null values are skipped. With onlyMissing, a key already present keeps its value.
            if (value != null && !(onlyMissing && into.containsKey(key))) {
                into.put(key, value);
            }
        }
    }
}
