/*
 * Checks that saved RMS data alone logs the app in after a restart. The order matters: the account
 * is made on the server before the app starts, create() builds the activity so RMS can be written,
 * and only then does surface() start the app's tasks, so the splash finds the saved account and
 * mode.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lannetra.cache.RmsCache;
import com.lannetra.net.http.HttpConnectionFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * Auto-login on a restart: the process is new (a JVM per test class) and RMS still holds the
 * account and the network mode that were saved, so the splash restores the mode and logs in with the
 * account, with no login screen.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoLoginFlowTest {

    private final AppHost host = new AppHost(480, 800);

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void restartLogsInWithTheSavedAccount() throws Exception {
        host.startServer();
        // Registers tester/goodpass on the server so the saved credentials can log in.
        AppHost.admin("account?name=tester&pwd=goodpass");
        host.create();
        LoginFlowTest.saveAccount("tester", "goodpass", "10650000");
        // Saves mode 10, which the test later reads back from HttpConnectionFactory.
        RmsCache.getInstance().saveData("qk/netmode", new byte[] { 10 }, "1");
        host.surface();

        long end = System.currentTimeMillis() + 30000;
        // The hall's colour at (5,400) marks the hall as painted; each pass also fails if the
        // login screen is on top.
        while (host.screen().getPixel(5, 400) != GameActivityTest.HALL_BACKGROUND) {
            assertTrue("the hall did not show", System.currentTimeMillis() < end && !host.quit);
            assertFalse("the login screen showed", "LoginScreen".equals(LoginFlowTest.topName()));
            host.idle(200);
        }
        assertEquals("the saved network mode", 10, HttpConnectionFactory.getInstance().getNetworkMode());
        String state = AppHost.admin("state");
        // The server's state must name tester and no guest, so the app did not log in as a guest
        // instead.
        assertTrue(state, state.contains("=tester"));
        assertFalse(state, state.contains("guest"));
    }
}
