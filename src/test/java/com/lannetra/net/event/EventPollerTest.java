/*
 * Runs EventPoller against LocalServer's /keepalive and steers it by changing the answer between
 * phases. The first phase checks that an event in the body is handed to its registered handler.
 * The middle phases check that a missing or unreadable qk-event keeps polling at its interval. The
 * last phase checks that stop() during a request ends polling and leaves no connection open. Poll
 * counts come from the server's request log, and each phase waits or samples for a fixed span.
 */
package com.lannetra.net.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.game.AppTestRunner;
import com.lannetra.net.http.HttpConnectionFactory;
import com.lannetra.net.http.LocalServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class EventPollerTest {

    private final LocalServer server = new LocalServer();

    /**
     * Declares Exception because creating the LocalServer field binds a socket.
     */
    public EventPollerTest() throws Exception {
    }

    @After
    public void tearDown() {
        // The poller is stopped before the server, so its thread is not left polling a closed
        // port.
        EventPoller.getInstance().stop();
        server.stop();
    }

    /**
     * Counts every recorded request to /keepalive so far.
     */
    private int polls() {
        int n = 0;
        for (LocalServer.Request r : server.requests)
            n += r.path.equals("/keepalive") ? 1 : 0;
        return n;
    }

    /**
     * Fails with the current count if fewer than n polls have arrived when timeoutMs runs out,
     * checking every 50 ms.
     */
    private void awaitPolls(int n, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (polls() < n) {
            assertTrue("polls: " + polls() + " of " + n, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Without qk-sendtime the events are still handed out; a response without qk-event or with a
     * bad one frees its connection and the next poll waits its interval; a stop() made while a
     * request runs ends the polling.
     */
    @Test
    public void pollsDispatchesAndStops() throws Exception {
        server.install();
        List<String> handled = new CopyOnWriteArrayList<>();
        EventPoller.registerHandler("item/advertise", (name, args) -> handled.add(name));
        // The root table holds item, then advertise, and the handler sees the event name
        // "item/advertise"; qk-event 1 marks the body as carrying events.
        server.answer("/keepalive", BerWriter.table("root", BerWriter.table("item",
                BerWriter.table("advertise", BerWriter.str("txt", "hi")))), "qk-event", "1");
        EventPoller.getInstance().start("1");
        long end = System.currentTimeMillis() + 5000;
        while (handled.isEmpty()) {
            assertTrue("no event handed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        assertEquals("item/advertise", handled.get(0));

        // An empty body with no qk-event must not stop polling: at least two more polls must come
        // within 6 s.
        server.answer("/keepalive", new byte[0]);
        int n = polls();
        awaitPolls(n + 2, 6000);

        // With the unreadable qk-event "x", fewer than 6 polls in 3 s shows the next poll still
        // waits its interval instead of following at once.
        server.answer("/keepalive", new byte[0], "qk-event", "x");
        n = polls();
        Thread.sleep(3000);
        assertTrue("polls in 3 s: " + (polls() - n), polls() - n < 6);

        server.answer("/keepalive", new byte[0], "qk-event", "0");
        // While this thread holds the factory monitor, the response that is in flight cannot
        // complete, so stop() is sure to run during a request.
        synchronized (HttpConnectionFactory.getInstance()) {
            // the response waits on this monitor (markOnline) until stop() has run
            awaitPolls(polls() + 1, 5000);
            EventPoller.getInstance().stop();
        }
        // No poll arrives in the following 3 s, and the factory holds no connections.
        n = polls();
        Thread.sleep(3000);
        assertEquals(n, polls());
        assertEquals(0, HttpConnectionFactory.getInstance().getConnectionCount());
    }
}
