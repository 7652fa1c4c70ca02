package com.lannetra.ks.core.resource;

import java.io.InputStream;

import javax.microedition.graphics.Image;

/**
 * Where files, images and cached objects of a script package are found.
 */
public interface ResourceProvider {

    /** Keeps obj under name, to be read back with getCache. */
    void cache(String name, Object obj);

    /** The object kept by cache, or null. */
    Object getCache(String name);

    /** The image file at path, or null. */
    Image loadImage(String path);

    /** The file at path, or null. */
    InputStream openStream(String path);
}
