/*
 * Runs script functions on one daemon java.util.Timer, created on the first schedule. Each run
 * holds the LuaState's lock, so it never overlaps other code locked on that state. Tasks are
 * listed per function, so cancel stops every schedule of one function at once. cancelAll also
 * discards the thread, and a later schedule starts a new one.
 */
package com.lannetra.ks.core.resource;

import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptFunction;
import com.lannetra.ks.core.vm.ScriptValue;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The timers of a script task: script functions run once or repeatedly on one background thread.
 */
public final class Timer {

    private java.util.Timer thread;

    // ScriptFunction -> Vector of its TimerTasks
    private final Hashtable tasks = new Hashtable();

    public final void schedule(LuaState state, ScriptValue owner, ScriptFunction fn, int delayMs) {
        schedule(state, owner, fn, delayMs, 0);
    }

    /**
     * Runs fn after delayMs, then every periodMs if periodMs is above 0.
     */
    public final synchronized void schedule(final LuaState state, ScriptValue owner, final ScriptFunction fn,
            int delayMs, int periodMs) {
        if (thread == null)
            thread = new java.util.Timer(true);
        TimerTask task = new TimerTask() {
            public void run() {
                try {
                    synchronized (state) {
                        state.call(fn, null, null, null);
                    }
                } catch (RuntimeException e) {
                    // Catching here keeps the exception from reaching the timer thread, which
                    // would otherwise stop running every task.
                    e.printStackTrace();
                }
            }
        };
        Vector list = (Vector) tasks.get(fn);
        if (list == null) {
            list = new Vector();
            tasks.put(fn, list);
        }
        list.addElement(task);
        // Negative delays are raised to 0 because java.util.Timer rejects them; the period is used
        // only when positive, which the timer also requires.
        if (periodMs > 0)
            thread.schedule(task, Math.max(0, delayMs), periodMs);
        else
            thread.schedule(task, Math.max(0, delayMs));
    }

    /**
     * Cancels the tasks of fn.
     */
    public final synchronized void cancel(LuaState state, ScriptValue owner, ScriptFunction fn) {
        Vector list = (Vector) tasks.remove(fn);
        if (list != null) {
            for (Enumeration e = list.elements(); e.hasMoreElements();)
                ((TimerTask) e.nextElement()).cancel();
        }
    }

    /**
     * Cancels every task and stops the thread.
     */
    public final synchronized void cancelAll() {
        tasks.clear();
        if (thread != null) {
            thread.cancel();
            thread = null;
        }
    }
}
