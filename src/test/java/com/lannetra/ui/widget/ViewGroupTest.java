package com.lannetra.ui.widget;

import static org.junit.Assert.assertEquals;

import com.game.AppTestRunner;
import com.lannetra.d.entity.Entity;
import com.lannetra.ui.style.PackageFiles;
import com.lannetra.ui.style.XmlUIParser;
import com.lannetra.viewer.ViewerTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewGroupTest {

    private static String press(ViewGroup group, int gameAction) {
        group.dispatchKey(null, new Entity(0, gameAction, (byte) 0));
        return group.getSelectedChild().getId();
    }

    @Test
    public void downAndRightSelectTheNextViewUpAndLeftThePrevious() throws Exception {
        ViewerTestSupport.init();
        PackageFiles files = new PackageFiles()
                .text("Manifest.xml", "<m><layout file=\"form.xml\"/></m>")
                .text("form.xml", "<LinearLayout id=\"form\" orientation=\"vertical\"><TextView id=\"a\" text=\"A\"/>"
                        + "<TextView id=\"b\" text=\"B\"/><TextView id=\"c\" text=\"C\"/></LinearLayout>");
        ViewGroup form = (ViewGroup) new XmlUIParser(files).parseManifest().getKspResource("form.xml");

        assertEquals("a", press(form, 6));
        assertEquals("b", press(form, 6));
        assertEquals("c", press(form, 5));
        assertEquals("b", press(form, 1));
        assertEquals("a", press(form, 2));
    }
}
