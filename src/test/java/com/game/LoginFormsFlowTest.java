/*
 * Reaches the login screen the same way LoginFlowTest does, through a refused saved account. It
 * then finds widgets by reflection and taps their vertical middles instead of fixed points. The
 * find-password request is checked on Robolectric's SMS shadow. The new account is checked both in
 * the RMS cache and in the test server's state. dy is measured once the login screen opens and is
 * added to every tap, so tapOn must come after openLoginScreen.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import com.lannetra.cache.RmsCache;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The login screen's other forms: find password sends "pw-<account>" by SMS to the number that
 * down/smsnumber gives, and the register form's new account logs in to the hall.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginFormsFlowTest {

    final AppHost host = new AppHost(480, 800);
    /**
     * Offset added to each widget's y before tapping. It stays zero until openLoginScreen measures
     * it from the account field.
     */
    int dy;

    @After
    public void stop() {
        host.stop();
    }

    /** Taps the middle of one of the login screen's widgets (a field of LoginScreen). */
    void tapOn(String widget) throws Exception {
        Object w = LoginFlowTest.field(GameActivityTest.topScreen(), widget);
        // Middle of the widget in its own coordinates: y plus half the height, with integer
        // division.
        int y = (Integer) LoginFlowTest.field(w, "y") + (Integer) LoginFlowTest.field(w, "height") / 2;
        // Every widget is tapped at the same x of 92, whatever its width.
        host.tap(92, y + dy);
    }

    private void typeInto(String widget, String text) throws Exception {
        tapOn(widget);
        long end = System.currentTimeMillis() + 3000;
        // Same retry as LoginFlowTest.type, except the app quitting does not end the wait early.
        while (!host.text(text)) {
            assertTrue("no input dialog opened", System.currentTimeMillis() < end);
            host.idle(200);
        }
    }

    void awaitForm(String widget, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // The form counts as shown only when three things hold: LoginScreen is on top, its field
        // with that name is non-null, and no popup message shows.
        while (!("LoginScreen".equals(LoginFlowTest.topName())
                && LoginFlowTest.field(GameActivityTest.topScreen(), widget) != null
                && LoginFlowTest.loginMessage() == null)) {
            assertTrue("no form with " + widget, System.currentTimeMillis() < end && !host.quit);
            host.idle(200);
        }
        // Idles another half second after the form matches, before the caller taps.
        host.idle(500);
    }

    /**
     * Starts the app with a saved wrong password, so the splash shows its error page, and takes its
     * 返回 to the login screen until the form has widget.
     */
    void openLoginScreen(String widget) throws Exception {
        host.create();
        // The server holds no such account, so the splash's login is refused. Unlike
        // LoginFlowTest, any message on the error page counts, not only 密码错误.
        LoginFlowTest.saveAccount("nobody", "badpass", "10650000");
        host.surface();
        long end = System.currentTimeMillis() + 20000;
        while (!"SplashCanvas".equals(LoginFlowTest.topName()) || LoginFlowTest.message(LoginFlowTest.field(
                LoginFlowTest.field(GameActivityTest.topScreen(), "screen"), "menu")) == null) {
            assertTrue("no error page", System.currentTimeMillis() < end);
            host.idle(200);
        }
        host.key("BACK");
        awaitForm(widget, 5000);
        // the account field is tapped at y 72 in LoginFlowTest
        Object account = LoginFlowTest.field(GameActivityTest.topScreen(), "accountField");
        // Example: an account field at y 50 with height 40 has its middle at 70, so dy = 72 - 50 -
        // 20 = 2, and every tap moves down two pixels.
        dy = 72 - (Integer) LoginFlowTest.field(account, "y") - (Integer) LoginFlowTest.field(account, "height") / 2;
    }

    @Test
    public void findPasswordAndRegister() throws Exception {
        host.startServer();
        // The SMS number is set on the server before the app starts.
        AppHost.admin("set?smsnumber=10659999");
        openLoginScreen("findPassButton");

        tapOn("findPassButton");
        awaitForm("submitButton", 5000);
        typeInto("phoneField", "tester");
        tapOn("submitButton");
        // The shadow's last sent message stays null until the app sends its first SMS, so polling
        // it waits for the submit to finish.
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        long end = System.currentTimeMillis() + 10000;
        while (sms.getLastSentTextMessageParams() == null) {
            assertTrue("no SMS", System.currentTimeMillis() < end);
            host.idle(200);
        }
        assertEquals("10659999", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("pw-tester", sms.getLastSentTextMessageParams().getText());

        // BACK leaves the find-password form. Waiting for registerButton confirms the login form
        // is back before it is tapped.
        host.key("BACK");
        awaitForm("registerButton", 5000);
        tapOn("registerButton");
        awaitForm("registerOkButton", 5000);
        typeInto("accountField", "newuser");
        typeInto("passwordField", "newpass");
        tapOn("registerOkButton");
        GameActivityTest.awaitHall(host, 30000);
        DataInputStream saved = new DataInputStream(
                new ByteArrayInputStream(RmsCache.getInstance().readData("qk/account")));
        assertEquals("newuser", saved.readUTF());
        // The server's state must list the new account as name=password, so the register request
        // reached the server and not only the local cache.
        assertTrue(AppHost.admin("state").contains("newuser=newpass"));
    }
}
