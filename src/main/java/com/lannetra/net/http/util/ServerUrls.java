/*
 * Picks the URL the hall package is fetched from, trying a login parameter, then an app attribute,
 * then a path resolved against the host parameter.
 */
package com.lannetra.net.http.util;

import com.lannetra.api.PlatformApp;

/**
 * URLs of the platform's server.
 */
public final class ServerUrls {

    private ServerUrls() {
    }

    /**
     * The hall package URL: param qk-index from the login response, else a non-blank Debug-URL
     * attribute, else host + "ksp/down/hall".
     */
    public static String getHallUrl() {
        String index = PlatformApp.getParam("qk-index");
        // Trimming only decides whether the value is blank; the value returned keeps any
        // surrounding whitespace.
        if (index != null && index.trim().length() != 0) {
            return index;
        }
        String debugUrl = PlatformApp.getAttribute("Debug-URL");
        if (debugUrl != null && debugUrl.trim().length() != 0) {
            return debugUrl;
        }
        return HttpStreams.resolveUrl(PlatformApp.getParam("Lannetra-Host-Url"), "ksp/down/hall");
    }
}
