package com.lannetra.ks.core.resource;

/**
 * Marks the listener of a runtime's errors.
 */
public interface ErrorListener {
}
