/*
 * Adapts a script function to WidgetListener, calling it with the action code as a number and
 * returning true only when the function returns Boolean true.
 */
package com.lannetra.ks.core.bridge;

import com.lannetra.d.ui.Widget;
import com.lannetra.d.ui.WidgetListener;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptFunction;

final class ScriptActionListener implements WidgetListener {

	private ScriptFunction function;
	private CallContext context;

	ScriptActionListener(CallContext context, ScriptFunction scriptFunction) {
		this.context = context;
		this.function = scriptFunction;
	}

	@Override
	public boolean handleAction(Widget em, int code) {
		// only action code 4 is forwarded to the script function
		if (code == 4) {
			// Locks the shared LuaState so the call does not interleave with other code
			// synchronized on it; a non-Boolean result, including nil, counts as false.
			synchronized (context.state) {
				Object r = context.state.call(function,
						LuaState.toNumber(code), null, null);
				if (r instanceof Boolean) {
					return ((Boolean) r).booleanValue();
				}
			}
		}
		return false;
	}
}
