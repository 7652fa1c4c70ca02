/*
 * Runs an inline script that draws on images and reads pixels and clip values back. It checks that
 * fillArc and drawArc each keep their own fill mode, that clipRect intersects with the clip from
 * setClip, and that drawRegion with transform 2 mirrors the source.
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
public class GraphicsLibTest {

    @Test
    public void arcsClipsAndRegionsFollowTheirArguments() throws Exception {
        ScriptActivity task = ScriptTestSupport.start("test/graphics.ksp", "function onCreate() "
                + "local img = Image.createImage(20, 20) local g = img.getGraphics() "
                // fillArc after an outline call fills; drawArc after a fill draws only the outline
                + "g.setColor(0xFF0000) g.drawRect(0, 0, 1, 1) g.fillArc(0, 0, 20, 20, 0, 360) "
                + "g.setColor(0x0000FF) g.fillRect(0, 0, 1, 1) g.drawArc(0, 0, 20, 20, 0, 360) "
                + "centre = img.getRGB(10, 10, 1, 1)[1] "
                // clipRect narrows the clip that setClip set
                + "g.setClip(0, 0, 10, 10) g.clipRect(5, 5, 10, 10) clipX = g.getClipX() clipWidth = g.getClipWidth() "
                // a mirrored region of a green-blue image starts with blue
                + "local src = Image.createImage(2, 1) local s = src.getGraphics() "
                + "s.setColor(0x00FF00) s.fillRect(0, 0, 1, 1) s.setColor(0x0000FF) s.fillRect(1, 0, 1, 1) "
                + "local dst = Image.createImage(2, 1) dst.getGraphics().drawRegion(src, 0, 0, 2, 1, 2, 0, 0, 20) "
                + "mirrored = dst.getRGB(0, 0, 1, 1)[1] end");
        // getRGB gives ARGB ints, and the hex literals are ints too, so opaque colours like
        // 0xFFFF0000 are negative on both sides.
        assertEquals(Double.valueOf(0xFFFF0000), ScriptTestSupport.global(task, "centre"));
        // Intersecting 0..10 with 5..15 leaves 5..10, so the clip starts at 5 and is 5 wide.
        assertEquals(Double.valueOf(5), ScriptTestSupport.global(task, "clipX"));
        assertEquals(Double.valueOf(5), ScriptTestSupport.global(task, "clipWidth"));
        // After mirroring, the blue source pixel at x 1 lands at x 0.
        assertEquals(Double.valueOf(0xFF0000FF), ScriptTestSupport.global(task, "mirrored"));
    }
}
