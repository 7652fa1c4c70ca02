package com.lannetra.ks.core.resource;

import java.io.InputStream;

import javax.microedition.graphics.Image;

/**
 * Where files, images and cached objects of a script package are found.
 */
public interface ResourceLoader2 {

    /** Keeps obj under name, to be read back with get2. */
    void cache(String name, Object obj);

    /** The object kept by cache, or null. */
    Object get2(String name);

    /** The image file at path, or null. */
    Image loadImage(String path);

    /** The file at path, or null. */
    InputStream openStream(String path);
}
