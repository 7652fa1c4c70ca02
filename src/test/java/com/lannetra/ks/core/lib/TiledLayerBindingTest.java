/*
 * Runs the tiled-layer script and checks a plain cell's tile, the -1 stored for an animated cell,
 * the tile that animated cell shows, and two pixel colours the script reads back after painting.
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
public class TiledLayerBindingTest {

    @Test
    public void paintsTheTilesOfItsCells() throws Exception {
        ScriptActivity task = ScriptTestSupport.start("test/tiled.ksp",
                ScriptTestSupport.files(getClass(), "tiled_main.ks", "main.ks"));
        assertEquals(Double.valueOf(2), ScriptTestSupport.global(task, "cell"));
        assertEquals(Double.valueOf(-1), ScriptTestSupport.global(task, "animated"));
        assertEquals(Double.valueOf(1), ScriptTestSupport.global(task, "animatedShows"));
        // 0xFF0000FF is a negative int literal, and Double.valueOf widens it with its sign, so the
        // script must report the ARGB colour as that same signed value.
        assertEquals(Double.valueOf(0xFF0000FF), ScriptTestSupport.global(task, "left"));
        assertEquals(Double.valueOf(0xFFFF0000), ScriptTestSupport.global(task, "right"));
    }
}
