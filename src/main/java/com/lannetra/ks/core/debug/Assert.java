/*
 * Throws a LuaException carrying message whenever a checked condition is false; a true condition
 * does nothing.
 */
package com.lannetra.ks.core.debug;

import com.lannetra.ks.core.vm.LuaException;

public final class Assert {
	/** Throws LuaException with the message when the condition is false. */
	public static void check(boolean condition, String message) {
		if (!condition) {
			throw new LuaException(message);
		}
	}
}
