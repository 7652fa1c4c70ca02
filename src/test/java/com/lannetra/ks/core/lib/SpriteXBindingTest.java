/*
 * Checks the sprite binding against a sprite file built in memory rather than read from resources.
 * heroSprite writes the binary frame, collision and action data, and the test adds it to the
 * package as hero.sprite next to main.ks. The script's globals then show the frames the action
 * gives and whether two sprites collide.
 */
package com.lannetra.ks.core.lib;

import static org.junit.Assert.assertEquals;

import com.game.AppTestRunner;
import com.lannetra.ks.game.ScriptActivity;
import com.lannetra.ks.game.ScriptTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteXBindingTest {

    /** Two 4x4 frames side by side, each with one full-size collision box; one action: 1, 0. */
    private static byte[] heroSprite() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The frame count comes first; with two frames, the loop below writes two records.
        out.writeInt(2);
        for (int frame = 0; frame < 2; frame++) {
            out.writeInt(1);
            // The first short is frame * 4, so frame 0 starts at x 0 and frame 1 at x 4, which
            // puts the two 4-wide frames side by side.
            for (int v : new int[] { frame * 4, 0, 4, 4, 0, 0 })
                out.writeShort(v);
            out.writeInt(1);
            // The box 0, 0, 4, 4 covers the whole 4x4 frame, so any overlap of two sprites' frames
            // counts as a hit.
            for (int v : new int[] { 0, 0, 4, 4 })
                out.writeShort(v);
            out.writeInt(0);
        }
        // After the frames come the action count 1 and the int 2, then the action's shorts.
        out.writeInt(1);
        out.writeInt(2);
        for (int v : new int[] { 1, 0, 0, 0 })
            out.writeShort(v);
        out.flush();
        return bytes.toByteArray();
    }

    @Test
    public void framesAdvanceAndSpritesCollide() throws Exception {
        Map<String, byte[]> files = ScriptTestSupport.files(getClass(), "spritex_main.ks", "main.ks");
        // hero.sprite is added to the map before start, because start caches the whole map as the
        // package in one step.
        files.put("hero.sprite", heroSprite());
        ScriptActivity task = ScriptTestSupport.start("test/spritex.ksp", files);
        assertEquals(Double.valueOf(1), ScriptTestSupport.global(task, "first"));
        assertEquals(Double.valueOf(0), ScriptTestSupport.global(task, "second"));
        assertEquals(Boolean.TRUE, ScriptTestSupport.global(task, "hit"));
        assertEquals(Boolean.FALSE, ScriptTestSupport.global(task, "miss"));
    }
}
