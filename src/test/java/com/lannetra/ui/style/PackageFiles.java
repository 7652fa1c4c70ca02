/*
 * Serves a script package's files from memory through the ResourceProvider interface, so parsers
 * can be tested without real package resources. Texts and images are added by chained text and
 * image calls before use, and the cache map keeps whatever objects the parser stores by name.
 */
package com.lannetra.ui.style;

import com.lannetra.ks.core.resource.ResourceProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.graphics.Image;

/** The files of a script package held in memory, served the way ResourceManager serves them. */
public final class PackageFiles implements ResourceProvider {
    private final Map<String, String> texts = new HashMap<>();
    private final Map<String, Image> images = new HashMap<>();
    private final Map<String, Object> cache = new HashMap<>();

    public PackageFiles text(String name, String content) {
        texts.put(name, content);
        return this;
    }

    public PackageFiles image(String name, int width, int height) {
        // A blank image of the given size; only its dimensions matter to the layout checks.
        images.put(name, Image.createImage(width, height));
        return this;
    }

    @Override
    public void cache(String name, Object obj) {
        cache.put(name, obj);
    }

    @Override
    public Object getCache(String name) {
        return cache.get(name);
    }

    @Override
    public Image loadImage(String path) {
        // Returns null for a path never added.
        return images.get(path);
    }

    @Override
    public InputStream openStream(String path) {
        // Returns null for an unknown path, and a new stream on each call, so a file can be read
        // more than once.
        String s = texts.get(path);
        return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }
}
