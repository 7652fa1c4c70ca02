/*
 * Checks how ResourceManager loads script packages. It covers zipped and bare package streams from
 * the RMS cache, and downloads from a loopback HTTP server that answers with a qk-code header. It
 * also covers a failed download followed by a good one, and a corrupt cached package that must
 * fail without hanging. files supplies a two-file package, and read pulls an exact byte count from
 * an opened stream.
 */
package com.lannetra.ks.core.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.game.AppTestRunner;
import com.lannetra.cache.RmsCache;
import com.lannetra.ks.game.ScriptTestSupport;
import com.lannetra.net.http.HttpConnectionFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ResourceManagerTest {

    /**
     * LinkedHashMap keeps insertion order, which fixes the order of names and data in the package
     * stream.
     */
    private static Map<String, byte[]> files() {
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        files.put("main.ks", ScriptTestSupport.script("x = 1"));
        files.put("data.bin", new byte[] { 1, 2, 3 });
        return files;
    }

    private static byte[] read(InputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        // readFully throws EOFException if the stream holds fewer than n bytes, so a short entry
        // fails the test.
        new DataInputStream(in).readFully(b);
        return b;
    }

    @Test
    public void loadsZippedPackageFromCache() throws Exception {
        // The ZIP form is stored under a URL with no scheme, so load finds it in the cache without
        // a network request.
        ScriptTestSupport.cachePackage("test/rm-zip.ksp", files());
        ResourceManager rm = new ResourceManager("test/rm-zip.ksp");

        assertTrue(rm.load("test/rm-zip.ksp"));

        // Reading exactly five bytes matches the length of the script text x = 1.
        assertEquals("x = 1", new String(read(rm.openStream("main.ks"), 5), "UTF-8"));
        assertEquals(3, read(rm.openStream("data.bin"), 3)[2]);
    }

    @Test
    public void loadsBarePackageFromCache() throws Exception {
        ScriptTestSupport.initPlatform();
        // Saves the raw package stream without the ZIP wrapper, so load is shown to accept both
        // forms.
        RmsCache.getInstance().saveData("test/rm-bare.ksp", ScriptTestSupport.packageStream(files()), "1");
        ResourceManager rm = new ResourceManager("test/rm-bare.ksp");

        assertTrue(rm.load("test/rm-bare.ksp"));

        // Index 1 of data.bin is 2, which shows the bare stream's data offsets line up after its
        // header.
        assertEquals(2, read(rm.openStream("data.bin"), 3)[1]);
    }

    /**
     * A loopback server: a name in bodies gets the platform's success answer with that body,
     * anything else the unknown qk-code 3.
     */
    private static HttpServer serve(final Map<String, byte[]> bodies) throws Exception {
        ScriptTestSupport.initPlatform();
        // direct mode: the JAD's WAP gateway (the stand-in server's port) is not asked
        HttpConnectionFactory.getInstance().setNetworkMode((byte) 1, false);
        // Port 0 lets the system pick a free port; base reads it back from the server's address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request path without its leading slash is the key, so /ok.bin looks up ok.bin.
            byte[] body = bodies.get(exchange.getRequestURI().getPath().substring(1));
            // Every reply has HTTP status 200; only the qk-code header separates success from the
            // unknown code, so load has to judge by the header, not the status.
            exchange.getResponseHeaders().add("qk-code", body != null ? "1" : "3");
            if (body == null)
                body = new byte[] { 7 };
            // The exact content length is sent before the body, and closing the stream ends the
            // exchange.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        return server;
    }

    private static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void unknownServerCodeFailsTheLoad() throws Exception {
        Map<String, byte[]> bodies = new LinkedHashMap<String, byte[]>();
        bodies.put("ok.bin", new byte[] { 7 });
        HttpServer server = serve(bodies);
        try {
            ResourceManager rm = new ResourceManager(base(server) + "game.ksp");
            // A code-1 reply lets this load succeed, which is the baseline for the failure below.
            assertTrue(rm.load(base(server) + "ok.bin"));

            // game.ksp is not in bodies, so the server answers with code 3 and load returns false.
            assertFalse(rm.load(base(server) + "game.ksp"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedDownloadLeavesLaterFetchesWorking() throws Exception {
        Map<String, byte[]> bodies = new LinkedHashMap<String, byte[]>();
        // one byte is no package, so every try of broken.ksp fails
        bodies.put("broken.ksp", new byte[] { 7 });
        bodies.put("game.ksp", ScriptTestSupport.buildPackage(files()));
        HttpServer server = serve(bodies);
        try {
            ResourceManager rm = new ResourceManager(base(server) + "game.ksp");
            // Every attempt gets the same one-byte body, so load must give up and return false.
            assertFalse(rm.load(base(server) + "broken.ksp"));

            // A later load on the same ResourceManager still works, so the failed download left
            // nothing that blocks it.
            assertTrue(rm.load(base(server) + "game.ksp"));
            assertEquals(3, read(rm.openStream("data.bin"), 3)[2]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void corruptCachedPackageFailsTheLoad() throws Exception {
        ScriptTestSupport.initPlatform();
        // a "qk_" entry outlives clearTemporary, so each try reads the same byte again
        RmsCache.getInstance().saveData("qk_broken.ksp", new byte[] { 7 }, "1");
        final ResourceManager rm = new ResourceManager("qk_broken.ksp");
        // Starts as true, so the assertion fails if load never returns; an exception also leaves
        // it true.
        final boolean[] loaded = { true };
        // Runs the load on its own daemon thread so a load that keeps retrying cannot hang the
        // run; join waits at most 10 seconds.
        Thread load = new Thread(() -> {
            try {
                loaded[0] = rm.load("qk_broken.ksp");
            } catch (Exception e) {
            }
        });
        load.setDaemon(true);
        load.start();
        load.join(10000);

        // The thread must have finished, which means load stopped retrying on the corrupt entry,
        // and it must have returned false.
        assertFalse(load.isAlive());
        assertFalse(loaded[0]);
    }
}
