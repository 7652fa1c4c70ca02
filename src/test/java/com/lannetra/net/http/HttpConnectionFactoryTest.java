/*
 * Checks how HttpConnectionFactory spends retries when requests fail because LocalServer answers
 * /bad with a qk-code that is not a number. The network mode set before each round decides how
 * many tries go out and which qk-netmode header each carries. Every request is read back from the
 * server log.
 */
package com.lannetra.net.http;

import static org.junit.Assert.assertEquals;

import com.game.AppTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class HttpConnectionFactoryTest {

    private final LocalServer server = new LocalServer();

    public HttpConnectionFactoryTest() throws Exception {
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Sends one request to path (on "/bad" every try fails: its qk-code is not a number). */
    private void send(String path) throws Exception {
        // The path loses its leading slash because baseUrl already ends with one; each failing
        // send below makes three requests.
        BaseHttpConnection c = HttpConnectionFactory.getInstance().createConnection(server.baseUrl() + path.substring(1), 3);
        c.setHeader("qk-netmode", "net");
        c.send();
        c.close();
    }

    /** The qk-netmode of each request to "/bad". */
    private List<String> badModes() {
        List<String> modes = new ArrayList<>();
        for (LocalServer.Request r : server.requests)
            if (r.path.equals("/bad"))
                modes.add(r.header("qk-netmode"));
        return modes;
    }

    /**
     * Online in a chosen mode (Wi-Fi, 12), used-up retries come back after the next success; in
     * direct mode (1) the used-up retries' try that sets the mode to WAP goes out as WAP.
     */
    @Test
    public void usedUpRetries() throws Exception {
        server.install();
        HttpConnectionFactory factory = HttpConnectionFactory.getInstance();
        server.answer("/ok", new byte[0]);
        server.answer("/bad", new byte[0], "qk-code", "x");
        factory.setNetworkMode((byte) 12, false);
        send("/ok");
        send("/bad");
        // One failing send makes three tries in mode 12.
        assertEquals(3, badModes().size());
        send("/ok");
        send("/bad");
        // The /ok success in between restores the retries, so the second /bad makes three more.
        assertEquals(6, badModes().size());

        // Mode 1 is direct, the mode install() sets.
        factory.setNetworkMode((byte) 1, false);
        send("/ok");
        send("/bad");
        // 3 tries direct, then mode 0 (WAP), then the offline retries: 1 (direct), 0 (WAP)
        assertEquals("[net, net, net, wap, net, wap]", badModes().subList(6, badModes().size()).toString());
    }
}
