/*
 * Gives Java raw access to one LuaTable, converting keys and values through LuaState.toLua and
 * toJava. Equality and hashing follow the table's identity, so two wrappers of one table behave as
 * the same key in Java collections.
 */
package com.lannetra.ks.core.vm;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.Varargs;

/**
 * A script table. One ScriptValue stands for one table, so a table keeps its Java identity each
 * time it crosses from the script to Java.
 */
public final class ScriptValue {
	final LuaTable table;

	public ScriptValue() {
		this(new LuaTable());
	}

	ScriptValue(LuaTable table) {
		this.table = table;
	}

	/** A raw read; nil gives null, numbers come back as Double. */
	public Object get(Object key) {
		// A null key gives null without touching the table. The read is raw, so __index is
		// skipped: reading the globals this way does not trigger loading of library names the
		// script has not used yet.
		return key == null ? null : LuaState.toJava(table.rawget(LuaState.toLua(key)));
	}

	/** A raw write; a null value removes the entry. */
	public void put(Object key, Object value) {
		// Setting a value to nil is how Lua removes an entry.
		table.rawset(LuaState.toLua(key), LuaState.toLua(value));
	}

	/** The key after the given one, starting from null; null at the end. */
	public Object next(Object key) {
		// Only the key is returned, and the order is the table's own. Reading a value needs a
		// separate get.
		Varargs n = table.next(LuaState.toLua(key));
		return LuaState.toJava(n.arg1());
	}

	/** The Lua # border. */
	public int length() {
		// With holes in the sequence, # may return any border.
		return table.length();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ScriptValue && ((ScriptValue) o).table == table;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(table);
	}
}
