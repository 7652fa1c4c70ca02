/*
 * Empty marker object that PropertyMap stores for type-3 entries, whose char value is discarded.
 */
package com.lannetra.launcher;

/**
 * Placeholder value stored for char entries.
 */
final class Placeholder {
    public Placeholder() {
    }
}
