/*
 * Wraps a LuaJ function value so that equals and hashCode compare the wrapped function by
 * identity.
 */
package com.lannetra.ks.core.vm;

import org.luaj.vm2.LuaValue;

/**
 * A function defined by a script. Equal handles wrap the same function.
 */
public final class ScriptFunction {
	final LuaValue function;

	ScriptFunction(LuaValue function) {
		this.function = function;
	}

	@Override
	public boolean equals(Object o) {
		// Reference equality on the LuaValue, matched by the identity hash below.
		return o instanceof ScriptFunction && ((ScriptFunction) o).function == function;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(function);
	}
}
