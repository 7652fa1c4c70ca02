/*
 * openUpgradePrompt is shared with UpgradeOpenFlowTest. It sets the server's upgrade switch, info
 * and URL, starts the app and waits for a bar of 确定 and 取消. The After method blanks all three
 * settings again. The test presses BACK for 取消 and checks that the hall's clock changes between
 * two screenshots. It then presses BACK again for 退出.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.lannetra.menu.MenuScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The upgrade prompt (server switch upgrade=1): 取消 goes on to the hall, whose bar shows the clock
 * and whose 退出 (the script's sys.quit) ends the app.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpgradeFlowTest {

    private final AppHost host = new AppHost(480, 800);

    @After
    public void stop() throws Exception {
        AppHost.admin("set?upgrade=&upgradeinfo=&upgradeurl=");
        host.stop();
    }

    /** Starts the app with the server's upgrade switch on and waits for the prompt. */
    static void openUpgradePrompt(AppHost host) throws Exception {
        host.startServer();
        // The info is URL-encoded for the admin query. This URL is the one UpgradeOpenFlowTest
        // expects in the browser intent.
        AppHost.admin("set?upgrade=1&upgradeinfo=New%20version&upgradeurl=http://localhost:8765/upgrade.jad");
        host.start();
        MenuFlowTest.await(host, "the upgrade prompt did not show", 60000,
                () -> MenuFlowTest.labels(true).equals("确定") && MenuFlowTest.labels(false).equals("取消"));
    }

    /** True when the middle of the soft-key bar (the clock) differs between the two bitmaps. */
    static boolean clockMoved(Bitmap a, Bitmap b) {
        // Compares only the bottom frameHeight rows, in a band 120 pixels wide centred on the
        // screen; at 480 wide that is x 180 to 299. b must be at least as large as a.
        for (int y = a.getHeight() - MenuScreen.frameHeight; y < a.getHeight(); y++) {
            for (int x = a.getWidth() / 2 - 60; x < a.getWidth() / 2 + 60; x++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) {
                    // The first differing pixel is enough.
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void cancelGoesOnToTheHallWhoseQuitEndsTheApp() throws Exception {
        openUpgradePrompt(host);
        host.shot("flowMenu-upgrade");

        host.key("BACK");
        GameActivityTest.awaitHall(host, 30000);
        Bitmap before = host.screen();
        host.idle(1500);
        assertTrue("the clock did not run", clockMoved(before, host.screen()));
        assertEquals("退出", MenuFlowTest.labels(false));
        // The app must still be running before the second BACK, so the later quit comes from 退出.
        assertFalse(host.quit);

        host.key("BACK");
        MenuFlowTest.await(host, "sys.quit did not end the app", 10000, () -> host.quit);
        assertTrue("GameActivity did not finish", host.activity.isFinishing());
    }
}
