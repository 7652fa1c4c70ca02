/*
 * Passes pointer events to the script's OnTouch function, which is looked up on each call. The
 * result is true only when its second return value is Boolean true, which makes
 * BaseView2.dispatchTouch skip its own press and release handling.
 */
package com.lannetra.ui.widget;

import com.lannetra.ks.core.bridge.PointerEventBinding;
import com.lannetra.ks.core.resource.ScriptRunner;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptFunction;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.d.entity.Position;

public final class TouchHandler {
	private LuaState context;
	private ScriptValue runtime;
	private ScriptRunner executor;
	private Position touchEvent;
	private Object[] touchArgs;

	public TouchHandler(LuaState context, ScriptValue runtime, ScriptRunner executor) {
		this.context = context;
		this.runtime = runtime;
		this.executor = executor;
	}

	public final boolean onTouch(Position e) {
		ScriptFunction method = (ScriptFunction) runtime.get("OnTouch");
		if (method != null) {
			// The first Position passed becomes the shared event object, and later events are
			// copied into it, so the binding built once below keeps seeing current data.
			if (touchEvent == null)
				touchEvent = e;
			else
				e.copyTo(touchEvent);
			if (touchArgs == null) {
				touchArgs = new Object[] { runtime, PointerEventBinding.create(context, touchEvent) };
			}
			Object[] rets = executor.call(method, touchArgs);
			if (rets != null && rets.length > 1 && rets[1] != null) {
				Object ret = rets[1];
				if (ret instanceof Boolean)
					return ((Boolean) ret).booleanValue();
			}
		}
		return false;
	}
}
