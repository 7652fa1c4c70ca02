/*
 * Unpacks a whole ZIP held in memory at construction, keeping each file's bytes in a table by name
 * and the names in a vector in archive order. Later lookups never touch the archive again.
 */
package com.lannetra.net.http.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The entries of a ZIP archive held in memory. Data that is not a ZIP has no entries.
 */
public final class ArchiveReader {

    private final Vector names = new Vector();
    private final Hashtable entries = new Hashtable();

    public ArchiveReader(byte[] data) throws IOException {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
        try {
            ZipEntry entry;
            byte[] buf = new byte[4096];
            while ((entry = zip.getNextEntry()) != null) {
                // Directory entries are skipped, so names lists files only.
                if (entry.isDirectory())
                    continue;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int n;
                // read returns -1 at the end of the current entry, not of the archive.
                while ((n = zip.read(buf)) != -1)
                    out.write(buf, 0, n);
                // A name that occurs twice is listed twice, but getData returns the bytes of the
                // last occurrence.
                names.addElement(entry.getName());
                entries.put(entry.getName(), out.toByteArray());
            }
        } finally {
            // Closed in finally, so a corrupt archive that throws still releases the stream.
            zip.close();
        }
    }

    /** The entry names, in archive order. */
    public final Vector getNames() {
        // Returns the live vector, so changes made by a caller affect this reader.
        return names;
    }

    /** The bytes of the entry name, or null. */
    public final byte[] getData(String name) {
        return (byte[]) entries.get(name);
    }
}
