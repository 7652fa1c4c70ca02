/*
 * Starts the app through AppHost and checks that it shows the splash, reaches the hall and stores
 * a guest account in RMS. topScreen and awaitHall are shared with the other flow tests: topScreen
 * reads the current screen from the game loop's private viewStack by reflection, and awaitHall
 * polls the painted pixel at (5,400) until it has the hall's colour.
 */
package com.game;

import static org.junit.Assert.assertTrue;

import com.lannetra.api.PlatformApp;
import com.lannetra.cache.RmsCache;
import com.lannetra.viewer.ScreenStack;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** The whole start chain, GameActivity to the hall, against the stand-in game server. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameActivityTest {

    /** The hall's main.ks fills its window with this colour. */
    static final int HALL_BACKGROUND = 0xFF202020;

    private final AppHost host = new AppHost(480, 800);

    @After
    public void stop() {
        host.stop();
    }

    static Object topScreen() throws Exception {
        // getDeclaredField looks on the loop's runtime class only, so viewStack must be declared
        // there, not in a superclass.
        Field stack = PlatformApp.getGameLoop().getClass().getDeclaredField("viewStack");
        stack.setAccessible(true);
        return ((ScreenStack) stack.get(PlatformApp.getGameLoop())).getCurrent();
    }

    /** Runs the app until the hall's window is painted, or fails after timeoutMs. */
    static void awaitHall(AppHost host, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // Each check paints a fresh frame through screen(); a quit of the app fails at once
        // instead of waiting out the timeout.
        while (host.screen().getPixel(5, 400) != HALL_BACKGROUND) {
            assertTrue("the hall did not show", System.currentTimeMillis() < end && !host.quit);
            host.idle(200);
        }
    }

    @Test
    public void splashLogsInAsGuestAndRunsTheHall() throws Exception {
        host.start();
        boolean splash = false;
        // Up to 500 checks with 20 ms idles, about 10 s plus the time each check takes; the short
        // step keeps a briefly shown splash from being missed.
        for (int i = 0; i < 500 && !splash; i++) {
            Object top = topScreen();
            splash = top != null && top.getClass().getSimpleName().equals("SplashCanvas");
            host.idle(20);
        }
        assertTrue("the splash did not show", splash);

        awaitHall(host, 30000);
        DataInputStream account = new DataInputStream(
                new ByteArrayInputStream(RmsCache.getInstance().readData("qk/account")));
        // The account record starts with a UTF string that must begin with "guest".
        assertTrue(account.readUTF().startsWith("guest"));
    }
}
