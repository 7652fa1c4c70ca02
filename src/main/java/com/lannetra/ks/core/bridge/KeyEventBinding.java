/*
 * Wraps an Entity as a script table with four callable names, and invoke answers each by reading
 * the entity: cases 0 and 1 push its x and y as numbers, and cases 2 and 3 push its idle and
 * active flags as booleans.
 */
package com.lannetra.ks.core.bridge;

import com.lannetra.d.entity.Entity;
import com.lannetra.ks.core.lib.LibBase;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;

public final class KeyEventBinding extends LibBase {

	private static final String[] methodNames = new String[] { "getKeyCode",
			"getGameCode", "isPressed", "isReleased" };

	public static ScriptValue create(LuaState runtime, Object obj) {
		return newTable(runtime, obj, methodNames, new KeyEventBinding()
				.getClass());
	}

	@Override
	public final int invoke(CallContext ctx, int n) {
		final Object o = this.getNativeInstance();
		final Entity comp = (Entity) o;

		int result = 0;
		// Any other index pushes nothing and returns 0.
		switch (getFunctionIndex()) {
		case 0: {
			result = pushLong(ctx, comp.getX());
		}
			break;
		case 1: {
			result = pushLong(ctx, comp.getY());
		}
			break;
		case 2: {
			result = pushBoolean(ctx, comp.isIdle());
		}
			break;
		case 3: {
			result = pushBoolean(ctx, comp.isActive());
		}
			break;
		}
		return result;
	}

}
