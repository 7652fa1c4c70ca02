/*
 * Reuses LoginFormsFlowTest's helpers and their AppHost to open the login screen, pick a network
 * mode in the settings form, then log in as a guest. It checks the mode HttpStreams reports as
 * saved and the guest account stored in RMS; stop() ends the host the helpers drive.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lannetra.cache.RmsCache;
import com.lannetra.net.http.util.HttpStreams;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** The login screen's network settings save the chosen mode; its guest button logs in as a new guest. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuestNetworkFlowTest {

    /** The login screen helpers of LoginFormsFlowTest, on their host. */
    private final LoginFormsFlowTest forms = new LoginFormsFlowTest();
    /**
     * The same host object the helpers drive, so stop() here ends the run they started.
     */
    private final AppHost host = forms.host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void networkSettingsAreSavedAndGuestLogsIn() throws Exception {
        forms.openLoginScreen("guestButton");

        // 菜单 opens the list {帮助, 关于, 网络设置}; the last one sits just above the bar
        host.key("MENU");
        // (20,750) lies 50 px above the bottom edge of the 800 px surface.
        host.tap(20, 750);
        forms.awaitForm("cmWapItem", 5000);
        forms.tapOn("cmWapItem");
        long end = System.currentTimeMillis() + 5000;
        // The login message appearing is taken as the sign that the choice was saved.
        while (LoginFlowTest.loginMessage() == null) {
            assertTrue("no saved message", System.currentTimeMillis() < end);
            host.idle(200);
        }
        // The cmWapItem choice must have been saved as mode 10.
        assertEquals(10, HttpStreams.getSavedNetworkMode());
        // MENU again brings back the form with the guest button, which awaitForm waits for.
        host.key("MENU");
        forms.awaitForm("guestButton", 5000);
        forms.tapOn("guestButton");
        GameActivityTest.awaitHall(host, 30000);
        DataInputStream saved = new DataInputStream(
                new ByteArrayInputStream(RmsCache.getInstance().readData("qk/account")));
        assertTrue(saved.readUTF().startsWith("guest"));
    }
}
