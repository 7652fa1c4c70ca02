/*
 * Builds a ScrollView of five fixed-size TextViews from an in-memory package and drives it with
 * touch Positions. The tests check three things: a drag moves the scroll offset with the finger, a
 * drag released far past the end stops at a fixed limit on either axis, and a paint after
 * invalidate leaves a child's y where layout put it.
 */
package com.lannetra.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.game.AppTestRunner;
import com.lannetra.d.entity.Position;
import com.lannetra.ui.style.PackageFiles;
import com.lannetra.ui.style.ResourceRegistry;
import com.lannetra.ui.style.XmlUIParser;
import com.lannetra.viewer.ViewerTestSupport;

import javax.microedition.graphics.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrollViewTest {

    /** Five 50x50 items in a 100x100 view: it scrolls by up to 150, and 50 more past either end. */
    private static ScrollView list(String orientation) throws Exception {
        ViewerTestSupport.init();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < 5; i++)
            items.append("<TextView id=\"i").append(i).append("\" text=\"Item ").append(i)
                    .append("\" width=\"50\" height=\"50\"/>");
        PackageFiles files = new PackageFiles()
                .text("Manifest.xml", "<m><layout file=\"list.xml\"/></m>")
                .text("list.xml", "<ScrollView id=\"list\" orientation=\"" + orientation
                        + "\" width=\"100\" height=\"100\">" + items + "</ScrollView>");
        ResourceRegistry registry = new XmlUIParser(files).parseManifest();
        ScrollView list = (ScrollView) registry.getKspResource("list.xml");
        list.remeasure(ViewerTestSupport.WIDTH, ViewerTestSupport.HEIGHT);
        return list;
    }

    /** Press at from, move to to, release at release, along the list's axis. */
    private static void drag(ScrollView list, int from, int to, int release) {
        // Pairs each point with a touch kind: 0 for the press, 2 for the move and 1 for the
        // release, dispatched in that order.
        int[] at = { from, to, release };
        byte[] kind = { 0, 2, 1 };
        for (int i = 0; i < 3; i++)
            list.dispatchTouch(list.getOrientation() == 1 ? new Position(20, at[i], kind[i])
                    : new Position(at[i], 20, kind[i]));
    }

    @Test
    public void dragScrollsTheContent() throws Exception {
        ScrollView list = list("vertical");
        assertTrue(list.getMaxScrollY() > 0);
        assertEquals(0, list.getScrollY());

        list.dispatchTouch(new Position(20, 80, (byte) 0));
        // Two moves of 25 each, from 80 to 55 to 30.
        list.dispatchTouch(new Position(20, 55, (byte) 2));
        list.dispatchTouch(new Position(20, 30, (byte) 2));
        // dragged up by 50: the content follows the finger
        assertEquals(-50, list.getScrollY());
        // Releasing at the last moved point ends the gesture.
        list.dispatchTouch(new Position(20, 30, (byte) 1));
    }

    /** A second drag, from -50, released 210 further on, stops at the limit, -200. */
    @Test
    public void aDragReleasedPastTheEndStopsHalfAViewportPastIt() throws Exception {
        // Both axes use the same pixel values, and the assertion message names the orientation
        // that failed.
        for (String orientation : new String[] { "vertical", "horizontal" }) {
            ScrollView list = list(orientation);
            // The first drag, 80 to 30, leaves the offset at -50. The second adds -50 on its move
            // and then releases at -120, 210 past its press: -50 - 210 = -260. That is beyond the
            // limit of 150 + 50, so the offset must clamp to -200.
            drag(list, 80, 30, 30);
            drag(list, 90, 40, -120);
            assertEquals(orientation, -200, list.getOrientation() == 1 ? list.getScrollY() : list.getScrollX());
        }
    }

    @Test
    public void paintPlacesAViewAgainInItsPlace() throws Exception {
        ScrollView list = list("vertical");
        BaseView2 item = list.findById("i1");
        item.invalidate();
        list.paint(Image.createImage(100, 100).getGraphics());
        // i1 is the second 50-high item, so its y is 50, and a paint after invalidate must not
        // move it.
        assertEquals(50, item.y);
    }
}
