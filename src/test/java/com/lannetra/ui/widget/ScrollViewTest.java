package com.lannetra.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.game.AppTestRunner;
import com.lannetra.d.entity.Position;
import com.lannetra.ui.style.PackageFiles;
import com.lannetra.ui.style.ResourceRegistry;
import com.lannetra.ui.style.XmlUIParser;
import com.lannetra.viewer.ViewerTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrollViewTest {

    @Test
    public void dragScrollsTheContent() throws Exception {
        ViewerTestSupport.init();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < 5; i++)
            items.append("<TextView id=\"i").append(i).append("\" text=\"Item ").append(i)
                    .append("\" width=\"200\" height=\"50\"/>");
        PackageFiles files = new PackageFiles()
                .text("Manifest.xml", "<m><layout file=\"list.xml\"/></m>")
                .text("list.xml", "<ScrollView id=\"list\" width=\"200\" height=\"100\">" + items + "</ScrollView>");
        ResourceRegistry registry = new XmlUIParser(files).parseManifest();
        ScrollView list = (ScrollView) registry.getKspResource("list.xml");
        list.remeasure(ViewerTestSupport.WIDTH, ViewerTestSupport.HEIGHT);
        assertTrue(list.getMaxScrollY() > 0);
        assertEquals(0, list.getScrollY());

        list.dispatchTouch(new Position(20, 80, (byte) 0));
        list.dispatchTouch(new Position(20, 55, (byte) 2));
        list.dispatchTouch(new Position(20, 30, (byte) 2));
        // dragged up by 50: the content follows the finger
        assertEquals(-50, list.getScrollY());
        list.dispatchTouch(new Position(20, 30, (byte) 1));
    }
}
