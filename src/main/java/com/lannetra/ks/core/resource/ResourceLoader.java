package com.lannetra.ks.core.resource;

import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;

import java.util.Hashtable;

/**
 * The host of a script runtime: makes the libraries scripts name, and runs the commands the
 * runtime hands over.
 */
public interface ResourceLoader {

    /** The library called name, or null if there is none. */
    ScriptValue createObject(LuaState state, String name);

    /** Runs command (exit, asynCall, httptask, ...) with its data. */
    void handleCommand(String command, Hashtable data);
}
