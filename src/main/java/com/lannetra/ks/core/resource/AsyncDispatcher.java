/*
 * Keeps one process-wide table of event handlers by name and delivers events either synchronously
 * through dispatch or through enqueue. enqueue and run share the queue and worker under the
 * instance's lock. run takes events first in, first out, and it clears worker in the same locked
 * block in which it finds the queue empty. An event added afterwards therefore always starts a new
 * thread, and no event is left waiting.
 */
package com.lannetra.ks.core.resource;

import com.lannetra.net.event.NamedVector;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The table of named event handlers. Events are dispatched at once, or queued and dispatched by
 * one worker thread.
 */
public final class AsyncDispatcher implements Runnable {

    private static final AsyncDispatcher instance = new AsyncDispatcher();

    private final Hashtable handlers = new Hashtable();
    private final Vector queue = new Vector();
    private Thread worker;

    private AsyncDispatcher() {
    }

    public static AsyncDispatcher getInstance() {
        return instance;
    }

    /**
     * @return the handler that name had before, or null
     */
    public final EventHandler registerHandler(String name, EventHandler handler) {
        // Registering a name again replaces its handler; Hashtable rejects a null name or handler
        // with a NullPointerException.
        return (EventHandler) handlers.put(name, handler);
    }

    public final void unregisterHandler(String name) {
        handlers.remove(name);
    }

    /**
     * Hands the event to the handler of name on this thread.
     *
     * @return the handler's result, or false if name has none
     */
    public final boolean dispatch(String name, NamedVector args) {
        EventHandler handler = (EventHandler) handlers.get(name);
        return handler != null && handler.handle(name, args);
    }

    /**
     * Queues the event for the worker thread.
     */
    public final synchronized void enqueue(String name, NamedVector args) {
        queue.addElement(new Object[] { name, args });
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
    }

    @Override
    public final void run() {
        while (true) {
            Object[] item;
            synchronized (this) {
                if (queue.isEmpty()) {
                    worker = null;
                    return;
                }
                item = (Object[]) queue.firstElement();
                queue.removeElementAt(0);
            }
            // Handlers run outside the lock, so enqueue is not blocked meanwhile. A
            // RuntimeException is printed, and the remaining events still get dispatched.
            try {
                dispatch((String) item[0], (NamedVector) item[1]);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
