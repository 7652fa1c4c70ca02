/*
 * Runs the image script and checks two pixels it read: an opaque green one inside the drawn area
 * and a fully transparent zero outside it.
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
public class ImageLibTest {

    @Test
    public void drawsOnAnImageAndReadsThePixelBack() throws Exception {
        ScriptActivity task = ScriptTestSupport.start("test/image.ksp",
                ScriptTestSupport.files(getClass(), "image_main.ks", "main.ks"));
        // 0xFF00FF00 is a negative int, matching the signed ARGB value that the script stores.
        assertEquals(Double.valueOf(0xFF00FF00), ScriptTestSupport.global(task, "inside"));
        assertEquals(Double.valueOf(0), ScriptTestSupport.global(task, "outside"));
    }
}
