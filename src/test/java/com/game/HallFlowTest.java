/*
 * Drives the hall with keys and follows the tasks by their state in TaskDataRegistry. The server
 * is set up before the app starts so the help package is missing. The test then opens about twice,
 * checking that the second open is not downloaded again, and opens help to get the error page.
 * errorPage reads the loading view's private fields by reflection, and await polls a condition
 * every 200 ms for up to 15 s.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lannetra.cache.RmsCache;
import com.lannetra.ks.game.GameLoadingView;
import com.lannetra.launcher.TaskData;
import com.lannetra.launcher.TaskDataRegistry;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The hall (flow 8): an entry opens its package as the task "game", whose 返回 returns to the hall;
 * a second open comes from the RMS cache; a package the server lacks shows the loading view's error
 * page with the server's message, and its 返回 returns to the hall.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HallFlowTest {

    private final AppHost host = new AppHost(480, 800);

    @After
    public void stop() {
        host.stop();
    }

    /** True while the task runs (state 3). */
    static boolean running(String taskId) {
        // An unknown task id counts as not running.
        TaskData data = TaskDataRegistry.getInstance().getData(taskId);
        return data != null && data.getState() == 3;
    }

    static Object field(Object o, String name) throws Exception {
        // Only fields declared on the object's own class are found, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The error text of the top screen when it is a loading view that shows its error page and 返回, else null. */
    static String errorPage() {
        try {
            Object top = GameActivityTest.topScreen();
            // All three must hold: a GameLoadingView, its state 10004 and a backButton already
            // made; otherwise null.
            return top instanceof GameLoadingView && (Integer) field(top, "state") == 10004
                    && field(top, "backButton") != null ? (String) field(top, "errorText") : null;
        } catch (Exception e) {
            // A reflection failure, e.g. a renamed field, fails the test instead of reading as no
            // page.
            throw new AssertionError(e);
        }
    }

    private void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // A quit of the app fails the wait at once.
            assertTrue(what, System.currentTimeMillis() < end && !host.quit);
            host.idle(200);
        }
    }

    @Test
    public void hallOpensPackagesAndGetsThemBack() throws Exception {
        host.startServer();
        // the hall still lists help, but the server no longer has it
        AppHost.admin("set?withdrawn=help");
        host.start();
        GameActivityTest.awaitHall(host, 30000);

        host.key("ENTER"); // the first entry, 关于 (game/about)
        // Both must hold, so the hall is not running while about is.
        await("about did not open", () -> running("game") && !running("hall"));
        host.key("BACK"); // its 返回
        await("closing about did not return to the hall", () -> running("hall") && !running("game"));

        host.key("ENTER");
        await("about did not open again", () -> running("game"));
        assertTrue(RmsCache.getInstance().isCached("game/about"));
        // The server must count exactly one download of game/about; the regex finds the entry
        // anywhere in a {...} map, after '{' or a space and before ',' or '}', e.g.
        // "{game/about=1, x=2}".
        assertTrue("about was downloaded twice", AppHost.admin("state").matches("(?s).*[{ ]game/about=1[,}].*"));
        host.key("BACK");
        await("closing about again did not return to the hall", () -> running("hall"));

        host.key("DPAD_DOWN");
        host.key("ENTER"); // 帮助 (game/help)
        // the loading view adds its 返回 when it paints the page, as the screen shows it
        await("no error page for the missing package", () -> host.screen() != null && errorPage() != null);
        // The error text must be the server's message for the missing package.
        assertEquals("没有这个程序包: help", errorPage());
        host.key("BACK"); // the error page's 返回
        await("the error page did not return to the hall", () -> running("hall") && !running("game"));
    }
}
