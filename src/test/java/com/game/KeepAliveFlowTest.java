/*
 * Checks the keepalive events through painted pixels and RMS. The server's sendtime is set to 1
 * before start, and stop() sets it back to 10 for the tests that follow. The ad is found as red
 * pixels between the soft keys and the clock as white pixels in the middle 120 px of the bar.
 * After the cache push, the test enqueues a ScriptActivity task for the pushed URL itself and
 * waits for the package's colours at (5,400).
 */
package com.game;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.lannetra.cache.RmsCache;
import com.lannetra.ks.game.ScriptActivity;
import com.lannetra.launcher.TaskDescriptor;
import com.lannetra.launcher.TaskScheduler;

import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * Keepalive events queued on the stand-in server arrive at the next poll: an ad in the soft-key
 * bar, a cache push into RMS, and an event for a script's sys.addEventListener.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeepAliveFlowTest {

    /** stubs/packages/zevents paints these before and after its listener got "test/ping". */
    static final int LISTENING = 0xFF000060;
    /**
     * Colour at (5,400) once the listener got the event; LISTENING is painted before it.
     */
    static final int GOT_EVENT = 0xFF006000;

    private final AppHost host = new AppHost(480, 800);

    @After
    public void stop() throws Exception {
        // Restores the server setting before host.stop(), which may end the server process.
        AppHost.admin("set?sendtime=10");
        host.stop();
    }

    private void await(String failure, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue(failure, System.currentTimeMillis() < end && !host.quit);
            host.idle(200);
        }
    }

    /** Pixels of the soft-key bar between x0 and x1 that pass the test. */
    private int barPixels(int x0, int x1, IntPredicate test) {
        Bitmap screen = host.screen();
        int n = 0;
        // The bottom 36 rows of the surface, e.g. rows 764 to 799 on an 800 px high host.
        for (int y = host.height - 36; y < host.height; y++) {
            for (int x = x0; x < x1; x++) {
                if (test.test(screen.getPixel(x, y))) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Red pixels between the two soft keys, where the ad is. */
    private int adPixels() {
        // Skips 96 px at each side, e.g. x 96 to 383 at width 480.
        return barPixels(96, host.width - 96, KeepAliveFlowTest::red);
    }

    /** White pixels in the middle of the bar, where the clock is. */
    private int clockPixels() {
        // 120 px wide, e.g. x 180 to 299 at width 480.
        return barPixels(host.width / 2 - 60, host.width / 2 + 60, KeepAliveFlowTest::white);
    }

    private static boolean red(int c) {
        // Red above 0xC0 with green and blue below 0x40, alpha ignored; e.g. 0xFFE01010 counts,
        // 0xFFE0E010 does not.
        return (c >> 16 & 0xFF) > 0xC0 && (c >> 8 & 0xFF) < 0x40 && (c & 0xFF) < 0x40;
    }

    private static boolean white(int c) {
        // All three channels above 0xC0, so light greys count as white too.
        return (c >> 16 & 0xFF) > 0xC0 && (c >> 8 & 0xFF) > 0xC0 && (c & 0xFF) > 0xC0;
    }

    @Test
    public void adCachePushAndScriptListenerArriveAtThePoll() throws Exception {
        host.startServer();
        AppHost.admin("set?sendtime=1");
        host.start();
        GameActivityTest.awaitHall(host, 30000);
        // The clock must show before the ad, so its absence later means the ad took its place.
        assertTrue("no clock in the bar", clockPixels() > 0);

        // an ad of 3 s, and the zevents package pushed under a URL the server does not serve
        AppHost.admin("event?kind=ad&txt=SALE&color=0xFF0000&time=3");
        AppHost.admin("event?kind=cache&url=game/pushed&pkg=zevents");
        // Both events are queued before the wait, so each arrives at the next poll or a later one.
        await("the ad did not show", 15000, () -> adPixels() > 0);
        long shown = System.currentTimeMillis();
        assertTrue("the clock showed with the ad", clockPixels() == 0);
        await("the ad did not go", 15000, () -> adPixels() == 0);
        // At least 1.5 s of a 3 s ad, leaving slack for the polling and the 200 ms checks.
        assertTrue("the ad went before its time", System.currentTimeMillis() - shown >= 1500);
        assertTrue("the clock did not come back", clockPixels() > 0);

        // Checked after the ad is gone, which gives the cache event the same polls to arrive.
        assertTrue("the cache push was not stored", RmsCache.getInstance().isCached("game/pushed"));
        // opened as the hall's sys.execTask opens an entry; only RMS has it
        TaskDescriptor task = new TaskDescriptor("game", ScriptActivity.class, (byte) 3);
        task.getProperties().putString("taskType", "foreground");
        // The url property points the task at the pushed package.
        task.getProperties().putString("url", "game/pushed");
        TaskScheduler.getInstance().enqueue(task);
        // LISTENING shows that the package ran from RMS, since the server does not serve
        // game/pushed.
        await("the pushed package did not run from RMS", 30000, () -> host.screen().getPixel(5, 400) == LISTENING);

        AppHost.admin("event?group=test&action=ping&txt=hello");
        // Group and action make "test/ping", the event the package listens for.
        await("the script's listener got no event", 15000, () -> host.screen().getPixel(5, 400) == GOT_EVENT);
    }
}
