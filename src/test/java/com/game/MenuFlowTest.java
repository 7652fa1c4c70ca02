/*
 * Provides helpers shared with QuitFlowTest and the upgrade tests. await polls a condition; on
 * timeout or quit it saves a screenshot and fails, showing both sides of the soft-key bar. labels
 * reads those sides by reflection from the current screen's CommandedComponent fields.
 * openLoginScreen sets the server's noguest switch so that start ends on the splash's error page,
 * and the After method clears it again. The test checks the bar's menu, then the help task's state
 * and params.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lannetra.api.PlatformApp;
import com.lannetra.launcher.TaskData;
import com.lannetra.launcher.TaskDataRegistry;
import com.lannetra.viewer.Command;
import com.lannetra.viewer.CommandMenu;
import com.lannetra.viewer.CommandedComponent;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * Soft-key bar on the login screen: the 菜单 list opens, 关于 starts the help package as "about", and
 * its 返回 brings the login screen back.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuFlowTest {

    private final AppHost host = new AppHost(480, 800);

    @After
    public void stop() throws Exception {
        // Sets noguest back to empty, undoing what openLoginScreen set, whether or not the test
        // passed.
        AppHost.admin("set?noguest=");
        host.stop();
    }

    /** Runs the app until the condition holds, or fails after timeoutMs. */
    static void await(AppHost host, String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            // Deadline and quit are checked only after a false condition, so a condition already
            // true returns even past the deadline.
            if (System.currentTimeMillis() >= end || host.quit) {
                host.shot("flowMenu-failed");
                // Both bar sides, left first, go into the failure message to show which screen was
                // up.
                fail(what + " (bar: " + labels(true) + " | " + labels(false) + ")");
            }
            host.idle(200);
        }
    }

    /** The labels of one side of the soft-key bar's commands. */
    static String labels(boolean left) throws Exception {
        Field field = CommandedComponent.class.getDeclaredField(left ? "leftCommands" : "rightCommands");
        field.setAccessible(true);
        // Read from the game loop's current screen. That screen must be a CommandedComponent, or
        // field.get throws IllegalArgumentException.
        Vector commands = (Vector) field.get(PlatformApp.getGameLoop().getScreen());
        StringBuilder s = new StringBuilder();
        // A null vector gives an empty string. Labels are joined with commas, for example
        // 帮助,关于,网络设置.
        for (int i = 0; commands != null && i < commands.size(); i++) {
            s.append(i > 0 ? "," : "").append(((Command) commands.elementAt(i)).getLabel());
        }
        return s.toString();
    }

    static CommandMenu barMenu() throws Exception {
        Field field = CommandedComponent.class.getDeclaredField("commandMenu");
        field.setAccessible(true);
        return (CommandMenu) field.get(PlatformApp.getGameLoop().getScreen());
    }

    /**
     * Starts the app with the server refusing guests; 返回 on the splash's error page opens the
     * login screen, whose bar holds 退出 and the 菜单 list.
     */
    static void openLoginScreen(AppHost host) throws Exception {
        host.startServer();
        AppHost.admin("set?noguest=1");
        host.start();
        // The right side reading 返回 alone is taken as the error page.
        await(host, "the splash's error page did not show", 60000, () -> labels(false).equals("返回"));
        host.key("BACK");
        await(host, "the login screen did not show", 30000, MenuFlowTest::loginBar);
    }

    /** True while the bar holds the login screen's 菜单 list and 退出. */
    static boolean loginBar() throws Exception {
        // Both sides must match exactly and in this order.
        return labels(true).equals("帮助,关于,网络设置") && labels(false).equals("退出");
    }

    @Test
    public void menuListStartsTheHelpPackageAsAbout() throws Exception {
        openLoginScreen(host);

        host.key("MENU");
        // An active side of 0 is what the test takes as the 菜单 list being open after MENU.
        assertEquals("the 菜单 list did not open", 0, barMenu().getActiveSide());
        // Following the order that loginBar expects, DPAD_DOWN moves from 帮助 to 关于, which ENTER
        // then picks.
        host.key("DPAD_DOWN");
        host.key("ENTER");

        await(host, "the help package did not run", 30000, () -> {
            TaskData help = TaskDataRegistry.getInstance().getData("help");
            // Both must hold at once: the help task must be in state 3, and the pixel at (5, 400)
            // must equal the hall's background colour.
            return help != null && help.getState() == 3
                    && host.screen().getPixel(5, 400) == GameActivityTest.HALL_BACKGROUND;
        });
        Field params = TaskData.class.getDeclaredField("params");
        params.setAccessible(true);
        // params is private to TaskData, so it is read by reflection; its type entry must be
        // about.
        assertEquals("about", ((Hashtable) params.get(TaskDataRegistry.getInstance().getData("help"))).get("type"));
        host.shot("flowMenu-about");

        host.key("BACK"); // its 返回 leads back to the login screen, with its bar
        await(host, "返回 did not lead back to the login screen", 30000, MenuFlowTest::loginBar);
    }
}
