/*
 * Lets the script's OnMeasure function take over measuring. It is looked up on each call and
 * called with the runtime and the size limits as script numbers. Only a second return value of
 * Boolean true skips the view's own measure.
 */
package com.lannetra.ui.widget;

import com.lannetra.ks.core.resource.ScriptRunner;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptFunction;
import com.lannetra.ks.core.vm.ScriptValue;

public final class MeasureHandler {
	private ScriptValue runtime;
	private ScriptRunner executor;
	private Object[] measureArgs;

	public MeasureHandler(ScriptValue runtime, ScriptRunner executor) {
		this.runtime = runtime;
		this.executor = executor;
	}

	public final boolean onMeasure(int width, int height) {
		ScriptFunction method = (ScriptFunction) runtime.get("OnMeasure");
		if (method != null) {
			// The argument array is built once; later calls only replace the width and height
			// slots.
			if (measureArgs == null) {
				measureArgs = new Object[] { runtime, LuaState.toNumber(width), LuaState.toNumber(height) };
			} else {
				measureArgs[1] = LuaState.toNumber(width);
				measureArgs[2] = LuaState.toNumber(height);
			}
			Object[] rets = executor.call(method, measureArgs);
			if (rets != null && rets.length > 1 && rets[1] != null) {
				Object ret = rets[1];
				if (ret instanceof Boolean)
					return ((Boolean) ret).booleanValue();
			}
		}
		return false;
	}
}
