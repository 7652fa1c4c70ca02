/*
 * Fetches a data blob once and caches it in the RMS store under qk/tpua. Nothing happens if that
 * key is already cached, or if the app parameter qk-tpuaurl is missing or blank. Otherwise a
 * single GET is sent with the phone model header. The body is stored only when the request
 * succeeds with a positive content length.
 */
package com.lannetra.launcher;

import com.lannetra.api.PlatformApp;
import com.lannetra.cache.RmsCache;
import com.lannetra.ks.core.bridge.LayoutHolder;
import com.lannetra.log.Logger;
import com.lannetra.net.http.BaseHttpConnection;
import com.lannetra.net.http.util.HttpStreams;

public final class TpuaUpdater {
    static {
        Logger.getLogger("UaUtil");
    }

    /**
     * 更新UA信息
     */
    public static void updateTpua() {
        if (!RmsCache.getInstance().isCached("qk/tpua")) {
            String tpuaUrl = PlatformApp.getParam("qk-tpuaurl");
            if (tpuaUrl == null || tpuaUrl.trim().length() == 0) {
                return;
            }
            BaseHttpConnection connection = null;
            byte[] tpuaData = null;
            try {
                // 准备http请求
                connection = (BaseHttpConnection) LayoutHolder.openHttpConnection(tpuaUrl, 3, true);
                connection.setHeader("qk-phonemodel", PlatformApp.getAttribute("qk-phonemodel"));
                connection.setRequestMethod("GET");
                connection.setHeader("content-type", "application/octet-stream");
                connection.disableRetry();
                // 执行传送
                int code = connection.send();
                // A send result of 1 or 200 counts as success. Any other code, or any exception,
                // leaves tpuaData null, so nothing is stored and the next call tries again.
                if (code == 1 || code == 200) {
                    long length = connection.getContentLength();
                    if (length > 0) {
                        tpuaData = HttpStreams.readFully(connection.openInputStream(), (int) length, null);
                    }
                }
            } catch (final Exception e) {
            } finally {
                if (connection != null)
                    try {
                        connection.close();
                    } catch (Exception e) {
                    }
            }
            // Storing happens after the connection is closed, and a failure here is ignored.
            try {
                if (tpuaData != null) {
                    RmsCache.getInstance().store("qk/tpua", tpuaData, "1");
                }
            } catch (Exception e) {
            }
        }
    }
}
