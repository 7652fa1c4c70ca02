/*
 * Starts render scripts, paints the canvas behind the script's global render onto fresh 20x20
 * images, and reads single pixels to see what was drawn. Each paint advances the script's
 * animation, so two paints in a row show a moving image in different places.
 */
package com.lannetra.ks.core.render;

import static org.junit.Assert.assertEquals;

import com.game.AppTestRunner;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.ks.game.ScriptActivity;
import com.lannetra.ks.game.ScriptTestSupport;

import javax.microedition.graphics.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLibTest {

    /**
     * Reads one ARGB pixel through getRGB with a 1x1 region and a scan length of 1; a fully
     * transparent pixel reads 0.
     */
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 1, x, y, 1, 1);
        return rgb[0];
    }

    /** The canvas behind the script's global "render". */
    private static RenderFactory render(ScriptActivity task) throws Exception {
        // Script objects backed by Java keep their native object in the __native_instance field of
        // their table.
        return (RenderFactory) ((ScriptValue) ScriptTestSupport.global(task, "render")).get("__native_instance");
    }

    @Test
    public void moveImageDrawsItsImageAndDrifts() throws Exception {
        ScriptActivity task = ScriptTestSupport.start("test/render.ksp",
                ScriptTestSupport.files(getClass(), "render_main.ks", "main.ks"));
        RenderFactory render = render(task);
        Image first = Image.createImage(20, 20);
        render.paint(first.getGraphics());
        // The first paint draws opaque red at the origin.
        assertEquals(0xFFFF0000, pixel(first, 0, 0));
        Image second = Image.createImage(20, 20);
        render.paint(second.getGraphics());
        // Each paint uses a new blank image, so 0 at the origin with red at 5,5 shows the image
        // was drawn in a new place this time.
        assertEquals(0, pixel(second, 0, 0));
        assertEquals(0xFFFF0000, pixel(second, 5, 5));
    }

    @Test
    public void imageListKeepsSpriteIndicesAndMirrorsItsTables() throws Exception {
        ScriptActivity task = ScriptTestSupport.start("test/render-list.ksp",
                ScriptTestSupport.files(getClass(), "list_main.ks", "main.ks"));
        assertEquals(Boolean.TRUE, ScriptTestSupport.global(task, "shifted"));
        assertEquals(Boolean.TRUE, ScriptTestSupport.global(task, "appended"));
        RenderFactory render = render(task);
        Image shot = Image.createImage(20, 20);
        render.paint(shot.getGraphics());
        assertEquals(0xFFFF0000, pixel(shot, 0, 0));
        // Red at the origin and nothing at 5,5 show which list entries get painted after the
        // script shifted and appended entries.
        assertEquals(0, pixel(shot, 5, 5));
    }
}
