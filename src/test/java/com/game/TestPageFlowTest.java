/*
 * Logs in to the hall first so that an account is saved. It then empties the username param and
 * enqueues the test task. The page must load xmlui.ksp into the cache and put the saved account
 * name back into that param.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lannetra.api.PlatformApp;
import com.lannetra.cache.RmsCache;
import com.lannetra.launcher.TaskDescriptor;
import com.lannetra.launcher.TaskScheduler;
import com.lannetra.net.http.util.HttpStreams;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The test page (task "test", LoginPage). Nothing in the program starts it, so the test enqueues
 * the task the way MainApp enqueues "logo".
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TestPageFlowTest {

    private final AppHost host = new AppHost(480, 800);

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void restoresTheAccountLoadsXmluiAndQuits() throws Exception {
        host.start();
        GameActivityTest.awaitHall(host, 30000);
        String account = new DataInputStream(new ByteArrayInputStream(
                RmsCache.getInstance().readData("qk/account"))).readUTF();
        // Resolved against the app's host URL param; this is the key the cache is checked with
        // below.
        String page = HttpStreams.resolveUrl(PlatformApp.getParam("Lannetra-Host-Url"), "xmlui.ksp");
        // Emptied so the later assertion can pass only if the page writes the name back.
        PlatformApp.putParam("lannetra-username", "");

        TaskScheduler.getInstance().enqueue(new TaskDescriptor("test"));
        // Up to 100 rounds of 200 ms, about 20 s, until the page is cached. The loop ends without
        // failing, and the assertion below reports a miss.
        for (int i = 0; i < 100 && !RmsCache.getInstance().isCached(page); i++) {
            host.idle(200);
        }
        host.idle(500);
        assertEquals("LoginPage", GameActivityTest.topScreen().getClass().getSimpleName());
        assertTrue("xmlui.ksp was not loaded", RmsCache.getInstance().isCached(page));
        assertEquals(account, PlatformApp.getParam("lannetra-username"));

        // 退出 is the right soft key.
        host.key("BACK");
        host.idle(1000);
        assertTrue("退出 did not quit", host.quit);
    }
}
