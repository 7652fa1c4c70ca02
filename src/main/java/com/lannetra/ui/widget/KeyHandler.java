/*
 * Passes key events to the script's OnKey function, which is looked up on every call; without one
 * the result is false. The first Entity passed is kept as the event bound for the script, and
 * later keys are copied into it, so the binding and argument array are built once and reused. The
 * result is true only when the script's second return value is Boolean true, which lets
 * BaseView2.dispatchKey skip its own handling.
 */
package com.lannetra.ui.widget;

import com.lannetra.ks.core.bridge.KeyEventBinding;
import com.lannetra.ks.core.resource.ScriptRunner;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptFunction;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.d.entity.Entity;

public final class KeyHandler {
	private LuaState context;
	private ScriptValue runtime;
	private ScriptRunner executor;
	private Entity keyEvent;
	private Object[] keyArgs;

	public KeyHandler(LuaState context, ScriptValue runtime, ScriptRunner executor) {
		this.context = context;
		this.runtime = runtime;
		this.executor = executor;
	}

	public final boolean onKey(Entity key) {
		ScriptFunction method = (ScriptFunction) runtime.get("OnKey");
		if (method != null) {
			if (keyEvent == null)
				keyEvent = key;
			else
				key.copyTo(keyEvent);
			if (keyArgs == null) {
				keyArgs = new Object[] { runtime, KeyEventBinding.create(context, keyEvent) };
			}
			Object[] rets = executor.call(method, keyArgs);
			if (rets != null && rets.length > 1 && rets[1] != null) {
				Object ret = rets[1];
				if (ret instanceof Boolean)
					return ((Boolean) ret).booleanValue();
			}
		}
		return false;
	}
}
