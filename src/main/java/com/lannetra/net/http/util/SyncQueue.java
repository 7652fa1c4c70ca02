/*
 * First-in-first-out queue of objects shared between threads. put appends an item and wakes one
 * waiting thread; take removes the oldest item and blocks once when the queue is empty.
 */
package com.lannetra.net.http.util;

import com.lannetra.log.Logger;

import java.util.Vector;

public final class SyncQueue {

    private final Vector items = new Vector();

    static {
        Logger.getLogger("Queue");
    }

    public final synchronized Object take() {
        // The wait happens only once. If the thread wakes by interruption or finds no item, take
        // returns null instead of waiting again, so callers must handle null.
        if (this.items.isEmpty()) {
            try {
                wait();
            } catch (final InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        Object result = null;
        if (!this.items.isEmpty()) {
            result = this.items.elementAt(0);
            this.items.removeElementAt(0);
        }
        return result;
    }

    public final synchronized void put(final Object object) {
        this.items.addElement(object);
        notify();
    }

    public final int size() {
        return items.size();
    }

    public final boolean contains(final Object object) {
        if (object == null) {
            return false;
        }
        boolean result = false;
        Object candidate;
        // Searches from the newest item back to the oldest using equals; a null argument is never
        // found.
        for (int i = this.items.size() - 1; i >= 0; i--) {
            candidate = this.items.elementAt(i);
            if (object.equals(candidate)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public final void clear() {
        this.items.removeAllElements();
    }
}
