/*
 * Checks that reading a sprite description and loading a collision map each close the streams they
 * open. A hand-built ResourceProvider caches nothing and answers two known paths with streams that
 * count their close() calls in one shared cell, so after Sprite.read and CollisionMap.loadFile the
 * count must be exactly two; any other path gets an uncounted app asset stream.
 */
package com.lannetra.b;

import static org.junit.Assert.assertTrue;

import com.game.AppTestRunner;
import com.game.LannetraApp;
import com.lannetra.api.TestPlatform;
import com.lannetra.ks.core.resource.ResourceProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.graphics.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteTest {

    /** A stream that counts its closes in closed[0]. */
    private static InputStream counted(byte[] data, final int[] closed) {
        // Only close is overridden, so reads behave as a normal ByteArrayInputStream; a stream
        // closed twice counts twice and pushes the total past the expected value.
        return new ByteArrayInputStream(data) {
            public void close() {
                closed[0]++;
            }
        };
    }

    @Test
    public void readingAMapClosesTheSpriteAndCollisionStreams() throws Exception {
        TestPlatform.init();
        final int[] closed = new int[1];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // a collision map of one walkable 1x1 cell
        out.writeUTF("qk-map1.0");
        out.writeUTF("cell");
        out.write(new byte[] { 0, 1, 0, 1, 0, 1, 0, 1, 0 });
        final byte[] collision = bytes.toByteArray();
        // getCache always returns null, so every resource is opened through openStream and never
        // served from a cache.
        ResourceProvider loader = new ResourceProvider() {
            public void cache(String name, Object obj) {
            }

            public Object getCache(String name) {
                return null;
            }

            public Image loadImage(String path) {
                return null;
            }

            public InputStream openStream(String path) {
                try {
                    // tiles: 7 header bytes, format 0x42, one row and column of 1x1 tiles, tile 0
                    return path.equals("tiles.bin") ? counted(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0x42, 1, 1, 1, 1, 0 }, closed)
                            : path.equals("town.bin") ? counted(collision, closed) : LannetraApp.openAsset("res/ui/bl2.png");
                } catch (Exception e) {
                    // openStream declares no checked exception here, so a failure opening the
                    // asset is rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
        };
        // toByteArray already returned a copy for the collision map, so the buffer can be reset
        // and reused for the sprite header of three UTF strings.
        bytes.reset();
        out.writeUTF("town");
        out.writeUTF("maps/tiles.bin");
        out.writeUTF("maps/town.png");
        new Sprite(240, 320, loader).read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertTrue(new CollisionMap(loader).loadFile("town.map"));
        assertTrue("a stream was left open", closed[0] == 2);
    }
}
