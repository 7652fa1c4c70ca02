/*
 * Runs ServerSession's login, guest login, registration and SMS-number requests against a
 * LocalServer that records each request and replies with a configured body and headers. Each test
 * checks the method and headers that went out, then what the session kept from the reply: platform
 * parameters, its own headers, the account name stored under qk/uniqueid, and any cached package
 * that the reply invalidated.
 */
package com.lannetra.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.telephony.SmsManager;

import com.game.AppTestRunner;
import com.lannetra.api.PlatformApp;
import com.lannetra.cache.RmsCache;
import com.lannetra.net.event.BerWriter;
import com.lannetra.net.http.LocalServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(AppTestRunner.class)
public class ServerSessionTest {

    private LocalServer server;
    private ServerSession session;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        server.install();
        // The cache and the stored account are cleared before each test, so the unique-id
        // assertions see only what the current request stored.
        RmsCache.getInstance().clear();
        RmsCache.getInstance().removeData("qk/uniqueid");
        session = new ServerSession();
    }

    @After
    public void tearDown() {
        // The session is reset and the server stopped after each test, so the next test builds
        // both afresh.
        session.reset();
        server.stop();
    }

    private static String uniqueId() throws Exception {
        byte[] data = RmsCache.getInstance().readData("qk/uniqueid");
        // The stored id is a DataOutput UTF string; a missing record gives null here instead of an
        // exception.
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data)).readUTF();
    }

    @Test
    public void loginSendsTheAccountAndStoresTheSession() throws Exception {
        // A package is cached under version "2" before login; the reply's version group names its
        // url, so login must drop it from the cache.
        RmsCache.getInstance().store("ksp/down/old", new byte[] { 1 }, "2");
        // TpuaUpdater stores the TPUA as the server sends it, a DataOutput UTF string
        ByteArrayOutputStream tpua = new ByteArrayOutputStream();
        new DataOutputStream(tpua).writeUTF("Lannetra/1.0 (Robolectric phone; 480x800)");
        RmsCache.getInstance().store("qk/tpua", tpua.toByteArray(), "1");
        // the body invalidates the cached package through the "version" group
        server.answer("/login", BerWriter.table("root", BerWriter.table("version",
                BerWriter.table("ksp", BerWriter.str("url", "ksp/down/old")),
                BerWriter.table("ksp", BerWriter.str("url", "ksp/down/other")))),
                "qk-sessionid", "sess-7", "qk-sendtime", "25");

        assertEquals(1, session.login("alice", "secret1"));

        LocalServer.Request r = server.last("/login");
        assertEquals("POST", r.method);
        assertEquals("alice", r.header("qk-name"));
        assertEquals("secret1", r.header("qk-pwd"));
        assertEquals("net", r.header("qk-netmode"));
        assertEquals("Lannetra/1.0 (Robolectric phone; 480x800)", r.header("qk-tpua"));
        // The session id and send time come from the reply headers and are published as platform
        // parameters.
        assertEquals("sess-7", PlatformApp.getParam("qk-sessionid"));
        assertEquals("25", PlatformApp.getParam("qk-sendtime"));
        // The account name sent on login becomes the stored unique id.
        assertEquals("alice", uniqueId());
        assertFalse(RmsCache.getInstance().isCached("ksp/down/old"));
    }

    @Test
    public void guestLoginKeepsTheAccountTheServerGives() throws Exception {
        // An empty body with headers only: the server assigns the guest account name and password.
        server.answer("/login", new byte[0], "qk-sessionid", "sess-g", "qk-sendtime", "30",
                "qk-name", "guest123", "qk-pwd", "pw123");

        assertEquals(1, session.loginAsGuest());

        LocalServer.Request r = server.last("/login");
        assertEquals("1", r.header("qk-guest"));
        // A guest request carries the guest flag and no account name of its own.
        assertNull(r.header("qk-name"));
        assertEquals("guest123", session.getHeader("qk-name"));
        assertEquals("guest123", uniqueId());
    }

    @Test
    public void registerPostsTheNewAccount() throws Exception {
        server.answer("/reg", new byte[0], "qk-sessionid", "sess-r", "qk-sendtime", "30");

        assertEquals(1, session.register("bobby", "pass99"));

        LocalServer.Request r = server.last("/reg");
        assertEquals("bobby", r.header("qk-name"));
        assertEquals("pass99", r.header("qk-pwd"));
    }

    @Test
    public void smsNumberRequestThenPasswordSms() throws Exception {
        server.answer("/down/smsnumber", new byte[0], "qk-smsnumber", "10661234");

        // as LoginScreen's find-password step: fetch the number, then text "pw-<account>" to it
        assertEquals(1, session.fetchSmsNumber());
        String number = session.getHeader("qk-smsnumber");
        assertEquals("10661234", number);
        assertTrue(new SmsSender(number).send("pw-alice"));

        assertEquals("POST", server.last("/down/smsnumber").method);
        // Robolectric's shadow of the default SmsManager records the last text sent, which gives
        // the destination and text to check.
        ShadowSmsManager.TextSmsParams sms = Shadows.shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("10661234", sms.getDestinationAddress());
        assertEquals("pw-alice", sms.getText());
    }
}
