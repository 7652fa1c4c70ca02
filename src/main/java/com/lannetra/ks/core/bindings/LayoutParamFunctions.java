/*
 * Builds plain script tables describing layout sizes; it registers no callable functions, so
 * invoke pushes nothing.
 */
package com.lannetra.ks.core.bindings;

import com.lannetra.ks.core.lib.LibBase;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.ui.widget.Size;

public final class LayoutParamFunctions extends LibBase {

	private static final String[] sizeNames = {
		"width",
		"height",
		"MATCH_PARENT",
		"FILL_PARENT",
		"WRAP_CONTENT"
	};
	/**
	 * create from a size
	 */
	public static ScriptValue createFromNative(Size size) {
		// Parallel to sizeNames: width and height come from the Size, then -1 for both
		// parent-matching constants and -2 for WRAP_CONTENT.
		int[] values = {
			size.width,  size.height, -1 , -1, -2
		};
		ScriptValue table = new ScriptValue();
		for (int i = 0; i < sizeNames.length; i++) {
			table.put(sizeNames[i], LuaState.toNumber(values[i]));
		}
		// Keeps the Size reachable from the table for code that looks up __native_instance.
		table.put("__native_instance", size);
		return table;
	}
	/**
	 * create default
	 */
	public static ScriptValue createDefault(LuaState luaState) {
		ScriptValue l_layout = new ScriptValue();
		l_layout.put("MATCH_PARENT", LuaState.toNumber((long) -1));
		l_layout.put("FILL_PARENT", LuaState.toNumber((long) -1));
		l_layout.put("WRAP_CONTENT", LuaState.toNumber((long) -2));

		// Publishes the constants as the global LayoutParam, so scripts read
		// LayoutParam.WRAP_CONTENT as -2.
		luaState.getGlobals().put("LayoutParam",l_layout);
		return l_layout;
	}

	@Override
	public final int invoke(CallContext info, int nArgs) {
		return 0;
	}
}
