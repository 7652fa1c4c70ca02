package com.lannetra.ks.core.lib;

import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;

import java.util.Vector;

/*
 * Collects the values stored under one key; a single value stays as it is,
 * several become an array table.
 */
final class ValueSlot {
	ValueSlot(Object value) {
		addValue(value);
	}

	/**
	 * Values keep insertion order; {a, b} becomes {[1]=a, [2]=b}.
	 */
	final Object toValue() {
		Object localObject;
		if (this.values.size() == 1) {
			localObject = this.values.firstElement();
			return localObject;
		}
		ScriptValue localTable = new ScriptValue();
		for (int i = 0;; i++) {
			// When the loop ends, the filled table is what gets returned.
			localObject = localTable;
			if (i >= this.values.size())
				break;
			Double localIndex = LuaState.toNumber((long) (i + 1));
			localObject = this.values.elementAt(i);
			localTable.put(localIndex, localObject);
		}
		return localObject;
	}

	final void addValue(Object value) {
		this.values.addElement(value);
	}

	private Vector values = new Vector();
}
