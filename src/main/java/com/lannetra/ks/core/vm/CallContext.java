/*
 * Holds the arguments of one JavaFunction call and collects the values it pushes. Adapter then
 * reads back the last N pushed values, where N is the number the function returned.
 */
package com.lannetra.ks.core.vm;

import java.util.Vector;

/**
 * One call of a JavaFunction. A new one is made for every call, so callers may keep it and read
 * state later.
 */
public final class CallContext {
	/** The state whose call is running. */
	public final LuaState state;
	private final Object[] args;
	private final Vector results = new Vector();

	CallContext(LuaState state, Object[] args) {
		this.state = state;
		this.args = args;
	}

	/** The argument at a 0-based index, or null past the end. */
	public Object get(int index) {
		// Negative and out-of-range indexes give null, the same as a nil argument.
		return index >= 0 && index < args.length ? args[index] : null;
	}

	/** Appends a result and returns 1. */
	public int push(Object value) {
		results.addElement(value);
		// Returning 1 lets a function end with return context.push(x).
		return 1;
	}

	/**
	 * Takes the last count pushed values in push order. If a, b and c were pushed and count is 2,
	 * the result is {b, c}. A count above the size is clamped, and a negative count gives an empty
	 * array.
	 */
	Object[] results(int count) {
		int size = results.size();
		if (count > size) {
			count = size;
		}
		Object[] out = new Object[count < 0 ? 0 : count];
		for (int i = 0; i < out.length; i++) {
			out[i] = results.elementAt(size - out.length + i);
		}
		return out;
	}
}
