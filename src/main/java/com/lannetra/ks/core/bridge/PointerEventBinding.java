/*
 * Wraps a Position as a script table with five read-only calls; invoke pushes the dragged, pressed
 * and released flags as booleans for cases 0 to 2, and the x and y coordinates as numbers for
 * cases 3 and 4.
 */
package com.lannetra.ks.core.bridge;

import com.lannetra.d.entity.Position;
import com.lannetra.ks.core.lib.LibBase;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;

public final class PointerEventBinding extends LibBase {

	private static final String[] methodNames = new String[] { "isDragged",
			"isPressed", "isReleased", "getX", "getY" };

	public static ScriptValue create(LuaState runtime, Position p) {
		return newTable(runtime, p, methodNames, new PointerEventBinding()
				.getClass());
	}

	@Override
	public final int invoke(CallContext ctx, int n) {
		final Object o = this.getNativeInstance();
		final Position comp = (Position) o;

		// The cast above already throws ClassCastException for any other type, so this check only
		// turns a null instance into an argument error.
		checkArgument((comp instanceof Position),
				"class cast error, instance is not a PointEvent");

		int result = 0;
		switch (getFunctionIndex()) {
		case 0: {
			result = pushBoolean(ctx, comp.isDragged());
		}
			break;
		case 1: {
			result = pushBoolean(ctx, comp.isPressed());
		}
			break;
		case 2: {
			result = pushBoolean(ctx, comp.isReleased());
		}
			break;
		case 3: {
			result = pushLong(ctx, comp.getX());
		}
			break;
		case 4: {
			result = pushLong(ctx, comp.getY());
		}
			break;
		}
		return result;
	}

}
