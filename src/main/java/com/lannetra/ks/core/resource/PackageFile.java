/*
 * Holds one package file's name, length and bytes. length must be set, as ScriptPackage.read does,
 * before unpack reads exactly that many bytes.
 */
package com.lannetra.ks.core.resource;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A file of a script package.
 */
public final class PackageFile {

    public String name;
    public byte[] data;
    public int length;

    public PackageFile(String name) {
        this.name = name;
    }

    /**
     * Reads the file's length bytes.
     */
    public final void unpack(DataInputStream in) throws IOException {
        data = new byte[length];
        in.readFully(data);
    }
}
