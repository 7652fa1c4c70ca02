/*
 * Reuses UpgradeFlowTest's prompt and presses MENU for the left soft key 确定, then waits for the
 * app to quit. It reads the next started activity from the activity's Robolectric shadow and
 * checks that it is a view intent for the URL set on the server.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** 确定 on the upgrade prompt opens the upgrade URL in the browser and quits. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpgradeOpenFlowTest {

    private final AppHost host = new AppHost(480, 800);

    @After
    public void stop() throws Exception {
        // Blanks the three upgrade settings that openUpgradePrompt set.
        AppHost.admin("set?upgrade=&upgradeinfo=&upgradeurl=");
        host.stop();
    }

    @Test
    public void okOpensTheUpgradeUrlAndQuits() throws Exception {
        UpgradeFlowTest.openUpgradePrompt(host);

        host.key("MENU");
        MenuFlowTest.await(host, "the app did not quit", 10000, () -> host.quit);
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost:8765/upgrade.jad", intent.getDataString());
        assertTrue("GameActivity did not finish", host.activity.isFinishing());
    }
}
