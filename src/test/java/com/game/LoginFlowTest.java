/*
 * Drives the app end to end under Robolectric through a scripted login. Server accounts are set
 * through AppHost.admin, and the saved account is written straight into the RMS cache before the
 * surface appears. The screens expose no public state, so field walks the class chain by
 * reflection. message and loginMessage read the first item text of the popup manager to tell which
 * message is up. await polls a Check while idling the host 200 ms at a time, so each step waits on
 * what the app shows rather than sleeping for a fixed time.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lannetra.cache.RmsCache;
import com.lannetra.net.http.HttpConnectionFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The login screen: a saved account that the server refuses shows the splash's error page, whose
 * 返回 opens the login screen; there a short field and a wrong password show their errors, 返回
 * while a login runs brings the form back, and the right password logs in to the hall.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginFlowTest {

    /** Where the login form's fields and buttons are at 480x800. */
    static final int[] ACCOUNT = { 240, 72 }, PASSWORD = { 240, 143 }, LOGIN = { 92, 183 };

    private final AppHost host = new AppHost(480, 800);

    @After
    public void stop() {
        // JUnit runs this after each test, pass or fail, so the host is stopped whatever the
        // flow's outcome.
        host.stop();
    }

    /** Writes qk/account as a login does: name, password, phone model, SMS number. */
    static void saveAccount(String name, String pwd, String sms) throws Exception {
        // The four strings are written with writeUTF, each as a two-byte length followed by
        // modified UTF-8, in the order the test reads them back with readUTF. The phone model is
        // always the same.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(name);
        out.writeUTF(pwd);
        out.writeUTF("Robolectric");
        out.writeUTF(sms);
        RmsCache.getInstance().store("qk/account", bytes.toByteArray(), "1");
    }

    /**
     * Walks from the object's class up through its superclasses and returns the first declared
     * field with that name, so fields on a base class are found too. A field in a subclass hides
     * one of the same name higher up. Throws NoSuchFieldException once the chain ends at null; a
     * null o throws NullPointerException from getClass.
     */
    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The text of the message that the popup manager shows, or null when it shows none. */
    static String message(Object popupManager) throws Exception {
        // Each step short-circuits on null, so a null manager, no current popup or a popup without
        // a panel all give null instead of an exception.
        Object current = popupManager == null ? null : field(popupManager, "current");
        Object panel = current == null ? null : field(current, "panel");
        if (panel == null) {
            return null;
        }
        // Only the first item of the panel's item list is read, and an empty list counts as no
        // message.
        Vector<?> items = (Vector<?>) field(field(panel, "itemList"), "items");
        return items.isEmpty() ? null : (String) field(items.elementAt(0), "text");
    }

    static String topName() throws Exception {
        Object top = GameActivityTest.topScreen();
        // Returns an empty string rather than null when nothing is on top.
        return top == null ? "" : top.getClass().getSimpleName();
    }

    static String loginMessage() throws Exception {
        // Needs a top screen: field throws NullPointerException on a null screen, and
        // NoSuchFieldException if the top screen has no popupManager.
        return message(field(GameActivityTest.topScreen(), "popupManager"));
    }

    /** Runs the app until the condition holds, or fails after timeoutMs. */
    void await(String what, long timeoutMs, Check check) throws Exception {
        // The deadline is checked only after a failed check, so a condition that already holds
        // returns at once even with a zero timeout. The app quitting also fails the wait.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!check.holds()) {
            assertTrue(what, System.currentTimeMillis() < end && !host.quit);
            // Idles in 200 ms steps, so a timeout can overrun by up to one step plus the time the
            // check takes.
            host.idle(200);
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Taps a text field and types into the input dialog that it opens. */
    void type(int[] at, String text) throws Exception {
        host.tap(at[0], at[1]);
        // host.text is retried until it returns true, which the wait takes as the dialog having
        // opened and taken the text. An empty string is typed the same way, as the password case
        // uses.
        await("no input dialog opened", 3000, () -> host.text(text));
    }

    /** Taps the login button and waits for the message it shows, then closes it with 返回. */
    void loginShows(String expected) throws Exception {
        host.tap(LOGIN[0], LOGIN[1]);
        await("no message " + expected, 15000, () -> expected.equals(loginMessage()));
        // BACK acts as 返回 on the message. The next wait makes sure the popup is gone before the
        // following step taps or types.
        host.key("BACK");
        await("the message stayed", 3000, () -> loginMessage() == null);
    }

    @Test
    public void refusedAutoLoginOpensTheLoginScreenWhichLogsIn() throws Exception {
        host.startServer();
        AppHost.admin("account?name=tester&pwd=goodpass");
        host.create();
        // The saved account is written between create and surface, so it exists by the time the
        // surface is shown and the splash reads it. The server holds goodpass, so badpass is
        // refused.
        saveAccount("tester", "badpass", "10650000");
        host.surface();

        // The error page is recognised only by the splash's screen.menu popup showing 密码错误, and
        // only while SplashCanvas is on top.
        await("no error page", 20000, () -> "SplashCanvas".equals(topName()) && "密码错误".equals(message(
                field(field(GameActivityTest.topScreen(), "screen"), "menu"))));
        host.key("BACK");
        // The screen counts as ready only once it has a current form and no popup, so the first
        // tap does not land on a screen still being built.
        await("no login screen", 5000,
                () -> "LoginScreen".equals(topName())
                        && field(GameActivityTest.topScreen(), "currentForm") != null && loginMessage() == null);

        // A two-letter account is rejected first. The following steps fix the account, then try an
        // empty password and then a wrong one that the server refuses.
        type(ACCOUNT, "ab");
        loginShows("帐号只能使用4-16位字母和数字的组合");
        type(ACCOUNT, "tester");
        type(PASSWORD, "");
        loginShows("密码只能使用4-12位字母和数字的组合");
        type(PASSWORD, "wrongpass");
        loginShows("密码错误");
        await("no login form", 5000, () -> loginMessage() == null);
        Object popups = field(GameActivityTest.topScreen(), "popupManager");
        // The lock is held across three steps: the tap, the wait for the loading popup and BACK.
        // This lets 返回 reach the loading popup before any answer arrives. Releasing the lock lets
        // the response run, and the form must still come back.
        synchronized (HttpConnectionFactory.getInstance()) {
            // the login's response waits on this monitor (markOnline) until 返回 has been pressed
            host.tap(LOGIN[0], LOGIN[1]);
            await("no loading popup", 5000, () -> field(popups, "current") != null);
            host.key("BACK");
        }
        // The 15 s wait covers the held response finishing after the lock is released.
        await("the form did not come back", 15000, () -> field(popups, "current") == null);
        type(PASSWORD, "goodpass");
        host.tap(LOGIN[0], LOGIN[1]);

        GameActivityTest.awaitHall(host, 30000);
        // Reads the first two strings in the order saveAccount writes them. The password must now
        // be goodpass, so the successful login rewrote the account saved with badpass.
        DataInputStream account = new DataInputStream(
                new ByteArrayInputStream(RmsCache.getInstance().readData("qk/account")));
        assertEquals("tester", account.readUTF());
        assertEquals("goodpass", account.readUTF());
    }
}
