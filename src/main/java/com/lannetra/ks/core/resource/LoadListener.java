package com.lannetra.ks.core.resource;

/**
 * Marks the listener of a runtime's loads.
 */
public interface LoadListener {
}
