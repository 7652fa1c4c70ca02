/*
 * Loads a Sprite view from an in-memory package holding two sprite streams, each with a 4x4 image.
 * It then switches the view's sources with setSource and checks that the view reports the new spx
 * name and a 4-pixel content width.
 */
package com.lannetra.ui.widget;

import static org.junit.Assert.assertEquals;

import com.game.AppTestRunner;
import com.lannetra.ui.style.PackageFiles;
import com.lannetra.ui.style.XmlUIParser;
import com.lannetra.viewer.ViewerTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteViewTest {

    /** One 4x4 frame and one action showing it, in SpriteX's stream format. */
    private static final String SPRITE = new String(new char[] { 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 4, 0, 4,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0 });

    @Test
    public void setSourceShowsTheSpriteOfTheNewPaths() throws Exception {
        ViewerTestSupport.init();
        PackageFiles files = new PackageFiles()
                .text("Manifest.xml", "<m><layout file=\"s.xml\"/></m>")
                .text("s.xml", "<Sprite id=\"s\" spx=\"a.spx\" img=\"a.png\" width=\"wrap_content\" height=\"wrap_content\"/>")
                .text("a.spx", SPRITE).text("b.spx", SPRITE)
                .image("a.png", 4, 4).image("b.png", 4, 4);
        SpriteView view = (SpriteView) new XmlUIParser(files).parseManifest().getKspResource("s.xml");
        view.remeasure(100, 100);
        assertEquals("a.spx", view.getSprite().getSpxName());

        view.setSource("b.spx", "b.png", 0, 0, 0);
        view.remeasure(100, 100);
        assertEquals("b.spx", view.getSprite().getSpxName());
        // With wrap_content, the content width matches the 4-pixel width of the images.
        assertEquals(4, view.getContentWidth());
    }
}
