/*
 * Builds a vertical LinearLayout of three TextViews (a, b and c) and drives its selection with key
 * Entities. It checks that the selection steps forward and back, that it stays on its view when
 * children are removed, and that a repaint keeps a child's place and its background.
 */
package com.lannetra.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.game.AppTestRunner;
import com.lannetra.d.entity.Entity;
import com.lannetra.ui.style.PackageFiles;
import com.lannetra.ui.style.XmlUIParser;
import com.lannetra.viewer.ViewerTestSupport;

import javax.microedition.graphics.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewGroupTest {

    /**
     * Dispatches one key with the given game action and returns the id of the child selected
     * afterwards. It throws a NullPointerException if no child is selected.
     */
    private static String press(ViewGroup group, int gameAction) {
        group.dispatchKey(null, new Entity(0, gameAction, (byte) 0));
        return group.getSelectedChild().getId();
    }

    /**
     * The string b is inserted into the middle TextView's tag as extra attributes, so each test
     * can size or colour view b.
     */
    private static ViewGroup form(String b) throws Exception {
        ViewerTestSupport.init();
        PackageFiles files = new PackageFiles()
                .text("Manifest.xml", "<m><layout file=\"form.xml\"/></m>")
                .text("form.xml", "<LinearLayout id=\"form\" orientation=\"vertical\"><TextView id=\"a\" text=\"A\" height=\"20\"/>"
                        + "<TextView id=\"b\" text=\"B\"" + b + "/><TextView id=\"c\" text=\"C\"/></LinearLayout>");
        return (ViewGroup) new XmlUIParser(files).parseManifest().getKspResource("form.xml");
    }

    @Test
    public void downAndRightSelectTheNextViewUpAndLeftThePrevious() throws Exception {
        ViewGroup form = form("");

        // From no selection, 6 selects the first child. The assertions require 6 and 5 to advance
        // the selection and 1 and 2 to step it back.
        assertEquals("a", press(form, 6));
        assertEquals("b", press(form, 6));
        assertEquals("c", press(form, 5));
        assertEquals("b", press(form, 1));
        assertEquals("a", press(form, 2));
    }

    @Test
    public void removingAViewKeepsTheSelectionOnItsView() throws Exception {
        ViewGroup form = form("");
        press(form, 6);
        BaseView2 b = form.findById("b");
        assertEquals("b", press(form, 6));
        // a sits before b, so b's index shifts while its selection must not.
        form.removeChild(form.findById("a"));
        assertEquals("b", form.getSelectedChild().getId());
        // Removing the selected view itself clears both the group's selection and the view's own
        // selected flag.
        form.removeChild(b);
        assertFalse(b.isSelected());
        assertNull(form.getSelectedChild());
    }

    /** A view placed again on paint keeps its place, and its background fills it to the edges. */
    @Test
    public void paintPlacesAViewAgainInItsPlaceAndFillsItsBackground() throws Exception {
        ViewGroup form = form(" width=\"100\" height=\"30\" padding=\"4\" colorBackground=\"#FF0000\"");
        form.remeasure(ViewerTestSupport.WIDTH, ViewerTestSupport.HEIGHT);
        BaseView2 b = form.findById("b");
        int y = b.y;
        b.invalidate();
        Image image = Image.createImage(ViewerTestSupport.WIDTH, ViewerTestSupport.HEIGHT);
        form.paint(image.getGraphics());
        // Painted twice, so a placement that moved b on each paint would show.
        form.paint(image.getGraphics());
        assertEquals(y, b.y);
        int[] pixel = new int[1];
        // Reads the bottom-right pixel inside b's bounds. Red there means the background reaches
        // that edge despite the 4-pixel padding.
        image.getRGB(pixel, 1, b.x + b.getWidth() - 1, b.y + b.getHeight() - 1, 1, 1);
        assertEquals(0xFFFF0000, pixel[0]);
    }
}
