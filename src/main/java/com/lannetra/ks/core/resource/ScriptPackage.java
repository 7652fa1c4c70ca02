/*
 * Reads a package's file index into PackageFile entries holding names and lengths. unpack must
 * then be called on each entry in the same order to read its bytes.
 */
package com.lannetra.ks.core.resource;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The index of a script package: int n, then n times (UTF name, int length). The files' bytes
 * follow in the same order and are read by PackageFile.unpack.
 */
public final class ScriptPackage {

    public PackageFile[] files;

    public final void read(DataInputStream in) throws IOException {
        int n = in.readInt();
        files = new PackageFile[n];
        for (int i = 0; i < n; i++) {
            files[i] = new PackageFile(in.readUTF());
            files[i].length = in.readInt();
        }
    }
}
