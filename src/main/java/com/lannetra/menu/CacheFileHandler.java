/*
 * Applies cache commands from "item/cachefile" events and registers itself when constructed. Each
 * Hashtable element names an op and a url. "save", matched case-insensitively, stores non-empty
 * byte[] data under url with version ver, but only when RmsCache reports that the version changed.
 * "del" removes entries by url prefix. Other ops and other element types are ignored, and handle
 * always returns true.
 */
package com.lannetra.menu;

import com.lannetra.cache.RmsCache;
import com.lannetra.ks.core.resource.EventHandler;
import com.lannetra.net.event.EventPoller;
import com.lannetra.net.event.NamedVector;

import java.util.Enumeration;
import java.util.Hashtable;

final class CacheFileHandler implements EventHandler {
    public CacheFileHandler() {
        EventPoller.registerHandler("item/cachefile", this);
    }
    
    @Override
    public final boolean handle(String name, NamedVector event) {
        Enumeration en = event.elements();
        while ( en.hasMoreElements() ) {
            Object obj = en.nextElement();
            if ( obj instanceof Hashtable ) {
                Hashtable ht = (Hashtable) obj;
                // The try sits inside the loop, so a failing element is skipped and the later ones
                // still run.
                try {
                    String op = NamedVector.getStringValue(ht, "op");
                    String url = NamedVector.getStringValue(ht, "url");
                    if ( "save".equalsIgnoreCase(op) ) {
                        Object dataObj = ht.get("data");
                        // Data that is missing or not a byte array becomes null, and nothing is
                        // saved.
                        byte[] data = dataObj instanceof byte[] ? (byte [] )dataObj : null;
                        String ver = NamedVector.getStringValue(ht, "ver");
                        if ( data != null && data.length != 0 ) {
                            if ( RmsCache.getInstance().isVersionChanged(url, ver) ) {
                                RmsCache.getInstance().saveData(url, data, ver);
                            }
                        }
                    } else if ( "del".equalsIgnoreCase(op) ) {
                        RmsCache.getInstance().removeByPrefix(url);
                    }
                } catch (Throwable ignore) {}
            }
        }
        return true;
    }
}
