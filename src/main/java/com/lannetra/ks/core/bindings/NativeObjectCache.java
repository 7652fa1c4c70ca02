/*
 * Operations that pair native objects with the script values that wrap them.
 */
package com.lannetra.ks.core.bindings;

import com.lannetra.ks.core.vm.ScriptValue;

public interface NativeObjectCache {
	public ScriptValue getValue(Object instance);
	
	public void addValue(ScriptValue instance);
	
	public void putValue(Object instance, ScriptValue script_value);
}
