/*
 * Holds one object that can be swapped later, so any code keeping the holder sees the newest
 * value.
 */
package com.lannetra.ks.core.resource;

/**
 * A mutable box, used for the Graphics a script draws on.
 */
public final class ValueHolder {

    private Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }

    public final Object getValue() {
        return value;
    }

    /**
     * Replaces the held value; any object is accepted, null included.
     */
    public final void setGraphics(Object value) {
        this.value = value;
    }
}
