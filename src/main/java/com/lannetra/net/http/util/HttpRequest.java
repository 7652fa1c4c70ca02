/*
 * Runs one GET through the shared connection factory and keeps the connection. The accessors and
 * openInputStream therefore need request to have run first, and close to come last. getGamePrefix
 * builds the game package URL from a platform parameter.
 */
package com.lannetra.net.http.util;

import com.lannetra.api.PlatformApp;
import com.lannetra.net.http.BaseHttpConnection;
import com.lannetra.net.http.HttpConnectionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * One GET request through the connection factory.
 */
public final class HttpRequest {

    private BaseHttpConnection connection;

    /**
     * Sends a GET with the given request headers and copies the response headers into respHdr.
     * Returns the send code (1 or 200 = OK, 2 = error with qk-error; Integer.MIN_VALUE = no
     * response).
     */
    public int request(String url, Hashtable reqHdr, Hashtable respHdr) throws IOException {
        // The connection is kept so the accessors below can read the response.
        connection = HttpConnectionFactory.getInstance().createConnection(url, 3);
        connection.setRequestMethod("GET");
        HttpStreams.writeHeaders(connection, reqHdr);
        int code = connection.send();
        // Response headers are copied only when the connection reports it was sent.
        if (connection.isSent()) {
            HttpStreams.readHeaders(connection, respHdr, false);
        }
        return code;
    }

    public long getContentLength() {
        // Needs request to have run first; after close the connection is null.
        return connection.getContentLength();
    }

    public String getHeader(String key) throws IOException {
        return connection.getHeader(key);
    }

    public InputStream openInputStream() throws IOException {
        return connection.openInputStream();
    }

    public void close() {
        // Safe to call more than once; the second call does nothing.
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * URL prefix of the game packages; a game URL is this prefix + "/" + game id.
     */
    public static String getGamePrefix() {
        // The base comes from the platform parameter; for example, base "B/" gives "B/game".
        return HttpStreams.resolveUrl(PlatformApp.getParam("Lannetra-Host-Url"), "game");
    }
}
