/*
 * Carries a script error message as an unchecked exception; the message is kept as given.
 */
package com.lannetra.ks.core.vm;

/**
 * A script error. Thrown from a JavaFunction it becomes a Lua error that pcall catches; an
 * unprotected LuaState.call throws it when the script fails.
 */
public class LuaException extends RuntimeException {
	public LuaException(String message) {
		super(message);
	}
}
