/*
 * Adapts a script function to EntityFilter: each accept wraps the entity in a fresh
 * KeyEventBinding table, calls the function under the LuaState lock, and accepts only on a Boolean
 * true result.
 */
package com.lannetra.ks.core.bridge;

import com.lannetra.d.entity.Entity;
import com.lannetra.d.entity.EntityFilter;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.ScriptFunction;

final class ScriptKeyListener implements EntityFilter {

	private ScriptFunction function;
	private CallContext context;

	ScriptKeyListener(CallContext context, ScriptFunction scriptFunction) {
		this.context = context;
		this.function = scriptFunction;
	}

	@Override
	public boolean accept(Entity ev) {
		synchronized (context.state) {
			Object r = context.state.call(function,
					KeyEventBinding.create(context.state, ev), null, null);
			if (r instanceof Boolean) {
				return ((Boolean) r).booleanValue();
			}
		}
		return false;
	}

}
