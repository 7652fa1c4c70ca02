/*
 * Holds the VM, enumeration and view cache for one script iterator; EnumerationFunctions reads the
 * package-private fields directly.
 */
package com.lannetra.ks.core.bindings;

import com.lannetra.ks.core.vm.LuaState;

import java.util.Enumeration;

public final class EnumerationState {

	LuaState vm;
	Enumeration enumeration;
	NativeObjectCache cache;
	public EnumerationState(LuaState vm,
			Enumeration enumeration,
			NativeObjectCache cache) {
		this.vm = vm;
		this.enumeration = enumeration;
		this.cache = cache;
	}
}
