/*
 * Opens the login screen through MenuFlowTest, whose noguest setting the After method clears. It
 * presses BACK for the bar's right-side 退出, checks the confirmation bar, then presses MENU for the
 * left-side 确定.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** 退出 on the login screen's soft-key bar asks to confirm; 确定 ends the app. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuitFlowTest {

    private final AppHost host = new AppHost(480, 800);

    @After
    public void stop() throws Exception {
        AppHost.admin("set?noguest=");
        host.stop();
    }

    @Test
    public void exitAsksToConfirmAndQuitsTheApp() throws Exception {
        MenuFlowTest.openLoginScreen(host);

        host.key("BACK");
        MenuFlowTest.await(host, "no confirmation was asked", 10000, () -> MenuFlowTest.labels(true).equals("确定"));
        assertEquals("返回", MenuFlowTest.labels(false));
        assertTrue("the app quit before the confirmation", !host.quit);
        host.shot("flowMenu-confirm");

        host.key("MENU");
        // Waits a fixed three seconds, then checks both that the process exit was reached and that
        // the activity is finishing.
        host.idle(3000);
        assertTrue("System.exit was not called", host.quit);
        assertTrue("GameActivity did not finish", host.activity.isFinishing());
    }
}
