/*
 * Starts a script package built from the sprite_main.ks resource and checks the globals its
 * onCreate leaves behind: frame counts, frame-sequence state and two collision results. Script
 * numbers come back as Double, so each expected number is boxed that way.
 */
package com.lannetra.ks.core.lib;

import static org.junit.Assert.assertEquals;

import com.game.AppTestRunner;
import com.lannetra.ks.game.ScriptActivity;
import com.lannetra.ks.game.ScriptTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteBindingTest {

    @Test
    public void framesAdvanceAndSpritesCollide() throws Exception {
        // start returns only after main.ks and onCreate have run on this thread, so the globals
        // below can be read at once without waiting.
        ScriptActivity task = ScriptTestSupport.start("test/sprite.ksp",
                ScriptTestSupport.files(getClass(), "sprite_main.ks", "main.ks"));
        assertEquals(Double.valueOf(2), ScriptTestSupport.global(task, "frames"));
        assertEquals(Double.valueOf(1), ScriptTestSupport.global(task, "second"));
        assertEquals(Double.valueOf(0), ScriptTestSupport.global(task, "wrapped"));
        assertEquals(Boolean.TRUE, ScriptTestSupport.global(task, "hit"));
        assertEquals(Boolean.FALSE, ScriptTestSupport.global(task, "miss"));
        assertEquals(Double.valueOf(2), ScriptTestSupport.global(task, "sequenced"));
        assertEquals(Double.valueOf(3), ScriptTestSupport.global(task, "sequenceLength"));
    }
}
