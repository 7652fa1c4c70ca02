/*
 * Turns on the server's prepay switch, starts the app and waits for the prepay task to reach state
 * 3. It then checks which copy of the package was cached, that the hall is not yet showing, and
 * that the right soft key leads on to the hall. The After method clears the switch.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lannetra.api.PlatformApp;
import com.lannetra.cache.RmsCache;
import com.lannetra.launcher.TaskDataRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** Prepay: with the server's qk-prepay, the prepay package, seeded from the asset, runs before the hall. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrepayFlowTest {

    private final AppHost host = new AppHost(480, 800);

    @After
    public void stop() throws Exception {
        AppHost.admin("set?prepay=");
        host.stop();
    }

    @Test
    public void prepayFromTheSeededAssetRunsBeforeTheHall() throws Exception {
        host.startServer();
        AppHost.admin("set?prepay=1");
        host.start();

        long end = System.currentTimeMillis() + 45000;
        while (TaskDataRegistry.getInstance().getData("prepay").getState() != 3) {
            // On timeout the message includes the app's qk-prepay param, to show whether the
            // server's switch reached the app.
            assertTrue("the prepay package did not run (qk-prepay " + PlatformApp.getParam("qk-prepay") + ")",
                    System.currentTimeMillis() < end && !host.quit);
            host.idle(200);
        }
        // the asset's version (/lib/prepay.ini), not a download from the server
        assertEquals("1", RmsCache.getInstance().getEntry("ksp/down/prepay").getVersion());
        host.idle(1000);
        // After another second, the pixel at (5, 400) must still differ from the hall's
        // background, so the prepay screen is still up.
        assertNotEquals(GameActivityTest.HALL_BACKGROUND, host.screen().getPixel(5, 400));

        // 40 and 20 pixels in from the bottom-right corner, which is (440, 780) at 480x800.
        host.tap(host.width - 40, host.height - 20); // 确定, the right soft key
        GameActivityTest.awaitHall(host, 30000);
    }
}
