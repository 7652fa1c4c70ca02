package com.lannetra.ks.core.resource;

import com.lannetra.net.event.NamedVector;

/**
 * Handles a named event.
 */
public interface EventHandler {

    /**
     * @return true if the event was consumed
     */
    boolean handle(String name, NamedVector args);
}
