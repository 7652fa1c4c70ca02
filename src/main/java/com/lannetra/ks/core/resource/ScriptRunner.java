package com.lannetra.ks.core.resource;

import com.lannetra.ks.core.vm.ScriptFunction;

/**
 * Runs script functions for a view.
 */
public interface ScriptRunner {

    /** Calls func in protected mode: {TRUE, results...} or {FALSE, message}. */
    Object[] call(ScriptFunction func, Object[] args);

    /** Calls func and drops the results. */
    void callVoid(ScriptFunction func, Object[] args);
}
