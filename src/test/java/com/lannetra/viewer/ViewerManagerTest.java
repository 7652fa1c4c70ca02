/*
 * Drives the game loop returned by ViewerTestSupport.init with ColourScreen: it pushes and pops
 * the screen, paints frames into a bitmap, and sends soft and navigation keys through
 * DisplayManager. Each test pops its screen in a finally block, so a failed assertion does not
 * leave the screen pushed. The last test checks command-area bounds on a bare CommandedComponent.
 */
package com.lannetra.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.game.AppTestRunner;
import com.lannetra.menu.MenuScreen;

import javax.microedition.graphics.DisplayManager;
import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Renderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerManagerTest {

    /** A full screen that fills itself with one colour. */
    static final class ColourScreen extends BaseScreen {
        private final int colour;

        ColourScreen(int colour) {
            super();
            this.colour = colour;
        }

        @Override
        protected void paintContent(Graphics g) {
            g.setColor(colour);
            // Fills the whole screen area, so any pixel inside it samples the colour.
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        @Override
        protected void initialize() {
        }
    }

    @Test
    public void pushedScreenIsPaintedOntoTheBitmapUntilRemoved() {
        ViewerManager viewer = ViewerTestSupport.init();
        ColourScreen screen = new ColourScreen(0xFF0000);
        viewer.pushScreen(screen);
        try {
            // (120, 100) lies inside the 240x320 frame, well above the bottom edge where the
            // command bar is painted.
            assertEquals(Color.RED, ViewerTestSupport.paintFrame().getPixel(120, 100));
        } finally {
            viewer.popView(screen);
        }
        // After the pop, the same pixel must show whatever lies under the screen, not red.
        assertNotEquals(Color.RED, ViewerTestSupport.paintFrame().getPixel(120, 100));
    }

    @Test
    public void leftSoftKeyOpensTheListAndTheSelectKeyFiresTheChosenCommand() {
        ViewerManager viewer = ViewerTestSupport.init();
        viewer.setScreen(new MenuScreen());
        ColourScreen screen = new ColourScreen(0x000000);
        Command first = new Command("First", (byte) 0);
        Command second = new Command("Second", (byte) 0);
        screen.addCommand(first);
        screen.addCommand(second);
        final Command[] fired = new Command[1];
        // The listener gets a carrier whose getOwner() is the chosen Command; fired stays null
        // until a command fires.
        screen.setCommandListener(carrier -> fired[0] = carrier.getOwner());
        viewer.pushScreen(screen);
        try {
            // the bar is painted at the bottom, over the black screen
            assertEquals(0xFF202830, ViewerTestSupport.paintFrame().getPixel(2, ViewerTestSupport.HEIGHT - 1));
            // -6 is the left soft key (Command-keycode in the JAD): two commands open a list.
            ViewerTestSupport.key(-6);
            assertEquals(0, screen.commandMenu.getActiveSide());
            // Opening the list must not fire anything by itself; only the centre key does.
            assertNull(fired[0]);
            ViewerTestSupport.key(20); // down: second entry
            ViewerTestSupport.key(23); // centre: fire it
            assertSame(second, fired[0]);
            assertEquals(-1, screen.commandMenu.getActiveSide());
        } finally {
            viewer.popView(screen);
        }
    }

    @Test
    public void theOnlyScreenPoppedLeavesNoCommandsAndCanBePushedAgain() {
        ViewerManager viewer = ViewerTestSupport.init();
        viewer.setScreen(new MenuScreen());
        ColourScreen screen = new ColourScreen(0xFF0000);
        screen.addCommand(new Command("First", (byte) 0));
        viewer.pushScreen(screen);
        viewer.popView(screen);
        // Popping the only pushed screen empties its left commands, yet pushing it again must
        // still paint it red.
        assertTrue(screen.commandMenu.leftCommands.isEmpty());
        viewer.pushScreen(screen);
        try {
            assertEquals(Color.RED, ViewerTestSupport.paintFrame().getPixel(120, 100));
        } finally {
            viewer.popView(screen);
        }
    }

    @Test
    public void repaintingARegionOverTheBarAlsoRepaintsTheBar() {
        ViewerManager viewer = ViewerTestSupport.init();
        viewer.setScreen(new MenuScreen());
        ColourScreen screen = new ColourScreen(0);
        viewer.pushScreen(screen);
        final int[] flushes = new int[1];
        // Counts flushRegion calls instead of drawing, so the test sees how many regions the
        // repaint flushes.
        DisplayManager.getInstance().setRenderer(new Renderer() {
            @Override
            public void flushRegion(int x, int y, int width, int height) {
                flushes[0]++;
            }

            @Override
            public void setMoveThreshold(int threshold) {
            }
        });
        try {
            // a 20 x 20 region whose lower half lies on the bar: the region and the bar
            screen.repaintRegion(0, viewer.getScreen().y - 10, 20, 20);
            assertEquals(2, flushes[0]);
        } finally {
            DisplayManager.getInstance().setRenderer(null);
            viewer.popView(screen);
        }
    }

    @Test
    public void commandAreasFollowTheBarWhenItMoves() {
        ViewerTestSupport.init();
        // A 240x40 bar with an empty paint, since only its bounds are checked.
        CommandedComponent bar = new CommandedComponent(240, 40) {
            @Override
            protected void paint(Graphics graphics) {
            }
        };
        // Bounds are given relative to the bar: after setLocation(0, 280), a y of 10 reads back as
        // 280 + 10 = 290.
        bar.setPrimaryBounds(5, 10, 50, 20);
        bar.setSecondaryBounds(185, 10, 50, 20);
        bar.setLocation(0, 280);
        // Set again after the move, the bounds must still read 290, not 570, so the bar's y is
        // added only once.
        bar.setPrimaryBounds(5, 10, 50, 20);
        bar.setSecondaryBounds(185, 10, 50, 20);
        assertEquals(290, bar.getBounds().y);
        assertEquals(290, bar.getSecondaryBounds().y);
    }
}
