/*
 * A local HTTP game server on a loopback port picked by the system, for the platform's network
 * tests. One context takes every path: it records the request, then answers from a per-path table
 * set by answer(), or with 404. Tests read the shared request list to count polls or inspect
 * headers, while the server thread appends to it. install() points the platform at this server and
 * must run before a connection is created.
 */
package com.lannetra.net.http;

import com.lannetra.api.PlatformApp;
import com.lannetra.api.TestPlatform;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stand-in game server on 127.0.0.1 (a free port) for the platform's HTTP tests. Each path
 * answers with the headers and body given by {@link #answer}; every request is recorded.
 * {@link #install()} makes the platform talk to it: the app exists, the host URL points here, and
 * the network mode is direct (1), so the JAD's Enable-HttpProxy is not used.
 */
public final class LocalServer {

    /** One recorded request. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Headers headers;
        public final byte[] body;

        Request(String method, String path, Headers headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            return headers.getFirst(name);
        }
    }

    private final HttpServer server;
    /**
     * Maps a path to {header pairs, body}; concurrent because tests replace answers while the
     * server thread reads them.
     */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    public final List<Request> requests = new CopyOnWriteArrayList<>();

    public LocalServer() throws IOException {
        // Port 0 asks the system for a free port; backlog 0 uses the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The request is recorded before the answer lookup, so paths that get 404 are logged
            // too.
            requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestHeaders(),
                    readAll(exchange.getRequestBody())));
            Object[] answer = answers.get(path);
            if (answer == null) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String[] headers = (String[]) answer[0];
            byte[] body = (byte[]) answer[1];
            for (int i = 0; i < headers.length; i += 2)
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            // HttpServer takes 0 to mean chunked output of unknown length, so an empty body is
            // sent as -1.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
    }

    /** path answers HTTP 200 with qk-code 1, the given header pairs and body. */
    public void answer(String path, byte[] body, String... headerPairs) {
        // The default qk-code 1 comes first. A caller pair that also names qk-code, such as the
        // "x" given for /bad, is added after it, so both values are sent.
        String[] headers = new String[headerPairs.length + 2];
        headers[0] = "qk-code";
        headers[1] = "1";
        System.arraycopy(headerPairs, 0, headers, 2, headerPairs.length);
        answers.put(path, new Object[] { headers, body });
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The last request to path, or null. */
    public Request last(String path) {
        for (int i = requests.size() - 1; i >= 0; i--)
            if (requests.get(i).path.equals(path))
                return requests.get(i);
        return null;
    }

    public void install() throws Exception {
        TestPlatform.init();
        PlatformApp.putParam("Lannetra-Host-Url", baseUrl());
        // Direct mode 1, which HttpConnectionFactoryTest changes per round.
        HttpConnectionFactory.getInstance().setNetworkMode((byte) 1, false);
    }

    public void stop() {
        // Stops at once, with no delay for open exchanges.
        server.stop(0);
    }

    /**
     * Reads until end of stream in 4 KB chunks.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
        return out.toByteArray();
    }
}
