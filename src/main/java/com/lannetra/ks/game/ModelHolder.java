/*
 * Gives access to a ScriptValue model held by the implementer.
 */
package com.lannetra.ks.game;

import com.lannetra.ks.core.vm.ScriptValue;

public interface ModelHolder {

	public ScriptValue getModel();
	
}
