/*
 * Starts a JDK HttpServer on the loopback interface and runs a script that fetches its /ping URL
 * asynchronously, then checks the body and status handed to the script's closure and that the
 * request used GET. The URL with the server's port reaches the script as a start parameter, and
 * the test polls the script globals because the reply arrives later.
 */
package com.lannetra.ks.core.lib;

import static org.junit.Assert.assertEquals;

import com.game.AppTestRunner;
import com.lannetra.ks.game.ScriptActivity;
import com.lannetra.ks.game.ScriptTestSupport;
import com.lannetra.net.http.HttpConnectionFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class HttpLibTest {

    @Test
    public void asynGetHandsCodeAndBodyToTheClosure() throws Exception {
        final String[] method = new String[1];
        // Port 0 lets the system choose a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ping", exchange -> {
            method[0] = exchange.getRequestMethod();
            byte[] body = "pong".getBytes(StandardCharsets.UTF_8);
            // the platform's success answer: HTTP 200 with qk-code 1
            exchange.getResponseHeaders().add("qk-code", "1");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        try {
            ScriptTestSupport.initPlatform();
            // direct mode: the JAD's WAP gateway (the stand-in server's port) is not asked
            HttpConnectionFactory.getInstance().setNetworkMode((byte) 1, false);
            Map<String, String> params = new LinkedHashMap<>();
            params.put("pingUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/ping");
            final ScriptActivity task = ScriptTestSupport.start("test/http.ksp",
                    ScriptTestSupport.files(getClass(), "http_main.ks", "main.ks"), params);
            // Waits up to 30 seconds for the closure to set body.
            ScriptTestSupport.await(() -> ScriptTestSupport.global(task, "body") != null, 30000);
            assertEquals("pong", ScriptTestSupport.global(task, "body"));
            // status is 1 although the HTTP code is 200, so it comes from the qk-code header.
            assertEquals(Double.valueOf(1), ScriptTestSupport.global(task, "status"));
            assertEquals("GET", method[0]);
        } finally {
            // stop(0) stops at once, and sits in finally so a failing test does not leave the
            // server running.
            server.stop(0);
        }
    }
}
