package com.lannetra.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Color;

import com.game.AppTestRunner;
import com.lannetra.menu.MenuScreen;

import javax.microedition.graphics.Graphics;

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
        viewer.handlePointer(screen);
        try {
            assertEquals(Color.RED, ViewerTestSupport.paintFrame().getPixel(120, 100));
        } finally {
            viewer.popView(screen);
        }
        assertNotEquals(Color.RED, ViewerTestSupport.paintFrame().getPixel(120, 100));
    }

    @Test
    public void leftSoftKeyOpensTheListAndTheSelectKeyFiresTheChosenCommand() {
        ViewerManager viewer = ViewerTestSupport.init();
        viewer.setHandler(new MenuScreen());
        ColourScreen screen = new ColourScreen(0x000000);
        Command first = new Command("First", (byte) 0);
        Command second = new Command("Second", (byte) 0);
        screen.addCommand(first);
        screen.addCommand(second);
        final Command[] fired = new Command[1];
        screen.setCommandListener(carrier -> fired[0] = carrier.getOwner());
        viewer.handlePointer(screen);
        try {
            // the bar is painted at the bottom, over the black screen
            assertEquals(0xFF202830, ViewerTestSupport.paintFrame().getPixel(2, ViewerTestSupport.HEIGHT - 1));
            // -6 is the left soft key (Command-keycode in the JAD): two commands open a list.
            ViewerTestSupport.key(-6);
            assertEquals(0, screen.commandMenu.getActiveSide());
            assertNull(fired[0]);
            ViewerTestSupport.key(20); // down: second entry
            ViewerTestSupport.key(23); // centre: fire it
            assertSame(second, fired[0]);
            assertEquals(-1, screen.commandMenu.getActiveSide());
        } finally {
            viewer.popView(screen);
        }
    }
}
