/*
 * Turns the actions and size system properties into AppHost calls, run in order, with the app's
 * log on stdout. The host starts once, each action runs to completion (most end with 200 ms of
 * idle), and stop() runs in the finally block, so the security manager is restored and a server
 * the host started is ended even when an action throws.
 */
package com.game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command: runs the app as a user would, with Robolectric as its Android host. It is not
 * a test (surefire's name patterns skip it); the README runs it by name:
 *
 * <pre>mvn -q test -Dtest=AppLauncher -Dactions="wait 3000; shot splash; key MENU; shot menu"</pre>
 *
 * Actions, separated by ';': key NAME (a KeyEvent.KEYCODE_ name: MENU, BACK, DPAD_UP, ENTER ...),
 * tap X Y, drag X1 Y1 X2 Y2, text STRING (into the input dialog), sensor X Y Z (one accelerometer
 * reading), wait MS, shot NAME (target/screens/NAME.png). -Dsize=WxH sets the surface (480x800).
 * It prints the app's log and each SMS the app sends, and ends after the last action or when the
 * app quits.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        // ShadowLog writes the app's android.util.Log output here.
        ShadowLog.stream = System.out;
        // e.g. "320x480" gives width 320 and height 480; a value without 'x' throws before the app
        // starts.
        String[] size = System.getProperty("size", "480x800").split("x");
        AppHost host = new AppHost(Integer.parseInt(size[0].trim()), Integer.parseInt(size[1].trim()));
        host.start();
        try {
            // Without actions the run is three seconds of the app, then target/screens/start.png.
            for (String action : System.getProperty("actions", "wait 3000; shot start").split(";")) {
                // Limit 2 keeps the rest whole, e.g. "text hello world" gives "text" and "hello
                // world".
                String[] a = action.trim().split("\\s+", 2);
                // After a quit the remaining actions are skipped; empty pieces, e.g. after a
                // trailing ';', are ignored.
                if (host.quit || a[0].isEmpty()) {
                    continue;
                }
                System.out.println("[launcher] " + action.trim());
                String arg = a.length > 1 ? a[1] : "";
                // A missing number throws ArrayIndexOutOfBoundsException and ends the run through
                // finally.
                String[] n = arg.split("\\s+");
                switch (a[0]) {
                case "key":
                    // key gets the whole argument; AppHost.key trims and upper-cases it.
                    host.key(arg);
                    break;
                case "tap":
                    host.tap(Integer.parseInt(n[0]), Integer.parseInt(n[1]));
                    break;
                case "drag":
                    host.drag(Integer.parseInt(n[0]), Integer.parseInt(n[1]), Integer.parseInt(n[2]),
                            Integer.parseInt(n[3]));
                    break;
                case "text":
                    if (!host.text(arg)) {
                        System.out.println("[launcher] no input dialog is open");
                    }
                    break;
                case "sensor":
                    host.sensor(Float.parseFloat(n[0]), Float.parseFloat(n[1]), Float.parseFloat(n[2]));
                    break;
                case "wait":
                    host.idle(Long.parseLong(arg.trim()));
                    break;
                case "shot":
                    System.out.println("[launcher] wrote " + host.shot(arg.trim()));
                    break;
                default:
                    System.out.println("[launcher] unknown action: " + a[0]);
                }
            }
            System.out.println(host.quit ? "[launcher] the app quit" : "[launcher] done");
        } finally {
            host.stop();
        }
    }
}
