package com.lannetra.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.game.AppTestRunner;
import com.lannetra.api.PlatformApp;
import com.lannetra.cache.RmsCache;
import com.lannetra.ks.core.resource.EventHandler;
import com.lannetra.net.event.BerWriter;
import com.lannetra.net.event.EventPoller;
import com.lannetra.net.event.NamedVector;
import com.lannetra.net.http.LocalServer;

import java.util.Hashtable;

import javax.microedition.graphics.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class KeepAliveEventsTest {

    @Test
    public void keepaliveEventsReachAdBannerCacheAndScriptHandlers() throws Exception {
        LocalServer server = new LocalServer();
        server.install();
        byte[] ad = BerWriter.table("advertise", BerWriter.str("txt", "hello"),
                BerWriter.num("color", 0x973B04), BerWriter.num("time", 6));
        byte[] file = BerWriter.table("cachefile", BerWriter.str("op", "save"),
                BerWriter.str("url", "ksp/pushed"), BerWriter.str("ver", "2"),
                BerWriter.bytes("data", new byte[] { 4, 5, 6 }));
        // one nested table per key, as a single event is sent
        byte[] body = BerWriter.table("root",
                BerWriter.table("item", ad),
                BerWriter.table("item", file),
                BerWriter.table("game", BerWriter.str("action", "notify"), BerWriter.str("msg", "hi")));
        server.answer("/keepalive", body, "qk-event", "3", "qk-sendtime", "30");

        AdBanner banner = new AdBanner(0, 0, 200, 20);
        new CacheFileHandler();
        final Hashtable<String, Object> seen = new Hashtable<>();
        EventPoller.lookup("game/notify", new EventHandler() {
            public boolean handle(String name, NamedVector args) {
                seen.put(name, ((Hashtable) args.firstElement()).get("msg"));
                return true;
            }
        });
        Image canvas = Image.createImage(200, 20);
        assertFalse(banner.paintAd(canvas.getGraphics()));

        EventPoller.getInstance().start("0");
        try {
            long end = System.currentTimeMillis() + 20000;
            while (seen.isEmpty() && System.currentTimeMillis() < end)
                Thread.sleep(50);
        } finally {
            EventPoller.getInstance().stop();
            server.stop();
        }

        assertEquals("POST", server.last("/keepalive").method);
        assertEquals("hi", seen.get("game/notify"));
        assertTrue(banner.paintAd(canvas.getGraphics()));
        assertArrayEquals(new byte[] { 4, 5, 6 }, RmsCache.getInstance().readData("ksp/pushed"));
        assertEquals("2", RmsCache.getInstance().getEntry("ksp/pushed").getVersion());
        assertEquals("30", PlatformApp.getParam("qk-sendtime"));
    }
}
